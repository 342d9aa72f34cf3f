/*
 * Shows a small thumbnail from the memory cache when it is there, and otherwise queues a load from
 * the SD card on a single-thread executor. An instance set tracks URLs queued for visible views. A
 * static set shared by all loaders tracks URLs queued for preloading. A preload (null ImageView)
 * is dropped if either set already holds its URL. The instance set goes to each SdLoaderListener.
 */
package com.braneno.goodfonandroid.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.listeners.SdLoaderListener;
import com.braneno.goodfonandroid.threads.BitmapSdLoader;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class ImageLoader
{
	public final static ExecutorService downloaderExecutor = new ThreadPoolExecutor(5, 5, 0L,
			TimeUnit.SECONDS, new LifoPopuppingBlockingSetStack());
	public final static ExecutorService sdcardLoadExecutor = new ThreadPoolExecutor(1, 1, 0L,
			TimeUnit.SECONDS, new LifoPopuppingBlockingSetStack());
	// thread-safe globally
	public final static Set<String> pUrlsProcessed = Collections
			.synchronizedSet(new HashSet<String>());
	private final Set<String> urlsProcessed = Collections.synchronizedSet(new HashSet<String>());

	private final WeakReference<Activity> activityRef;

	public ImageLoader(final WeakReference<Activity> activityRef)
	{
		this.activityRef = activityRef;
		// A new loader clears the static preload set, which also resets preload bookkeeping for
		// loaders created earlier.
		pUrlsProcessed.clear();
	}

	public final void displayImage(final ImageView imageView, final ItemInfo ii, final ProgressBar pgb)
	{
		final Bitmap bitmap = MemoryCache.getInstance().get(ii.url_small);
		if (bitmap == null)
		{
			if (imageView == null)
			{// preloading
				if (this.urlsProcessed.contains(ii.url_small)
						|| pUrlsProcessed.contains(ii.url_small))
				{
					return;
				}
				pUrlsProcessed.add(ii.url_small);
			}
			else
			{
				// Visible requests are not deduplicated, so the same URL can be queued again while
				// an earlier load is still pending.
				this.urlsProcessed.add(ii.url_small);
			}
			sdcardLoadExecutor.execute(new BitmapSdLoader(
					new SdLoaderListener(this.activityRef, this.urlsProcessed,
							ii, pgb), imageView));
		}
		else
		{
			if (imageView != null)
			{
				imageView.setImageBitmap(bitmap);
			}
		}
	}

	private Random r = new Random();

}
