/*
 * Callbacks for loading one item's small thumbnail, sharing a set of in-progress URLs with its
 * caller. onError allows a limited number of retries, onNotFound queues a fresh PhotosLoader for
 * the view, and onSuccess caches the bitmap and posts a BitmapDisplayer to the UI thread. Each
 * path first checks that the URL is still in the set, and that the view's tag still matches, so
 * results for recycled views are dropped.
 */
package com.braneno.goodfonandroid.listeners;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.interfaces.PhotoLoadedListener;
import com.braneno.goodfonandroid.threads.BitmapDisplayer;
import com.braneno.goodfonandroid.threads.PhotosLoader;
import com.braneno.goodfonandroid.utils.ImageLoader;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.PhotoToLoad;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.Set;

public final class SdLoaderListener {

    /**
     * Counts retry requests for this item and starts at 0.
     */
    private int reloadOnError;
    private final ItemInfo ii;
    private final Set<String> urlsProcessed;
    private final WeakReference<ProgressBar> pgbRef;
    private final WeakReference<Activity> activityRef;

    public SdLoaderListener(WeakReference<Activity> activityLink, Set<String> urlProcess, ItemInfo ii, ProgressBar pgb) {
        this.ii = ii;
        this.urlsProcessed = urlProcess;
        if (pgb != null) {
            pgbRef = new WeakReference<>(pgb);
        } else {
            pgbRef = null;
        }
        this.activityRef = activityLink;
    }

    public final ItemInfo getIi() {
        return ii;
    }

    // allows up to three reload attempts for an image still in process
    public final boolean onError() {
        // The counter increments before the comparison, so calls one to three return true and the
        // fourth returns false. A URL no longer in the set never retries and does not advance the
        // counter.
        if (urlsProcessed.contains(ii.url_small)) {
            Utils.log(reloadOnError + " attempt to reload image");
            ++reloadOnError;
            if (reloadOnError <= 3) {
                return true;
            }
        }
        return false;
    }


    public final void onNotFound(ImageView view) {
        if (urlsProcessed.contains(ii.url_small)) {
            // A tag mismatch means the view now shows another item, so no reload is started for
            // it.
            if (view != null && ii.url_small.equals(view.getTag())) {
                PhotoLoadedListener listener = new PhotoLoadedListener() {
                    @Override
                    public void onFinished() {
                        // The URL leaves the set only when the new loader reports finished, so it
                        // stays marked as in progress in the meantime.
                        urlsProcessed.remove(ii.url_small);
                    }
                };
                PhotoToLoad ptl = new PhotoToLoad(activityRef, ii, view, pgbRef, ItemLoadState.small_thumb);
                PhotosLoader photosLoader = new PhotosLoader(activityRef, ptl, listener);
                ExecutePhotosLoaderRunnable addTaskToPhotosLoaderRunnable = new ExecutePhotosLoaderRunnable(photosLoader);
                Activity context = activityRef.get();
                if (context == null) {
                    Utils.log("lost activity");
                } else {
                    // Posted through runOnUI so that the runnable creates the UI handler on the UI
                    // thread before queueing the loader.
                    Utils.runOnUI(context, addTaskToPhotosLoaderRunnable);
                }
            }
        }
    }


    public final void onSuccess(Bitmap bmp, ImageView view) {
        // A null view marks a prefetch: the bitmap only goes into the memory cache, and the URL is
        // removed from ImageLoader.pUrlsProcessed, not from this listener's set.
        if (view == null) {
            ImageLoader.pUrlsProcessed.remove(ii.url_small);
            MemoryCache.getInstance().put(ii.url_small, bmp);
            Utils.log("loaded predicted image");
        } else {
            // Both checks must pass; otherwise the bitmap is discarded without being cached.
            if (ii.url_small.equals(view.getTag()) && urlsProcessed.contains(ii.url_small)) {
                urlsProcessed.remove(ii.url_small);
                MemoryCache.getInstance().put(ii.url_small, bmp);
                Activity context = activityRef.get();
                if (context == null) {
                    Utils.log("lost activity");
                } else {
                    BitmapDisplayer bd = new BitmapDisplayer(bmp, view, ii, context);
                    // BitmapDisplayer works with the ImageView, so it is posted to the UI thread.
                    Utils.runOnUI(context, bd);
                }
            }
        }
    }

}
