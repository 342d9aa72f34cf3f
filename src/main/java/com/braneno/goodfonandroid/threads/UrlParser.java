/*
 * Resolves an ItemInfo in the background with the ImageParser for the item's site. On the UI
 * thread, a non-null result is stored in DataBaseSqlite at its index, then passed to the listener,
 * and then the displayer is run. One constructor takes an image displayer and a progress bar; the
 * other takes a completion listener.
 */
package com.braneno.goodfonandroid.threads;

import android.os.AsyncTask;
import android.widget.ProgressBar;

import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.interfaces.ImageDisplayer;
import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;

import java.lang.ref.WeakReference;

public final class UrlParser extends AsyncTask {

	private final ItemInfo ii;
	private final Displayer displayer;
	private final int siteId;

	private OnTaskEndListener onTaskEndListener;

	@Override
	protected final Object doInBackground(Object[] params) {
		Thread.currentThread().setName(getClass().getSimpleName());
		// A null item gives a null result, which onPostExecute skips.
		if (ii == null)
			return null;
		// site_id is used as an index into Site.values(), so it must be a valid ordinal.
		ImageParser ip = ImageParser.createImageParser(SitesManager.Site.values()[siteId], ii);
		return ip.parse();
	}

	@Override
	protected final void onPostExecute(final Object result) {
		final ItemInfo _ii = (ItemInfo) result;
		// A null result skips the database update and both callbacks.
		if (_ii != null) {			
			DataBaseSqlite.getInstance().changeItem(_ii, _ii.index);
			if (onTaskEndListener != null)
				onTaskEndListener.onTaskEnd(_ii);
			if (displayer != null) displayer.display();
		}		
	}

	public UrlParser(final ItemInfo _i, final ImageDisplayer iml, final ProgressBar pgb) {
		ii = _i;
		siteId = _i.site_id;
		displayer = new Displayer(iml, pgb);		
	}

	public UrlParser(final ItemInfo _ii, final OnTaskEndListener listener) {		
		ii = _ii;
		siteId = _ii.site_id;
		displayer = null;
		onTaskEndListener = listener;		
	}

	public static interface OnTaskEndListener {
		void onTaskEnd(ItemInfo ii);
	}

	/**
	 * Holds the progress bar weakly and runs the display only when both the displayer and a live
	 * bar are present.
	 */
	private static final class Displayer {
		private final ImageDisplayer iml;
		private final WeakReference<ProgressBar> pgbRef;

		public Displayer(final ImageDisplayer displayer, final ProgressBar pgb) {
			iml = displayer;
			if (pgb!=null) pgbRef = new WeakReference<ProgressBar>(pgb);
			else pgbRef = null;
		}

		public final void display() {
			if (iml!=null && pgbRef!=null) {
				final ProgressBar pgb = pgbRef.get();
				if (pgb!=null) iml.displayImage(pgb);
			}
		}
	}
}
