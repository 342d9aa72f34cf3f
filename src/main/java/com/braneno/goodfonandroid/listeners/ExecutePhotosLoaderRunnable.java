/*
 * Runnable posted to the UI thread. It first creates the photo's UI handler on that thread, then
 * hands the PhotosLoader to the shared downloader executor.
 */
package com.braneno.goodfonandroid.listeners;

import com.braneno.goodfonandroid.threads.PhotosLoader;
import com.braneno.goodfonandroid.utils.ImageLoader;

final class ExecutePhotosLoaderRunnable implements Runnable {

    private final PhotosLoader photosLoader;

    ExecutePhotosLoaderRunnable(PhotosLoader photosLoader) {
        this.photosLoader = photosLoader;
    }

    @Override
    public final void run() {
        // The handler is created before the loader is queued, so it already exists when the loader
        // runs.
        photosLoader.getPhotoToLoad().createUiHandler();
        ImageLoader.downloaderExecutor.execute(photosLoader);
    }
}
