/*
 * Shows one catalog of remote wallpapers as a thumbnail grid and reloads it when the catalog, sort
 * order or search filter changes. setCatalog is where the adapter is rebuilt and the scroll, click
 * and long-press listeners are installed for the current catalog index. The navigation and query
 * callbacks first update LinksHolder and drop the cached page, then call it. A long press records
 * the item in the database and resolves its links in the background with UrlParser. Once both
 * links are known, it opens an action mode offering favourite, original download and the site
 * page.
 */
package com.braneno.goodfonandroid.fragments;

import static com.braneno.goodfonandroid.activities.GoodFonActivityMain.searchView;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.adapters.ImageAdapter;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.listeners.GridScrollListener;
import com.braneno.goodfonandroid.listeners.OnGalleryItemClick;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.DownloadInNotification;
import com.braneno.goodfonandroid.threads.UrlParser;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

public class MainFragment
extends Fragment
implements ActionBar.OnNavigationListener, SearchView.OnQueryTextListener {
    public static final String TAG = MainFragment.class.getSimpleName();
    private WeakReference<GridView> gridViewRef;

    /**
     * Catalog index shared with LinksHolder and the listeners; it stays 0 until setCatalog is
     * called.
     */
    private int icatalog;
    /**
     * Progress view and no-connection image, handed on to GridScrollListener as weak references.
     */
    private WeakReference<View> pgbLink;
    private WeakReference<ImageView> imvLink;

    static final int MENU_ITEM_SELECTED = R.menu.menu_item_selected;

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Forced reload: if setCatalog ran before the view existed, only icatalog was stored, so
        // the grid is built here.
        setCatalog(icatalog, true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v =inflater.inflate(R.layout.grid_gallery, container, false);
        View pgb = v.findViewById(R.id.grid_progress);
        this.pgbLink = new WeakReference<View>(pgb);
        GridView gridView = (GridView) v.findViewById(R.id.grid_view);
        this.gridViewRef = new WeakReference<GridView>(gridView);
        ImageView imv = (ImageView) v.findViewById(R.id.noConnectionImage);
        this.imvLink = new WeakReference<ImageView>(imv);
        return v;
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Only a real change of sort order drops this catalog's cached page and reloads; picking
        // the same position returns true with no work.
        if (LinksHolder.getInstance().getIsort() != itemPosition)	{
            LinksHolder.getInstance().setIsort(itemPosition);
            LinksHolder.getInstance().deletePage(this.icatalog);
            setCatalog(this.icatalog, true);
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(final String newText) {
        // Returns false, so typing is left to default handling; the search runs only on submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(final String query) {
        if (searchView != null) {
            searchView.clearFocus();
        }
        boolean success = false;
        // A null or empty query returns false and changes nothing.
        if ((query != null) && !query.isEmpty()) {
            GoodFonActivityMain activity = (GoodFonActivityMain) getActivity();
            if (activity == null) {
                Utils.log("lost activity");
            } else {
                LinksHolder.getInstance().setFilter(query);
                LinksHolder.getInstance().deletePage(this.icatalog);

                if (searchView != null) {
                    searchView.clearFocus();
                }
                setCatalog(this.icatalog, true);
            }
            // Reported as handled even when the activity was lost and nothing was reloaded.
            success = true;
        }
        return success;
    }

    @Override
    public void onResume() {
        GridView gridView = this.gridViewRef.get();
        if (gridView == null) {
            Utils.log("lost view");
        } else {
            // The column width follows the current thumbnail size, and the grid is made visible
            // again.
            gridView.setColumnWidth(LinksHolder.getInstance().getThumbSize());
            gridView.setVisibility(View.VISIBLE);
            super.onResume();
        }
    }

    public final void setCatalog(final int catalog, final boolean forceReload) {
        // Example: setCatalog(2, false) while icatalog is 2 does nothing, and setCatalog(2, true)
        // rebuilds. icatalog is stored even when the grid or activity is missing, so a later
        // forced reload uses it.
        if (forceReload || (catalog != this.icatalog)) {
            this.icatalog = catalog;
            if (this.gridViewRef != null) {
                GridView gridView = this.gridViewRef.get();
                if (gridView != null) {
                    final GoodFonActivityMain activity = (GoodFonActivityMain) getActivity();
                    if (activity == null) {
                        Utils.log("lost context");
                    } else {
                        // Each reload builds a new adapter and new listeners, all bound to the
                        // same catalog index.
                        ImageAdapter ima = new ImageAdapter(this.icatalog, activity);
                        gridView.setAdapter(ima);
                        gridView.setOnScrollListener(new GridScrollListener(activity, ima, this.icatalog, gridView, pgbLink, imvLink));
                        gridView.setOnItemClickListener(new OnGalleryItemClick(this.icatalog, activity));
                        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            // set while the actions panel is shown, so the following long click is ignored
                            private boolean wasMoved;
                            @Override
                            public final boolean onItemLongClick(final AdapterView<?> parentView, final View view, final int position, final long id) {
                                boolean ret = true;
                                // While the actions panel is shown the press is declined and
                                // wasMoved is set, so the first long press after it closes is
                                // declined too.
                                if (activity.isActionsShown()) {
                                    Utils.log("isActionsShown");
                                    this.wasMoved = true;
                                    ret = false;
                                } else {
                                    if (this.wasMoved) {
                                        this.wasMoved = false;
                                        Utils.log("was moved");
                                        ret = false;
                                    } else {
                                        // The item is looked up by catalog and grid position and
                                        // stored under its own index before link parsing starts.
                                        ItemInfo ii = LinksHolder.getInstance().getItemInfo(icatalog, position);
                                        DataBaseSqlite.getInstance().addItem(ii, ii.index);
                                        
                                        new UrlParser(ii, new UrlParser.OnTaskEndListener() {
                                            @Override
                                            public final void onTaskEnd(final ItemInfo ii) {
                                                // The action mode opens only when the parser
                                                // returned an item with both url_site and
                                                // url_original; otherwise the task just logs.
                                                if ((ii != null) && (ii.url_site != null) && (ii.url_original != null)) {
                                                    // Fetched again because the task ends later, and the
                                                    // fragment may have been detached in between.
                                                    final GoodFonActivityMain activity = (GoodFonActivityMain) getActivity();
                                                    if (activity == null) {
                                                        Utils.log("lost activity");
                                                    } else {
                                                        activity.startActionMode(new ActionMode.Callback() {
                                                            public final boolean onActionItemClicked(final ActionMode mode, final MenuItem item) {
                                                                final int itemId = item.getItemId();
                                                                // menu_fav calls addFavLast and starts the favourite
                                                                // task for this item, menu_original downloads with a
                                                                // dialog, and menu_site opens url_site in a viewer
                                                                // activity.
                                                                if (itemId == R.id.menu_fav) {
                                                                    DataBaseSqlite.getInstance().addFavLast();
                                                                    SitesManager.addFavStartTask(ii);
                                                                } else if (itemId == R.id.menu_original) {
                                                                    new DownloadInNotification(ii, activity).downloadWithDialog();
                                                                } else if (itemId == R.id.menu_site) {
                                                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ii.url_site)));
                                                                }

                                                                // Returns true for every item, unknown ids included;
                                                                // the mode is not finished here.
                                                                return true;
                                                            }

                                                            public final boolean onCreateActionMode(final ActionMode mode, final Menu menu) {
                                                                mode.getMenuInflater().inflate(MENU_ITEM_SELECTED, menu);

                                                                return true;
                                                            }

                                                            public final void onDestroyActionMode(final ActionMode mode) {

                                                            }


                                                            public final boolean onPrepareActionMode(final ActionMode mode, final Menu menu) {
                                                                // Returns false, since the menu is left unchanged
                                                                // after creation.
                                                                return false;
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    Utils.log("MainFragment startActionMode null ii || ii.url_site || ii.url_original");
                                                }
                                            }
                                        }).execute();
                                    }
                                }
                                return ret;
                            }
                        });
                    }
                }
            }
        }
    }
}
