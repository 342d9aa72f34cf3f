/*
 * Loads an item's small thumbnail from the file cache and passes the result to an
 * SdLoaderListener, which decides what success, not-found and error mean. With a view, loading
 * runs only while the view's tag still equals the item's small URL. A failure empties the memory
 * cache and retries for as long as listener.onError() returns true; after that the cached file is
 * deleted and onNotFound is called. Without a view, loading happens only if
 * ImageLoader.pUrlsProcessed already holds the URL. Equality and hash both use the small URL, so
 * two loaders for one item count as equal in hashed collections.
 */
package com.braneno.goodfonandroid.threads;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.listeners.SdLoaderListener;
import com.braneno.goodfonandroid.utils.ImageLoader;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;

public final class BitmapSdLoader implements Runnable {
	private final SdLoaderListener listener;
	private final WeakReference<ImageView> imvRef;

	@Override
	public final int hashCode() {
		return listener != null && listener.getIi() != null && listener.getIi().url_small != null ? listener.getIi().url_small
				.hashCode() : 0;
	}

	@Override
	public final boolean equals(Object o) {
		if (o == null || !(o instanceof BitmapSdLoader)) {
			return super.equals(o);
		}
		return ((BitmapSdLoader) o).listener.getIi().url_small.equals(listener.getIi().url_small);
	}

	public BitmapSdLoader(final SdLoaderListener listener, final ImageView imageView) {
		this.listener = listener;
		if (imageView != null) {
			imvRef = new WeakReference<ImageView>(imageView);
		} else
			imvRef = null;
	}

	@Override
	public final void run() {
		// The loop exists only so that a retry can continue. Each pass re-reads the weak reference
		// and the tag, so retries stop once the view is collected or rebound, and every other path
		// returns after one pass.
		while (imvRef != null) {
			final ImageView imv = this.imvRef.get();
			if (imv == null || imv.getTag() == null || !imv.getTag().equals(listener.getIi().url_small)) {
				return;
			}
			try {
				load(imv);
			} catch (Exception exc) {
				Utils.log("exception on bitmap sd loader " + exc.getMessage());					
				MemoryCache.getInstance().evictAll();
				// retry while the listener allows it
				if (listener.onError()) {
					continue;
				}
				try {
					// Deletes the thumbnail that failed to load, so the next request does not read
					// the same file again.
					final File file = FileCache.getInstance().get(listener.getIi(), ItemLoadState.small_thumb);
					if (file.exists() && !file.delete()) {
						Utils.log("cant delete file " + file.getAbsolutePath());
					}
				} finally {
					// In the finally block, the listener hears not-found even if the file lookup
					// or delete throws.
					listener.onNotFound(imv);
				}
			}
			return;
		}
		// no view given - load only if the url was already processed
		if (ImageLoader.pUrlsProcessed.contains(listener.getIi().url_small))
			load(null);
	}

	private final void load(final ImageView imv) {
		final Bitmap result = FileCache.getInstance().getBitmapFromFile(listener.getIi(), ItemLoadState.small_thumb);
		if (result == null) {
			listener.onNotFound(imv);
		} else {
			listener.onSuccess(result, imv);
		}
	}
}
