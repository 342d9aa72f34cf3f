/*
 * Downloads one image for a PhotoToLoad, decodes it and hands it to the activity's UI thread for
 * display. The download goes into the file that FileCache gives for the item and its load state,
 * and the file is then recorded in the cache with its size in KiB. The decoded bitmap is stored in
 * MemoryCache under its URL and shown by a BitmapDisplayer posted through Utils.runOnUI. Download
 * progress and the final finish signal go through a WeakMessenger on the photo's progress handler.
 * Loaders with the same URL are equal and hash alike.
 */
package com.braneno.goodfonandroid.threads;

import android.app.Activity;
import android.graphics.Bitmap;

import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.handler.WeakMessenger;
import com.braneno.goodfonandroid.interfaces.PhotoLoadedListener;
import com.braneno.goodfonandroid.utils.BitmapUtils;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.PhotoToLoad;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;

public class PhotosLoader implements Runnable {

	private final static String CLASS_NAME = PhotosLoader.class.getName();
	private final PhotoToLoad photoToLoad;
	private final WeakReference<Activity> activityRef;

	@Override
	public int hashCode() {
		// Hash comes only from the URL, matching equals; it is 0 when the photo or its URL is
		// null.
		return (photoToLoad!=null && photoToLoad.getUrl()!=null) ? photoToLoad.getUrl().hashCode() : 0;
	}

	@Override
	public boolean equals(final Object o) {
		// For null or a non-PhotosLoader this falls back to Object identity, which gives false
		// here.
		if (o == null || !(o instanceof PhotosLoader)) return super.equals(o);
		final PhotosLoader other = (PhotosLoader) o;			
		return other.photoToLoad.getUrl().equals(photoToLoad.getUrl());
	}	

	private final PhotoLoadedListener listener;	

	public PhotosLoader(final WeakReference<Activity> ref, final PhotoToLoad _photo, final PhotoLoadedListener _l) {
		photoToLoad = _photo;			
		listener = _l;
		activityRef = ref;
	}

	public final PhotoToLoad getPhotoToLoad() {
		return photoToLoad;		
	}

	@Override
	public void run() {
		Thread.currentThread().setName(CLASS_NAME);
		final WeakMessenger messenger = new WeakMessenger(photoToLoad.getHandlerProgress());

		try {
			final PhotoToLoad phL = photoToLoad;
			final ItemInfo ii = phL.getItemInfo();			
			final File f = FileCache.getInstance().get(ii, phL.getIls());
			final boolean isDownloaded = NetworkUtils.downloadFromUrlMessenger(photoToLoad.getUrl(), messenger, ii, f);
			// The size is passed in KiB, rounded down by the shift: a 300,000-byte file is
			// recorded as 292.
			if (isDownloaded) FileCache.getInstance().put(f, (int) (f.length() >> 10));

			// The file is looked up again with the same item and load state and decoded; nothing
			// is decoded after a failed download.
			final Bitmap bmp = isDownloaded?BitmapUtils.getBitmapFromFile(FileCache.getInstance().get(phL.getItemInfo(), phL.getIls()), phL.getIls()) : null;

			if (bmp!=null) {
				MemoryCache.getInstance().put(photoToLoad.getUrl(), bmp);
				// The activity is held weakly. If it is gone, the bitmap stays in the memory cache
				// but nothing is displayed.
				final Activity a = activityRef.get();
				if (a==null) {
					Utils.log("lost activity");
					return;
				}

				final BitmapDisplayer bd = new BitmapDisplayer(bmp, photoToLoad.tryGetImageView(),
						photoToLoad.getItemInfo(), a);

				Utils.runOnUI(a, bd);
			}  else Utils.log("error get bmp from url: "+photoToLoad.getUrl());
		} catch (OutOfMemoryError e) {			
			// Running out of memory empties the whole memory cache to release its bitmaps.
			MemoryCache.getInstance().evictAll();
		} catch (Exception e) {			
			Utils.logEx("PhotosLoader fatal error. ", e);
		} finally {
			// This runs on every exit, including the early return for a lost activity, so the
			// handler always gets finish and the listener always gets onFinished.
			messenger.sendFinish();
			if (listener!=null) listener.onFinished();
		}
	}	
}
