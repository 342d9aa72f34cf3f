/*
 * Shows the favourites stored in the SQLite cache as a thumbnail grid, and a long press starts a
 * multi-selection action mode whose deletions go back to the favourites table. onCreateView
 * inflates the layout and keeps the grid behind a weak reference. onActivityCreated then loads the
 * favourites into LinksHolder under id 668 and wires the adapter and click listener with that same
 * id. onResume reapplies the thumbnail width whenever the fragment returns. The
 * isActionModeStarted flag is shared with the selection callback, which receives this fragment as
 * its StateActionModeListener.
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

import java.lang.ref.WeakReference;
import java.util.List;

public class FavFragment extends Fragment
        implements DatabaseManager, StateActionModeListener {
    public static final String TAG = FavFragment.class.getSimpleName();

    /**
     * Weak, so the fragment does not keep the grid alive after its view is gone; every use checks
     * get() for null.
     */
    private WeakReference<GridView> gridViewRef;

    /**
     * Receives the items chosen in the action mode, since this fragment is passed to
     * ActionModeSelectionCallback as its DatabaseManager, and removes them from the favourites
     * table.
     */
    @Override
    public final void deleteFrom(final List<ItemInfo> selection) {
        DataBaseSqlite.getInstance().deleteFromFav(selection);
    }

    /**
     * Stops a second action mode from starting while one is running; it is set only after
     * startActionMode returns a mode, and onChangeState clears it.
     */
    boolean isActionModeStarted;

    @Override
    public final void onChangeState() {
        // Reset hook for the flag above; the fragment hands itself to ActionModeSelectionCallback
        // as the StateActionModeListener.
        this.isActionModeStarted = false;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v =inflater.inflate(R.layout.grid_gallery, container, false);
        GridView gridView = (GridView) v.findViewById(R.id.grid_view);
        this.gridViewRef = new WeakReference<GridView>(gridView);
        return v;
    }


    @Override
    public void onResume() {
        GridView gridView = this.gridViewRef.get();
        if (gridView != null) {
            // The width comes from the current thumbnail setting, so a changed size is applied
            // without rebuilding the adapter.
            gridView.setColumnWidth(LinksHolder.getInstance().getThumbSize());
        }
        super.onResume();
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final FragmentActivity activity = this.getActivity();
        final GridView gridView = this.gridViewRef.get();
        if (gridView != null) {
            final GoodFonActivityMain mainActivity = (GoodFonActivityMain) getActivity();
            List<ItemInfo> fromFav = DataBaseSqlite.getInstance().getFromFav();
            // The adapter and listener created next are given the same id 668, so the favourites
            // are stored under that id first.
            LinksHolder.getInstance().setItems(fromFav, 668);
            gridView.setAdapter(new ImageAdapter(668, activity));
            gridView.setOnItemClickListener(new OnGalleryItemClick(668, activity));
            gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                        // set while the actions panel is shown, so the following long click is ignored
                        private boolean wasMoved;
                            @Override
                            public final boolean onItemLongClick(final AdapterView<?> parentView, final View view, final int position, final long id) {
                                boolean ret = true;
                                // While the actions panel is shown, the press is declined by
                                // returning false, and wasMoved is set so that the next long press
                                // after the panel closes is declined once as well.
                                if (mainActivity.isActionsShown()) {
                                    this.wasMoved = true;
                                    ret = false;
                                } else {
                                if (!this.wasMoved) {
                                    if (!FavFragment.this.isActionModeStarted) {
                                        // Example: first long press with the panel hidden and no
                                        // mode running; the callback gets this fragment both as
                                        // DatabaseManager and as listener, the grid's click
                                        // listener is swapped for a selection listener, and the
                                        // pressed cell is selected at once.
                                        ActionModeSelectionCallback callback = new ActionModeSelectionCallback(FavFragment.this.getActivity(), 668, gridView, FavFragment.this, FavFragment.this);
                                        com.actionbarsherlock.view.ActionMode actionMode = mainActivity.startActionMode(callback);
                                        if (actionMode != null) {
                                            GallerySelectionListener listener = new GallerySelectionListener(668);
                                            gridView.setOnItemClickListener(listener);
                                            listener.select(position, view);
                                            // Set only when the mode really started; a null mode
                                            // keeps the normal click listener, and the next long
                                            // press tries again.
                                            FavFragment.this.isActionModeStarted = true;
                                        }
                                    }
                                } else {
                                    // Uses up the one-shot skip, so the press after this one
                                    // behaves normally.
                                    this.wasMoved = false;
                                    ret = false;
                                }
                                }
                                return ret;
                            }});
        }
    }
}
