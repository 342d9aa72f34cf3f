/*
 * Makes sure the wallpaper-size image of an item is in the memory cache, trying the memory cache,
 * then the cached file, then a download, in that order. The load state is fixed to wall_size, so
 * the URL key and the cache file always refer to that size.
 */
package com.braneno.goodfonandroid.threads;

import android.graphics.Bitmap;

import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.PhotoToLoad;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;

final class SimpleDownloader {


	private final ItemLoadState whatImageLoad = ItemLoadState.wall_size;

	public SimpleDownloader() {		
	}

	/**
	 * Returns true on a memory hit or once the bitmap has been loaded; a null item gives false. A
	 * downloaded file is recorded with its size in KiB and then decoded through loadFromSd.
	 */
	public final boolean downloadToMemoryCache(final ItemInfo ii) {
		boolean isLoad = false;
		if (ii!=null) {
			final String mapped_url = PhotoToLoad.getUrlFromState(whatImageLoad, ii);
			Bitmap bmp = MemoryCache.getInstance().get(mapped_url);
			if (bmp!=null) return true;
			else {
				isLoad = loadFromSd(ii);
				if (!isLoad) {
					File f = FileCache.getInstance().get(ii, whatImageLoad);
					boolean isDownload = NetworkUtils.downloadToFile(f, PhotoToLoad.getUrlFromState(whatImageLoad, ii), ii);
					if (isDownload) FileCache.getInstance().put(f, (int) (f.length() >> 10));
					if (isDownload) isLoad = loadFromSd(ii);
				}
			}
		}
		return isLoad;
	}	

	/**
	 * Decodes the cached file and puts the bitmap into the memory cache under the mapped URL. Only
	 * Exceptions are caught; on one the memory cache is emptied, the collector is run and false is
	 * returned.
	 */
	private boolean loadFromSd(ItemInfo ii) {
		boolean result = false;
		try {			
			Bitmap bmp = FileCache.getInstance().getBitmapFromFile(ii, whatImageLoad);
			if (bmp!=null) {
				final String mapped_url = PhotoToLoad.getUrlFromState(whatImageLoad, ii);
				MemoryCache.getInstance().put(mapped_url, bmp);
			}
			if (bmp!=null) result = true;
		} 
		catch (final Exception e) {
			Utils.log("SimpleDownloader loadFromSd "+ e.getMessage());
			MemoryCache.getInstance().evictAll();
			Utils.gc();
		}
		return result;
	}
}
