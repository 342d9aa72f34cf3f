/*
 * Carries everything needed to load one item's image: the item, the load state that picks which of
 * its URLs to fetch, and weak references to the target image view, the progress bar and the
 * activity. After createUiHandler has run, a progress handler built from these references is
 * available from getHandlerProgress. The views are held weakly, so they can be collected while a
 * load is still running, and callers must handle a null view.
 */
package com.braneno.goodfonandroid.utils;

import android.app.Activity;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.braneno.goodfonandroid.handler.HandlerProgressImV;
import com.braneno.goodfonandroid.sites.SitesManager;

import java.lang.ref.WeakReference;

public final class PhotoToLoad {
	
	private Handler mHandler;

	private final WeakReference<ProgressBar> pgbLink;

	private final WeakReference<ImageView> imageViewLink;

	private final ItemInfo ii;
	private final ItemLoadState ils;

	private final WeakReference<Activity> activityRef;
	
	public PhotoToLoad(WeakReference<Activity> activityRef, ItemInfo ii, ImageView imageView, WeakReference<ProgressBar> pgbRef,
			ItemLoadState ils) {
		this.ii = ii; this.ils = ils;
		this.pgbLink = pgbRef;
		this.activityRef = activityRef;
		if (imageView != null) {
			imageViewLink = new WeakReference<ImageView>(imageView);
		} else {
			imageViewLink = null;
		}
	}

	/**
	 * Maps the load state to one URL field; any state other than the three named cases gets
	 * url_big. A null item throws IllegalArgumentException, and a null state throws when the
	 * switch runs.
	 */
	public static String getUrlFromState(ItemLoadState ilst, ItemInfo iif) {
		if (iif == null) {
			throw new IllegalArgumentException("PhotoToLoad getUrlFromState null iteminfo");
		}
		String urlToLoad = null;
		switch (ilst) {
			case small_thumb:
				urlToLoad = iif.url_small;
			break;
			case original_size:
				urlToLoad = iif.url_original;
			break;
			case big_thumb:
				urlToLoad = iif.url_thumb_big;
			break;
			default:
				urlToLoad = iif.url_big;
			break;
		}
		return urlToLoad;
	}

	public void createUiHandler() {
		// site_id is used as an index into Site.values(), so it must match a Site ordinal.
		SitesManager.Site site = SitesManager.Site.values()[ii.site_id];
		// The handler is held here until the load ends; it holds the activity and views only
		// weakly. createUiHandler must run before getHandlerProgress, or it gives null.
		this.mHandler = new HandlerProgressImV(activityRef, pgbLink, ii.url_small, site);
	}
	
	public Handler getHandlerProgress() {
		return mHandler;
	}

	public ItemLoadState getIls() {
		return ils;
	}

	public ItemInfo getItemInfo() {
		return ii;
	}

	public String getUrl() {
		return getUrlFromState(ils, ii);
	}

	/**
	 * Returns null when no image view was given or when it has been garbage-collected; only the
	 * first case is logged.
	 */
	public ImageView tryGetImageView() {
		ImageView imagev = null;
		if (imageViewLink != null) {
			imagev = imageViewLink.get();
		} else {
			Utils.log("PhotoToLoad trying access image view null");
		}
		return imagev;
	}

}
