/*
 * Fetches one page of item links for a catalog in the background and appends them to the shared
 * LinksHolder. It then tells the listener on the UI thread whether anything arrived. The site,
 * sort order, filter and nsfw flag are read from LinksHolder in the constructor, so later changes
 * there do not affect a task already built.
 */
package com.braneno.goodfonandroid.threads;

import android.os.AsyncTask;

import com.braneno.goodfonandroid.interfaces.LinksDownloadedListenerInterface;
import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.util.List;

/**
 * download links asynchronously from site
 * 
 * 
 */
public final class LinksDownloaderAsync extends AsyncTask {
	private final LinksDownloadedListenerInterface downListener;
	private final LinksDownloader linksDownloader;
	private final int catalog;
	private final int page;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask makes the background write
	 * visible to the UI-thread callback.
	 */
	private boolean failed;

	/**
	 * 
	 * @param downloadListener
	 *            - listener
	 * @param page
	 *            - num of page
	 */
	public LinksDownloaderAsync(final LinksDownloadedListenerInterface downloadListener,
			final int catalog, int page) {
		this.downListener=downloadListener;
		SitesManager.Site site = LinksHolder.getInstance().getSite();
		int isort = LinksHolder.getInstance().getIsort();
		boolean nsfw = LinksHolder.getInstance().isNsfwEnabled();
		this.linksDownloader = LinksDownloader.createLinksDownloader(site ,page, catalog,
				LinksHolder.getInstance().getFilter(), isort, nsfw);
		this.catalog = catalog;
		this.page = page;
	}
	
	@Override
	protected final Object doInBackground(Object[] params) {		
		return loadLinks();
	}

	@Override
	protected final void onPostExecute(Object result) {
		if(failed){
			downListener.failedDownload();
		} else {
			// On success the listener gets the page number this task was built for.
			downListener.successDownloaded(this.page);
		}
	}

	protected final Void loadLinks() {
		Thread.currentThread().setName(this.getClass().getSimpleName());
		List<ItemInfo> result = linksDownloader.downloadLinks();
		// A null or empty list counts as failure, yet appendItems is still called with it, null
		// included.
		failed = result == null || result.isEmpty(); 
		LinksHolder.getInstance().appendItems(result, catalog);
		return null;
	}

}
