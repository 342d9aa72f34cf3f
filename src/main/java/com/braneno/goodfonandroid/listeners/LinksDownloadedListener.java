/*
 * Relays a links-download result back to the grid. Every collaborator is held weakly, so a result
 * that arrives after the screen is gone does nothing. On success it refreshes the adapter, records
 * the page, re-enables loading and scrolls the grid slightly. On failure it only re-enables
 * loading and hides the progress view.
 */
package com.braneno.goodfonandroid.listeners;

import android.app.Activity;
import android.widget.GridView;

import com.braneno.goodfonandroid.adapters.ImageAdapter;
import com.braneno.goodfonandroid.interfaces.LinksDownloadedListenerInterface;

import java.lang.ref.WeakReference;

public final class LinksDownloadedListener implements LinksDownloadedListenerInterface {

    private final WeakReference<GridScrollListener> gslRef;
    private final WeakReference<ImageAdapter> imaRef;
    private final WeakReference<Activity> activityRef;

    public LinksDownloadedListener(Activity activity, ImageAdapter ima, GridScrollListener gls) {
        this.gslRef = new WeakReference<>(gls);
        this.imaRef = new WeakReference<>(ima);
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    public final void failedDownload() {
        Activity activity = activityRef.get();
        // If the activity is gone, nothing here runs and the GridScrollListener stays in its
        // loading state.
        if (activity != null) {
            GridScrollListener gls = gslRef.get();
            if (gls != null) {
                gls.setStopLoading();
                gls.tryShowProgressBar(false);
            }
        }
    }

    @Override
    public final void successDownloaded(int lastPageLoad) {
        ImageAdapter ima = imaRef.get();
        if (ima != null) {
            // The adapter is refreshed first, so the new items exist before the grid is scrolled
            // below.
            ima.notifyItemsChanged();
        }
        GridScrollListener gls = gslRef.get();
        if (gls != null) {
            gls.setLastPageLoaded(lastPageLoad);
            gls.setStopLoading();
            gls.tryShowProgressBar(false);
            GridView gridView = gls.getGridView();
            if (gridView != null) {
                // smoothScrollBy moves the grid 39 pixels over 3000 ms toward the newly appended
                // items.
                gridView.smoothScrollBy(39, 3000);
            }
        }
    }

}
