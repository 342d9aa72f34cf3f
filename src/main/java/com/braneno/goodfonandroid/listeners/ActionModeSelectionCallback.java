/*
 * Drives the contextual action bar for a multi-selection in a catalog grid. Each menu action reads
 * the checked positions from the grid's GallerySelectionListener and maps them to ItemInfo entries
 * through LinksHolder. It then deletes them from the database and the holder, downloads the
 * originals, or opens the first item's site in a browser. When the mode ends, it clears the stored
 * selection, notifies the StateActionModeListener, and puts a fresh ImageAdapter and
 * OnGalleryItemClick back on the grid.
 */
package com.braneno.goodfonandroid.listeners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.widget.GridView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.adapters.ImageAdapter;
import com.braneno.goodfonandroid.fragments.DatabaseManager;
import com.braneno.goodfonandroid.interfaces.StateActionModeListener;
import com.braneno.goodfonandroid.threads.DownloadInNotification;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class ActionModeSelectionCallback implements ActionMode.Callback {

    private static final int ACTION_MODE = R.menu.action_mode;
    /**
     * Held weakly so an open action mode does not keep a finished activity alive, and each use
     * checks for null.
     */
    private final WeakReference<Activity> contextRef;
    private final int icatalog;
    private final GridView gridView;
    private final StateActionModeListener state;
    private final DatabaseManager dbMan;


    public ActionModeSelectionCallback(Activity activity, int icatalog, GridView gridView, StateActionModeListener state, DatabaseManager dbMan) {
        this.icatalog = icatalog;
        this.gridView = gridView;
        this.state = state;
        this.dbMan = dbMan;
        contextRef = new WeakReference<>(activity);
    }

    @Override
    public final boolean onActionItemClicked(ActionMode actionMode, MenuItem mi) {
        // The cast requires the grid's click listener to be a GallerySelectionListener while the
        // mode is active; any other listener throws ClassCastException here.
        GallerySelectionListener listener = (GallerySelectionListener) gridView.getOnItemClickListener();
        SparseBooleanArray selected = listener.getSelection();
        List<ItemInfo> selection = new ArrayList<>();
        // A SparseBooleanArray keeps deselected positions as false entries, so only true keys are
        // collected; for example, {2:true, 5:false} yields one item.
        for (int i = 0; i < selected.size(); i++) {
            int key = selected.keyAt(i);
            if (selected.get(key)) {
                ItemInfo ii = LinksHolder.getInstance().getItemInfo(icatalog, key);
                selection.add(ii);
            }
        }
        if (!selection.isEmpty()) {
            Activity activity = contextRef.get();
            // If the activity was collected, no action runs and false is returned.
            if (activity == null) return false;
            int itemId = mi.getItemId();
            if (itemId == R.id.actionmode_delete) {
                // Every checked position is reset before the items are removed, because positions
                // shift after deletion and the old checks would otherwise mark other items.
                for (int i = 0; i < selected.size(); i++) {
                    int key = selected.keyAt(i);
                    if (selected.get(key)) {
                        selected.put(key, false);
                    }
                }
                dbMan.deleteFrom(selection);
                Utils.alert(activity, R.string.action_deleted);
                LinksHolder.getInstance().deleteItems(selection, icatalog);
                ImageAdapter adapter = (ImageAdapter) gridView.getAdapter();
                adapter.notifyItemsChanged();
                // The mode closes once the catalog is empty, since nothing is left to select.
                if (LinksHolder.getInstance().getSize(icatalog) == 0){
                    actionMode.finish();
                }
            } else if (itemId == R.id.menu_original) {
                new DownloadInNotification(selection, activity).downloadWithDialog();
            } else if (itemId == R.id.menu_site) {
                Context con = contextRef.get();
                if (con != null) {
                    // Only the first selected item's site is opened, even when several items are
                    // checked.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(selection.get(0).url_site));
                    con.startActivity(browserIntent);
                } else {
                    Utils.log("actionmodeselectioncallback ActionMode lost context");
                }
            }
        }
        // Returns true even when nothing is selected, so the click is consumed without any action.
        return true;
    }


    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(ACTION_MODE, menu);
        // Returning true lets the action mode start with the inflated menu.
        return true;
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        // Returning false tells the framework that the menu was not changed.
        return false;
    }


    @Override
    public final void onDestroyActionMode(ActionMode actionMode) {
        state.onChangeState();
        // An empty array replaces the holder's checked set, so every item shows as unchecked
        // again.
        SparseBooleanArray selected = new SparseBooleanArray();
        LinksHolder.getInstance().setGalleryItemsChecked(selected, icatalog);
        Activity activity = contextRef.get();
        if (activity == null) {
            Utils.log("context lost");
        } else {
            // The new adapter and click listener return the grid to normal browsing, where a tap
            // opens the full image instead of toggling a check.
            gridView.setAdapter(new ImageAdapter(icatalog, activity));
            gridView.setOnItemClickListener(new OnGalleryItemClick(icatalog, activity));
        }
    }

}
