/*
 * Holds one wallpaper item as public fields. A staged builder sets the fields in one fixed order:
 * each setter returns the next stage, and the last one returns the item. Parceling writes the
 * fields in the same order that CREATOR reads them back through that builder chain. Equality and
 * hashing use only url_small, so LinksHolder treats items with the same small URL as duplicates.
 */
package com.braneno.goodfonandroid.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.regex.Pattern;

public final class ItemInfo implements Parcelable
{
	public enum ImageType
	{
		jpg, jpeg, gif, png;

		/**
		 * Expects a non-null, non-empty string, since charAt(0) is read before anything else. At
		 * most one leading dot is stripped, then the exact constant name is matched. For example,
		 * ".png" gives png, while "PNG" or "webp" fall back to jpg because valueOf is
		 * case-sensitive.
		 */
		public static ImageType getFromString(String strType)
		{
			if (strType.charAt(0) == '.')
			{
				strType = strType.substring(1, strType.length());
			}
			ImageType result = jpg;
			try
			{
				result = ImageType.valueOf(strType);
			}
			catch (final IllegalArgumentException e)
			{
			}
			return result;
		}

		public final String getExtWithDot()
		{
			return "." + name();
		}
	}

	/**
	 * Stays jpg unless the builder or parceling sets another type.
	 */
	public ImageType imageType = ImageType.jpg;

	/**
	 * The chain starts at setSid and must go sid, sizes, urlSmall, urlBig, urlSite, catalogName,
	 * urlOriginal, urlThumbBig, filenameWall, filenameOriginal, votes, downloads, date, user,
	 * favs, siteId, index, showAdds, tagItems, comments, imageType. The stages are inner classes,
	 * so each one writes into the same ii.
	 */
	public static final class ItemInfoBuilder
	{
		public ItemInfoBuilder(final int smallWidth, final int smallHeight)
		{
			this.ii = new ItemInfo(smallWidth, smallHeight);
		}

		public final class SetCatalogName
		{
			public final SetUrlOriginal setCatalogName(final String catalogName)
			{
				ii.catalog_name = catalogName;
				return new SetUrlOriginal();
			}
		}

		public final class SetComments
		{
			public final SetImageType setComments(final Comments comments)
			{
				ii.comments = comments;
				return new SetImageType();
			}
		}

		public final class SetDate
		{
			public final SetUser setDate(final String date)
			{
				ii.date = date;
				return new SetUser();
			}
		}

		public final class SetDownloads
		{
			public final SetDate setDownloads(final String downloads)
			{
				ii.downloads = downloads;
				return new SetDate();
			}
		}

		public final class SetFavs
		{
			public final SetSiteId setFavs(final String favs)
			{
				ii.favs = favs;
				return new SetSiteId();
			}
		}

		public final class SetFilenameOriginal
		{
			public final SetVotes setFilenameOriginal(final String filenameOriginal)
			{
				ii.filename_original = filenameOriginal;
				return new SetVotes();
			}
		}

		public final class SetFilenameWall
		{
			public final SetFilenameOriginal setFilenameWall(final String filenameWall)
			{
				ii.filename_wall = filenameWall;
				return new SetFilenameOriginal();
			}
		}

		/**
		 * Returns the item the builder has been filling, not a copy, so calling any stage again
		 * afterwards changes the item already handed out.
		 */
		public final class SetImageType
		{
			public final ItemInfo setImageType(final ImageType imageType)
			{
				ii.imageType = imageType;
				return ii;
			}
		}

		public final class SetIndex
		{
			public final SetShowAdds setIndex(final int index)
			{
				ii.index = index;
				return new SetShowAdds();
			}
		}

		public final class SetShowAdds
		{
			public final SetTagItems setShowAdds(final boolean showAdds)
			{
				ii.showAdds = showAdds;
				return new SetTagItems();
			}
		}

		public final class SetSiteId
		{
			public final SetIndex setSiteId(final int siteId)
			{
				ii.site_id = siteId;
				return new SetIndex();
			}
		}

		public final class SetSizes
		{
			public final SetUrlSmall setSizes(final String sizes)
			{
				ii.sizes = sizes;
				return new SetUrlSmall();
			}
		}

		public final class SetTagItems
		{
			public final SetComments setTagItems(final TagItem[] tagItems)
			{
				ii.tags = tagItems;
				return new SetComments();
			}
		}

		public final class SetUrlBig
		{
			public final SetUrlSite setUrlBig(final String urlBig)
			{
				ii.url_big = urlBig;
				return new SetUrlSite();
			}
		}

		public final class SetUrlOriginal
		{
			public final SetUrlThumbBig setUrlOriginal(final String urlOriginal)
			{
				ii.url_original = urlOriginal;
				return new SetUrlThumbBig();
			}
		}

		public final class SetUrlSite
		{
			public final SetCatalogName setUrlSite(final String urlSite)
			{
				ii.url_site = urlSite;
				return new SetCatalogName();
			}
		}

		public final class SetUrlSmall
		{
			public final SetUrlBig setUrlSmall(final String urlSmall)
			{
				ii.url_small = urlSmall;
				return new SetUrlBig();
			}
		}

		public final class SetUrlThumbBig
		{
			public final SetFilenameWall setUrlThumbBig(final String urlThumbBig)
			{
				ii.url_thumb_big = urlThumbBig;
				return new SetFilenameWall();
			}
		}

		public final class SetUser
		{
			public final SetFavs setUser(final String user)
			{
				ii.user = user;
				return new SetFavs();
			}
		}

		public final class SetVotes
		{
			public final SetDownloads setVotes(final String votes)
			{
				ii.votes = votes;
				return new SetDownloads();
			}
		}

		/**
		 * Created by the builder's constructor with the fixed small-thumbnail size; every stage
		 * object of this builder writes into it.
		 */
		private final ItemInfo ii;

		public final SetSizes setSid(final String sid)
		{
			ii.sid = sid;
			return new SetSizes();
		}
	}

	/**
	 * Parcels the name first and then the id; CREATOR reads them back in that order.
	 */
	public static class TagItem implements Parcelable
	{
		public TagItem(final String tagName, final String tagId)
		{
			super();
			this.tagName = tagName;
			this.tagId = tagId;
		}

		public static final Creator<TagItem> CREATOR = new Creator<TagItem>()
		{
			@Override
			public final TagItem createFromParcel(final Parcel source)
			{
				// Java evaluates the arguments left to right, so the first string read becomes
				// tagName and the second becomes tagId, which matches writeToParcel.
				return new TagItem(source.readString(), source.readString());
			}

			@Override
			public final TagItem[] newArray(final int size)
			{
				return new TagItem[size];
			}
		};

		@Override
		public int describeContents()
		{
			return 0;
		}

		public final String tagId;
		public final String tagName;

		@Override
		public void writeToParcel(final Parcel dest, final int flags)
		{
			dest.writeString(tagName);
			dest.writeString(tagId);
		}
	}

	public static final Creator<ItemInfo> CREATOR = new Creator<ItemInfo>()
	{
		@Override
		public final ItemInfo createFromParcel(final Parcel source)
		{
			// The reads must mirror writeToParcel exactly: width, height, tag array, the fifteen
			// strings, three ints, comments, and the type ordinal.
			final int smallWidth = source.readInt();
			final int smallHeight = source.readInt();
			final Parcelable[] parcel = source.readParcelableArray(TagItem.class.getClassLoader());
			// readParcelableArray gives a Parcelable[], so it is copied into a TagItem[]; a null
			// array stays null.
			final TagItem[] tagsParcel = parcel == null ? null : Arrays.copyOf(parcel,
					parcel.length, TagItem[].class);
			// Each builder call reads its argument just before the next call, so the chain reads
			// the fields in write order. showAdds is restored as true for any value above 0. The
			// type is looked up by ordinal, so reordering ImageType changes the meaning of data
			// already parceled.
			return new ItemInfoBuilder(smallWidth, smallHeight)
					.setSid(source.readString())
					.setSizes(source.readString())
					.setUrlSmall(source.readString())
					.setUrlBig(source.readString())
					.setUrlSite(source.readString())
					.setCatalogName(source.readString())
					.setUrlOriginal(source.readString())
					.setUrlThumbBig(source.readString())
					.setFilenameWall(source.readString())
					.setFilenameOriginal(source.readString())
					.setVotes(source.readString())
					.setDownloads(source.readString())
					.setDate(source.readString())
					.setUser(source.readString())
					.setFavs(source.readString())
					.setSiteId(source.readInt())
					.setIndex(source.readInt())
					.setShowAdds(source.readInt() > 0)
					.setTagItems(tagsParcel)
					.setComments(source.readParcelable(Comments.class.getClassLoader()))
					.setImageType(ImageType.values()[source.readInt()]);
		}

		@Override
		public final ItemInfo[] newArray(final int size)
		{
			return new ItemInfo[size];
		}
	};
	private static final Pattern SEP = Pattern.compile(",");
	public String date;

	public String downloads;
	public String favs;
	public String filename_original;
	public String filename_wall;
	public int index;
	public String sid;

	public int site_id;
	// запрашиваемые, возможные разрешения
	public String sizes;
	/**
	 * Fixed at construction, and parceled first so the builder can be created before the other
	 * fields are read.
	 */
	public final int smallWidth;
	public final int smallHeight;
	public boolean showAdds;
	public TagItem[] tags;
	public String url_big;
	public String url_site;
	public String url_small;

	public String url_original;

	public String url_thumb_big;

	public String user;
	public String votes;
	public Comments comments;
	public String catalog_name;

	public ItemInfo(final int smallWidth, final int smallHeight)
	{
		this.smallWidth = smallWidth;
		this.smallHeight = smallHeight;
	}

	@Override
	public final int describeContents()
	{
		return 0;
	}

	@Override
	public final boolean equals(final Object o)
	{
		// An item whose url_small is null is never equal to anything, not even to itself. hashCode
		// gives such items 0.
		return o instanceof ItemInfo && this.url_small != null
				&& ((ItemInfo)o).url_small != null && this.url_small.equals(((ItemInfo)o).url_small);
	}

	/**
	 * Adds a comma after every name, so tags "sea" and "sky" give "sea,sky,". Null tags give an
	 * empty string.
	 */
	public final String getTags()
	{
		String result = "";
		if (tags == null)
		{
			return result;
		}
		final StringBuilder sb = new StringBuilder();
		for (final String s : getTagsNames())
		{
			sb.append(s).append(',');
		}
		return sb.toString();
	}

	/**
	 * Returns null when there are no tags; otherwise an array that runs parallel to tags.
	 */
	public final String[] getTagsIds()
	{
		if (tags == null)
		{
			return null;
		}
		final String[] result = new String[tags.length];
		for (int i = 0, length = tags.length; i < length; i++)
		{
			result[i] = tags[i].tagId;
		}
		return result;
	}

	public final String[] getTagsNames()
	{
		if (tags == null)
		{
			return null;
		}
		final String[] result = new String[tags.length];
		for (int i = 0, length = tags.length; i < length; i++)
		{
			result[i] = tags[i].tagName;
		}
		return result;
	}

	@Override
	public final int hashCode()
	{
		return this.url_small == null ? 0 : this.url_small.hashCode();
	}

	/**
	 * Splits on commas and uses each piece as both name and id. Pattern.split drops trailing empty
	 * pieces, so "sea,sky," from getTags gives two tags. Null or empty input leaves the existing
	 * tags unchanged.
	 */
	public final void readTags(final String sTags)
	{
		if (sTags == null || sTags.isEmpty())
		{
			return;
		}
		final String[] sTag = SEP.split(sTags);
		this.tags = new TagItem[sTag.length];
		for (int j = 0; j < sTag.length; j++)
		{
			this.tags[j] = new TagItem(sTag[j], sTag[j]);
		}
	}

	@Override
	public final void writeToParcel(final Parcel dest, final int flags)
	{
		dest.writeInt(this.smallWidth);
		dest.writeInt(this.smallHeight);
		dest.writeParcelableArray(tags, PARCELABLE_WRITE_RETURN_VALUE);
		dest.writeString(this.sid);
		dest.writeString(this.sizes);
		dest.writeString(this.url_small);
		dest.writeString(this.url_big);
		dest.writeString(this.url_site);
		dest.writeString(this.catalog_name);
		dest.writeString(this.url_original);
		dest.writeString(this.url_thumb_big);
		dest.writeString(this.filename_wall);
		dest.writeString(this.filename_original);
		dest.writeString(this.votes);
		dest.writeString(this.downloads);
		dest.writeString(this.date);
		dest.writeString(this.user);
		dest.writeString(this.favs);
		dest.writeInt(this.site_id);
		dest.writeInt(this.index);
		// Stored as 1 or 0 and read back as "greater than 0".
		dest.writeInt(showAdds ? 1 : 0);
		dest.writeParcelable(comments, PARCELABLE_WRITE_RETURN_VALUE);
		// Stored by ordinal; CREATOR indexes values() with it.
		dest.writeInt(imageType.ordinal());
	}
}
