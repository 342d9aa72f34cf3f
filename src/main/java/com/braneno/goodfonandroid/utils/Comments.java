/*
 * Builds a threaded comment tree while keeping every comment in one flat list in arrival order.
 * The adapter shows that list with indentation by depth. Comments enter either by parent sid
 * through addToParent or by depth through add, which tracks the newest comment at each depth. Both
 * paths record the sid's position in the flat list. The whole state, tree included, can travel
 * through a Parcel.
 */
package com.braneno.goodfonandroid.utils;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.braneno.goodfonandroid.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Comments implements Parcelable {

	public static class Comment implements Parcelable {
		public String text;
		public String user;
		public String date;
		public int vote;
		public int level;
		public final List<Comment> childs = new ArrayList<Comment>();
		public Comment parent;
		public String voteString;
		public String sid;
		/**
		 * Sorts ascending by vote, with ties ordered by comparing date strings as text.
		 */
		public static final Comparator<Comment> SORT_VOTE = new Comparator<Comment>() {

			@Override
			public int compare(Comment o1, Comment o2) {
				int r = o1.vote - o2.vote;
				if (r == 0) {
					return o1.date.compareTo(o2.date);
				}
				return r;
			}
		};

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// The field order here must match createFromParcel exactly. The parent is not written,
			// since it writes its children: each child gets it back as they are read.
			dest.writeString(this.text);
			dest.writeString(this.user);
			dest.writeString(this.date);
			dest.writeInt(this.vote);
			dest.writeInt(this.level);
			dest.writeTypedList(this.childs);
			dest.writeString(this.voteString);
			dest.writeString(this.sid);
		}

		public static final Parcelable.Creator<Comment> CREATOR = new Parcelable.Creator<Comment>() {
			@Override
			public Comment createFromParcel(Parcel source) {
				Comment c = new Comment();
				c.text = source.readString();
				c.user = source.readString();
				c.date = source.readString();
				c.vote = source.readInt();
				c.level = source.readInt();
				source.readTypedList(c.childs, Comment.CREATOR);
				for (Comment child : c.childs) {
					child.parent = c;
				}
				c.voteString = source.readString();
				c.sid = source.readString();
				return c;
			}

			@Override
			public Comment[] newArray(int size) {
				return new Comment[size];
			}
		};
	}

	/**
	 * Parent for the next comment passed to add; null while attaching at depth 0.
	 */
	private Comment current;
	/**
	 * Depth at which add is currently attaching comments.
	 */
	private int thisLevel;

	private final List<Comment> comments = new ArrayList<Comment>();
	/**
	 * Indexed by depth: entry k is the newest comment at depth k on the current path.
	 */
	private final List<Comment> lastList = new ArrayList<Comment>();
	/**
	 * Maps a sid to its index in comments; a repeated sid points at its latest entry.
	 */
	private final Map<String, Integer> sidMap = new HashMap<String, Integer>();

	int getTotalCount() {
		return this.comments.size();
	}

	/**
	 * A null parent sid makes a root. An unknown parent sid is logged and also made a root, so no
	 * comment is dropped. A found parent gives the child its own level plus one.
	 */
	public void addToParent(final String sidParent, final Comment c) {
		if (sidParent == null) {
			c.level = 0;
			this.comments.add(c);
			this.sidMap.put(c.sid, this.comments.size() - 1);
		} else {
			Integer parentLocation = this.sidMap.get(sidParent);
			if (parentLocation != null) {
				Comment comment = this.comments.get(parentLocation);
				c.level = comment.level + 1;
				comment.childs.add(c);
				c.parent = comment;
				this.comments.add(c);
				this.sidMap.put(c.sid, this.comments.size() - 1);
			} else {// no parent founded (bug or something strange)
				Utils.log("no parent founded, but link exists: " + sidParent
						+ " parentLocation: ");
				c.level = 0;
				this.comments.add(c);
				this.sidMap.put(c.sid, this.comments.size() - 1);
			}
		}
	}

	public void add(final Comment c) {
		// Depth rises by at most one per call. After a level-0 comment, one at level 3 is hung
		// under it at depth 1, while its level field stays 3. The first comment always becomes a
		// root, because lastList is still empty.
		if (c.level < this.thisLevel) {
			this.thisLevel = c.level;
			// the parent is the newest comment one level up; a top-level comment has none
			this.current = this.thisLevel > 0 ? this.lastList.get(this.thisLevel - 1) : null;
		} else {
			if ((c.level > this.thisLevel)
					&& (this.lastList.size() != this.thisLevel)) {
				this.current = this.lastList.get(this.thisLevel);
				this.thisLevel++;
			}
		}
		this.comments.add(c);
		// registered as addToParent does, so a reply given by its parent's sid finds it
		this.sidMap.put(c.sid, this.comments.size() - 1);
		// Inserting at index thisLevel pushes older entries right, so the newest comment at each
		// depth sits at that depth's index. Adding A0, B1, C1, D2 leaves [A, C, D, B], with D's
		// parent being C.
		this.lastList.add(this.thisLevel, c);
		c.parent = this.current;
		if (this.current != null) {
			this.current.childs.add(c);
		}
	}

	public CommentsAdapter newCommentsAdapter(final Activity a) {
		return new CommentsAdapter(a, this);
	}

	public static final class CommentsAdapter extends BaseAdapter {
		private final LayoutInflater inflater;
		private final Comment[] comments;

		public CommentsAdapter(final Activity a, final Comments cs) {
			this.inflater = a.getLayoutInflater();
			// The adapter takes a snapshot of the list, so comments added later do not appear in
			// it.
			this.comments = new Comment[cs.getTotalCount()];
			cs.comments.toArray(this.comments);
		}

		@Override
		public int getCount() {
			return this.comments.length;
		}

		@Override
		public Object getItem(final int location) {
			// Returns the position boxed, not the Comment.
			return Integer.valueOf(location);
		}

		@Override
		public long getItemId(final int location) {
			return location;
		}

		private static final class Holder {
			TextView text;
			TextView user;
			TextView date;
			TextView vote;
			int position;
		}

		@Override
		public View getView(final int position, View convertView,
				final ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				convertView = this.inflater.inflate(R.layout.comment_item,
						null);
				holder = new Holder();
				holder.text = ((TextView) convertView
						.findViewById(R.id.comment_text));
				holder.date = ((TextView) convertView
						.findViewById(R.id.comment_date));
				holder.user = ((TextView) convertView
						.findViewById(R.id.comment_user));
				holder.vote = ((TextView) convertView
						.findViewById(R.id.comment_vote));
				holder.position = -1;
				convertView.setTag(holder);
			}
			holder = (Holder) convertView.getTag();
			// Rebinds only when the recycled row last showed a different position; the initial -1
			// forces the first bind.
			if (holder.position != position) {
				Comment c = this.comments[position];
				holder.position = position;
				holder.text.setText(c.text);
				holder.date.setText(c.date);
				holder.user.setText(c.user);
				holder.vote.setText(c.voteString);
				// Indents 8 pixels per level, so level 2 gets 16.
				convertView.setPadding(c.level << 3, 0, 0, 0);
			}
			return convertView;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Each child is written once in the flat list and again inside its parent's subtree, so
		// after reading back these are separate objects. CREATOR must read the fields in this
		// exact order.
		dest.writeTypedList(this.comments);
		dest.writeParcelable(this.current, PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeInt(this.thisLevel);
		dest.writeTypedList(this.lastList);
		dest.writeMap(this.sidMap);
	}

	public static final Parcelable.Creator<Comments> CREATOR = new Parcelable.Creator<Comments>() {
		@Override
		public Comments createFromParcel(Parcel source) {
			Comments cs = new Comments();
			source.readTypedList(cs.comments, Comment.CREATOR);
			cs.current = source.readParcelable(Comment.class.getClassLoader());
			cs.thisLevel = source.readInt();
			source.readTypedList(cs.lastList, Comment.CREATOR);
			source.readMap(cs.sidMap, ClassLoader.getSystemClassLoader());
			return cs;
		}

		@Override
		public Comments[] newArray(int size) {
			return new Comments[size];
		}
	};
}
