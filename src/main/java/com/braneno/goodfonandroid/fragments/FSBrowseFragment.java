/*
 * Browses the device's file system with a grid of entries in the current folder and a horizontal
 * Gallery of folders, both fed by one FSBrowseAdapter. Files can be selected in an action mode and
 * deleted. onCreateView inflates both views and keeps weak references. onActivityCreated builds
 * the adapter and wires the grid to it and the gallery to its folder-list adapter. A long press on
 * a file starts FSSelectCallback and replaces both click listeners with selection-only ones. When
 * the mode is destroyed, the callback puts the adapter's listeners back, clears the checked state
 * in LinksHolder and resets this fragment's flag through onChangeState. goUp and getCurrentDirName
 * expose navigation to the host, returning false or null once the adapter has been collected.
 */
package com.braneno.goodfonandroid.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.adapters.FSBrowseAdapter;
import com.braneno.goodfonandroid.animation.AnimationImageView;
import com.braneno.goodfonandroid.interfaces.StateActionModeListener;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Module "File Browser"
 * Fragment
 */
public class FSBrowseFragment extends Fragment implements StateActionModeListener {
    public static final String TAG = FSBrowseFragment.class.getSimpleName();

    private WeakReference<GridView> gridViewRef;
    private WeakReference<Gallery> galleryRef;
    private WeakReference<FSBrowseAdapter> adapterRef;

    /**
     * Set when a long press starts FSSelectCallback, and cleared by onChangeState when that mode
     * is destroyed.
     */
    private boolean isActionModeStarted;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the root's layout parameters are not resolved against
        // the container.
        View view = inflater.inflate(R.layout.grid_filebrowser, null);

        final Gallery gallery = (Gallery) view.findViewById(R.id.gallery);
        final GridView gridView = (GridView) view.findViewById(R.id.grid_view);

        this.gridViewRef = new WeakReference<GridView>(gridView);
        this.galleryRef = new WeakReference<Gallery>(gallery);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();

        GridView gridView = this.gridViewRef.get();
        Gallery gallery = this.galleryRef.get();

        if (gallery == null || gridView == null) {
            Utils.log("lost gallery || gridview");
        } else {
            GoodFonActivityMain gf = (GoodFonActivityMain) activity;

            // The folder-change listener gets the gallery so the adapter can move the gallery's
            // highlighted folder as navigation happens.
            FSBrowseAdapter adapter = new FSBrowseAdapter(activity, new MyOnFolderChangeListener(gallery));
            // Only a weak reference is kept; goUp, getCurrentDirName and onDetach each treat a
            // collected adapter as absent.
            this.adapterRef = new WeakReference<FSBrowseAdapter>(adapter);

            gridView.setAdapter(adapter);
            // The adapter is itself the grid's click listener; FSSelectCallback reinstalls exactly
            // this listener when a selection ends.
            gridView.setOnItemClickListener(adapter);

            gallery.setAdapter(adapter.getFolderListAdapter());
            gallery.setOnItemClickListener(adapter.getFolderListAdapter());

            gridView.setOnItemLongClickListener(new MyOnItemLongClickListener(adapter, gf, gridView, gallery));
        }
    }

    @Override
    public void onDetach() {
        // Tells the adapter to stop while it is still reachable, before the fragment leaves its
        // activity.
        FSBrowseAdapter adapter = this.adapterRef.get();
        if (adapter != null) {
            adapter.stop();
        }
        super.onDetach();
    }

    @Override
    public void onResume()  {
        GridView gridView = this.gridViewRef.get();

        if (gridView == null) {
            Utils.log("lost view");
        } else {
            gridView.setColumnWidth(LinksHolder.getInstance().getThumbSize());

            super.onResume();
        }

    }

    @Override
    public final void onChangeState() {
        this.isActionModeStarted = false;
    }

    /**
     * go up
     * @return true if movement realized
     */
    public final boolean goUp() {
        boolean moved = false;
        FSBrowseAdapter adapter = this.adapterRef.get();
        if (adapter != null) {
            // Returns the adapter's own answer; if the adapter is gone, nothing moves and the
            // result is false.
            moved = adapter.goUp();
        }

        return moved;
    }

    /**
     * @return current directory absolute name (full path)
     */
    public final String getCurrentDirName() {

        String fileName = null;
        FSBrowseAdapter adapter = this.adapterRef.get();
        if (adapter != null) {
            // Stays null when the adapter has been collected, so callers must handle a null path.
            fileName = adapter.getFileBrowser().getCurrentDir().getAbsolutePath();
        }

        return fileName;
    }

    private final class MyOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
        private final GoodFonActivityMain goodFonActivityMain;
        private final FSBrowseAdapter adapter;
        private final GridView gridView;
        private final Gallery gallery;

        /**
         * Same gating as in the history fragments: a long press while the activity's actions are
         * shown sets this, and the next one only clears it and returns false.
         */
        private boolean wasMoved;

        public MyOnItemLongClickListener(FSBrowseAdapter adapter, GoodFonActivityMain goodFonActivityMain,
                                         GridView gridView, Gallery gallery) {
            this.adapter = adapter;
            this.goodFonActivityMain = goodFonActivityMain;
            this.gridView = gridView;
            this.gallery = gallery;
        }

        @Override
        public final boolean onItemLongClick(AdapterView<?> parentView, View view, int position, long id) {
            boolean handled = false;

            // A long press on a directory returns false without touching wasMoved or the mode, so
            // only files can start a selection.
            if (!this.adapter.getFile(position).isDirectory()) {
                if (this.goodFonActivityMain.isActionsShown()) {
                    this.wasMoved = true;
                } else if (this.wasMoved) {
                    this.wasMoved = false;
                } else {
                    if (isActionModeStarted == false) {
                        //start
                        ActionMode started =
                                this.goodFonActivityMain.startActionMode(
                                        new FSSelectCallback(
                                                this.goodFonActivityMain,
                                                this.adapter,
                                                this.gridView,
                                                this.gallery,
                                                FSBrowseFragment.this
                                        ));
                        // With no mode created, both original listeners stay in place and the flag
                        // stays false.
                        if (started != null) {
                            FSSelectItemClickListener gl = new FSSelectItemClickListener(this.adapter);
                            this.gridView.setOnItemClickListener(gl);

                            // dummy for gallery
                            this.gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                    // do nothing
                                }
                            });

                            // The pressed file becomes the first checked entry, and its thumbnail
                            // fades out.
                            gl.select(position, view);

                            isActionModeStarted = true;
                        }
                    }

                    handled = true;
                }
            }
            return handled;
        }

    }

    /**
     * Static and holding the gallery weakly; update does nothing once the gallery has been
     * collected.
     */
    private static final class MyOnFolderChangeListener implements FSBrowseAdapter.OnFolderChangeListener {
        private final WeakReference<Gallery> galleryRef;

        public MyOnFolderChangeListener(Gallery gallery) {
            this.galleryRef = new WeakReference<Gallery>(gallery);
        }

        @Override
        public final void update(int position) {
            Gallery gallery = this.galleryRef.get();
            if (gallery != null) {
                // The second argument animates the gallery's scroll to the folder at that
                // position.
                gallery.setSelection(position, true);
            }
        }
    }

    /**
     * Keeps checked state keyed by grid position; an unchecked entry stays in the array with value
     * false rather than being removed.
     */
    private static final class FSSelectItemClickListener implements AdapterView.OnItemClickListener {
        private final FSBrowseAdapter adapter;

        private final AnimationImageView animImV;

        private final SparseBooleanArray selection;

        public FSSelectItemClickListener(FSBrowseAdapter adapter) {
            this.animImV = new AnimationImageView();
            this.selection = new SparseBooleanArray();
            this.adapter = adapter;
        }

        public final SparseBooleanArray getSelection() {
            return selection;
        }

        @Override
        public final void onItemClick(AdapterView<?> parentView, View view, int position, long id) {
            select(position, view);
        }

        public final void select(int position, View view) {
            // Taps that reach a directory, as opposed to long presses, are ignored here, which
            // leaves the selection and the thumbnails untouched.
            if (this.adapter.getFile(position).isDirectory()) {
                // directories are not selectable
            } else {
                // An absent key reads as false, so the first tap on position 4 stores true and a
                // second tap stores false.
                boolean checkedNew = selection.get(position) == false;
                selection.put(position, checkedNew);
                // After every toggle the same array instance is handed to LinksHolder, with the 0
                // that onDestroyActionMode also uses when clearing.
                LinksHolder.getInstance().setGalleryItemsChecked(this.selection, 0);

                ImageView im = (ImageView) view.findViewById(R.id.image);
                // A checked thumbnail fades out and an unchecked one fades back in; this fading is
                // the only visual mark of selection.
                if (checkedNew) {
                    animImV.fadeOut(im);
                } else {
                    animImV.fadeIn(im);
                }
            }
        }
    }

    private static final class FSSelectCallback implements ActionMode.Callback {
        private static final int ACTION_MODE_FS = R.menu.action_mode_fs;

        private boolean isActionModeStarted;

        private final Activity activity;
        private final FSBrowseAdapter adapter;
        private final GridView gridView;
        private final Gallery gallery;
        private final StateActionModeListener state;

        public FSSelectCallback(Activity activity,
                                FSBrowseAdapter adapter,
                                GridView gridView,
                                Gallery gallery,
                                StateActionModeListener state) {
            this.activity = activity;
            this.adapter = adapter;
            this.gridView = gridView;
            this.gallery = gallery;
            this.state = state;
        }

        @Override
        public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(ACTION_MODE_FS, menu);
            // Returning true lets the mode start with the inflated menu.
            return true;
        }

        @Override
        public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // False means the menu was not changed on refresh.
            return false;
        }

        @Override
        public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // item to files

            SparseBooleanArray selection =
                    ((FSSelectItemClickListener) this.gridView.getOnItemClickListener()).getSelection();

            List<File> selectedItems = new ArrayList<File>();

            boolean result = true;
            int i;
            // Only keys whose value is true become files, so a selection of {2:true, 5:false,
            // 7:true} yields the files at positions 2 and 7.
            for(i = 0; i < selection.size(); i++) {
                int index = selection.keyAt(i);
                if (selection.get(index)) {
                    File file = this.adapter.getFile(index);
                    selectedItems.add(file);
                }
            }

            // With nothing checked, no action runs and true is returned; with files checked but no
            // activity, the result is false.
            if (!selectedItems.isEmpty()) {
                if (activity != null) {

                    // Only the delete item acts; any other item id falls through and returns true.
                    if (item.getItemId() == R.id.actionmode_delete) {

                        // Checks are cleared before deleting because, once the listing updates,
                        // the same positions will refer to different files.
                        for(i = 0; i < selection.size(); i++) {
                            int index = selection.keyAt(i);
                            if (selection.get(index)) {
                                selection.put(index, false);
                            }
                        }

                        FSBrowseAdapter.deleteFiles(selectedItems);

                        Utils.alert(activity, R.string.action_deleted);

                        // Reloads the listing so the deleted files disappear from the grid.
                        this.adapter.update();
                    }
                } else {
                    result = false;
                }
            }
            return result;
        }

        @Override
        public final void onDestroyActionMode(ActionMode mode) {
            this.isActionModeStarted = false;
            // Resets the fragment's flag so that a later long press can start a new mode.
            this.state.onChangeState();
            // Publishes an empty array so that no entry counts as checked any more.
            LinksHolder.getInstance().setGalleryItemsChecked(new SparseBooleanArray(), 0);

            this.adapter.update();
            // Restores normal navigation: grid taps go back to the adapter, and gallery taps go
            // back to the folder list in place of the dummy listener.
            this.gridView.setOnItemClickListener(this.adapter);
            this.gallery.setOnItemClickListener(
                    this.adapter.getFolderListAdapter());
        }
    }
}
