/*
 * Loads pages endlessly for one catalog grid. When the last item comes into view, it checks
 * connectivity, shows a coloured animated progress view and starts a LinksDownloaderAsync for the
 * next page. The isLoading flag blocks further requests until LinksDownloadedListener calls
 * setStopLoading. setLastPageLoaded records the page both here and in LinksHolder. Without a
 * connection it reveals a hint image; a click on the hint hides it and retries.
 */
package com.braneno.goodfonandroid.listeners;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.adapters.ImageAdapter;
import com.braneno.goodfonandroid.threads.LinksDownloaderAsync;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Random;

public final class GridScrollListener implements AbsListView.OnScrollListener, View.OnClickListener {

    private final Animation animation;
    private final WeakReference<View> pgbLink;
    private final WeakReference<Activity> activityRef;
    private final Random colorRandom = new Random();
    private final WeakReference<ImageView> noConnectionHint;
    private final int icatalog;
    /**
     * Set to true when a request starts and cleared only through setStopLoading, so onScroll
     * cannot start parallel downloads.
     */
    private boolean isLoading;
    private int lastPageLoaded;
    private final WeakReference<GridView> gridView;
    private final ImageAdapter ima;

    public GridScrollListener(Activity activity, ImageAdapter ima, int icatalog, GridView gridView, WeakReference<View> pgbLink, WeakReference<ImageView> noConnectionHint) {
        this.gridView = new WeakReference<>(gridView);
        this.ima = ima;
        // Resumes from the page last stored for this catalog, so the first request asks for that
        // page plus one.
        lastPageLoaded = LinksHolder.getInstance().getLastPageLoadedCatalog(icatalog);
        LinksHolder.getInstance().setCatalog(icatalog);
        isLoading = false;
        this.icatalog = icatalog;
        activityRef = new WeakReference<>(activity);
        this.pgbLink = pgbLink;
        this.noConnectionHint = noConnectionHint;
        animation = AnimationUtils.loadAnimation(activity, R.anim.alfa_infinity);
    }

    public final void tryShowProgressBar(boolean show) {
        View pgb = null;
        // pgbLink itself may be null, not only its referent, so both cases fall through to the
        // log.
        if (pgbLink != null) {
            pgb = pgbLink.get();
        }
        if (pgb == null) {
            Utils.log("gridscrolllistener lost progress view");
        } else {
            if (show) {
                Context context = activityRef.get();
                if (context == null) {
                    Utils.log("gridscrolllistener lost context");
                } else {
                    pgb.setVisibility(View.VISIBLE);
                    // Each showing picks a new colour from colorRandom.
                    Utils.setViewColor(pgb, colorRandom);
                    pgb.startAnimation(animation);
                }
            } else {
                // The animation is cleared before hiding; otherwise the animation started above
                // would keep running on the gone view.
                pgb.clearAnimation();
                pgb.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // load the next page once the end of the grid becomes visible
        if (!isLoading) {
            // The sum reaches totalItemCount when the last item is on screen; for example, first
            // 12, visible 8, total 20 gives 20 >= 20 and triggers a load. An empty grid (0 >= 0)
            // also triggers a load.
            int lastVisibleItem = firstVisibleItem + visibleItemCount;
            if (lastVisibleItem >= totalItemCount) {
                startLoadLinks();
            }
        }
    }

    private void startLoadLinks() {
        Activity activity = activityRef.get();
        if (activity == null) {
            Utils.log("lost activity");
        } else {
            boolean noConnection = NetworkUtils.isInternetDisconnected(activity);
            // The cast requires the activity to be a GoodFonActivityMain. The hint is shown or
            // hidden on every attempt, so a restored connection hides it on the next try.
            handleNoConnection(noConnection, (GoodFonActivityMain) activity);
            if (!noConnection) {
                tryShowProgressBar(true);
                LinksDownloadedListener listener = new LinksDownloadedListener(activity, ima, this);
                // Requests the page after the last one loaded; for example, after page 3 it
                // fetches page 4.
                new LinksDownloaderAsync(listener, icatalog, lastPageLoaded + 1).execute();
                // While this stays true, onScroll ignores further calls until the download
                // listener reports back.
                isLoading = true;
            }
        }
    }

    /**
     * visible is true when offline. In that case the actions panel is shown and the hint slides
     * in, and its retry listener is attached only when the slide ends.
     */
    private void handleNoConnection(boolean visible, GoodFonActivityMain mainActivity) {
        final ImageView imView = noConnectionHint.get();
        if (imView != null) {
            if (visible) {
                mainActivity.viewActionsContentView.showActions();
                Animation anm = AnimationUtils.loadAnimation(mainActivity, android.R.anim.slide_in_left);
                anm.setInterpolator(new OvershootInterpolator());
                anm.setDuration(300);
                anm.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        imView.setVisibility(View.VISIBLE);
                        imView.setOnClickListener(GridScrollListener.this);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                imView.startAnimation(anm);
            } else {
                // When online, the content view is restored and the hint is hidden with its click
                // listener removed.
                mainActivity.viewActionsContentView.showContent();
                imView.setVisibility(View.GONE);
                imView.setOnClickListener(null);
            }
        }
    }

    @Override
    public final void onClick(View view) {
        // The hint is hidden first; startLoadLinks shows it again if the device is still offline.
        view.setVisibility(View.GONE);
        startLoadLinks();
    }


    @Override
    public final void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * LinksDownloadedListener calls this after both success and failure, re-enabling the next
     * scroll-triggered load.
     */
    public final void setStopLoading() {
        isLoading = false;
    }

    public final GridView getGridView() {
        return gridView.get();
    }

    /**
     * Also stored in LinksHolder, so a new listener for the same catalog resumes from this page.
     */
    public final void setLastPageLoaded(int last) {
        this.lastPageLoaded = last;
        LinksHolder.getInstance().setLastPageLoadedCatalog(icatalog, last);
    }


}
