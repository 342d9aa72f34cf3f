/*
 * Lists the wallpapers recorded in the local SQLite apply history as a thumbnail grid, and lets
 * the user select items in an action mode to delete them. onCreateView inflates the grid and keeps
 * only a weak reference to it. onActivityCreated loads the rows through
 * DataBaseSqlite.getFromApply, publishes them to the LinksHolder singleton under catalog 667, then
 * attaches the adapter and both click listeners. A long press starts an
 * ActionModeSelectionCallback that is given this fragment twice: once as DatabaseManager for
 * deleteFrom, and once as StateActionModeListener, whose onChangeState clears the flag so a later
 * long press can start a new mode.
 */
package com.braneno.goodfonandroid.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.actionbarsherlock.view.ActionMode;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.adapters.ImageAdapter;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.interfaces.StateActionModeListener;
import com.braneno.goodfonandroid.listeners.ActionModeSelectionCallback;
import com.braneno.goodfonandroid.listeners.GallerySelectionListener;
import com.braneno.goodfonandroid.listeners.OnGalleryItemClick;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * APPLY (Wallpaper updates) History fragment
 */
public class ApplyHistoryFragment extends Fragment implements DatabaseManager, StateActionModeListener {

	public static final String TAG = ApplyHistoryFragment.class.getSimpleName();

	/**
	 * Set by the long-press listener once an action mode has started and cleared only by
	 * onChangeState; while it is true, long presses start no second mode.
	 */
	private boolean isActionModeStarted;

	private WeakReference<GridView> gridViewRef;

	@Override
	public final void deleteFrom(List<ItemInfo> selection) {
		DataBaseSqlite.getInstance().deleteFromApply(selection);
	}

	@Override
	public final void onChangeState() {
		this.isActionModeStarted = false;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Must equal the value hard-coded in MyOnItemLongClickListener, so that the adapter, the
		// click handler and the selection callback all address the same LinksHolder list.
		final int catalog = 667;

		FragmentActivity activity = getActivity();

		// The reference was filled in onCreateView, which runs before this callback; if the grid
		// has already been collected, nothing is wired.
		GridView gridView = this.gridViewRef.get();

		if (gridView != null) {
			GoodFonActivityMain gf = (GoodFonActivityMain) activity;

			List<ItemInfo> fromDatabase = DataBaseSqlite.getInstance().getFromApply();
			// ImageAdapter and OnGalleryItemClick receive only the catalog key, not the list, so
			// the rows are published to LinksHolder before either is created.
			LinksHolder.getInstance().setItems(fromDatabase, catalog);

			gridView.setAdapter(new ImageAdapter(catalog, activity));
			gridView.setOnItemClickListener(new OnGalleryItemClick(catalog, activity));
			gridView.setOnItemLongClickListener(new MyOnItemLongClickListener(gf, gridView));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.grid_gallery, container, false);

		final GridView gridView = (GridView) v.findViewById(R.id.grid_view);
		this.gridViewRef = new WeakReference<GridView>(gridView);

		return v;
	}

    @Override
    public void onResume()  {

        GridView gridView = this.gridViewRef.get();

        if (gridView == null) {
            Utils.log("lost gridView");
        } else {
            // Column width comes from the shared thumbnail size, so a size changed elsewhere takes
            // effect on every resume.
            gridView.setColumnWidth(LinksHolder.getInstance().getThumbSize());

            super.onResume();
        }

    }

	private final class MyOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
		private final GoodFonActivityMain activity;
		private final int icatalog;
		private final GridView gridView;

		/**
		 * Tracks isActionsShown across presses: a long press while actions are shown sets it, and
		 * the next long press only clears it and returns false. One press after the actions close
		 * is therefore swallowed before selection can start.
		 */
		private boolean wasMoved;

		public MyOnItemLongClickListener(GoodFonActivityMain activity, GridView gridView) {
			this.activity = activity;
			icatalog = 667;
			this.gridView = gridView;
		}

		@Override
		public final boolean onItemLongClick(AdapterView<?> parentView, View view, int position, long id) {
			boolean handled = false;
			if (this.activity.isActionsShown()) {
				this.wasMoved = true;
			} else if (this.wasMoved) {
				this.wasMoved = false;
			} else {
				if (!isActionModeStarted) {
					//start
					ActionMode started = this.activity.startActionMode(
							new ActionModeSelectionCallback(
									getActivity(),
									this.icatalog,
									this.gridView,
									ApplyHistoryFragment.this,
									ApplyHistoryFragment.this
							));
					// A null result means no mode was created; the grid then keeps its normal
					// click listener and the flag stays false.
					if (started != null) {
						GallerySelectionListener gl = new GallerySelectionListener(icatalog);
						// While the mode lasts, taps toggle selection instead of opening items,
						// and the pressed item is selected at once so the long press counts as the
						// first pick.
						this.gridView.setOnItemClickListener(gl);
						gl.select(position, view);

						isActionModeStarted = true;
					}
				}
				// Returns true even when a mode is already running, so the long press is consumed
				// and no ordinary click follows it.
				handled = true;
			}

			return handled;
		}
	}
}
