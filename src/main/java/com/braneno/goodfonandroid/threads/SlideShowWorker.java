/*
 * Runs a slideshow for one catalog on its own thread. It walks the items LinksHolder holds for
 * that catalog and loads the next page when the index runs past the list. Each item is resolved by
 * running UrlParser's background work directly, and SimpleDownloader puts its image into the
 * memory cache. The worker then waits until downloadDelay has passed since the last image was
 * shown and sends the item to SlideShowHandler. The worker's own monitor carries the pause, resume
 * and goNext wakeups.
 */
package com.braneno.goodfonandroid.threads;

import android.content.Context;
import android.os.Message;
import android.widget.ImageView;

import com.braneno.goodfonandroid.handler.SlideShowHandler;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.util.List;

public class SlideShowWorker implements Runnable {

	private static final String className = SlideShowWorker.class.getSimpleName();
	private final SlideShowHandler slideShowHandler;
	private volatile boolean isWork;
	private volatile boolean isPaused;
	private volatile boolean isBack;
	private Thread workerThread;
	/**
	 * Starts at -1 so the first increment gives index 0.
	 */
	private int currentItem = -1;
	private long lastAppliedTime = -1L;
	/**
	 * In ms: 18000 by default, and setDownloadDelay multiplies seconds by 1000, so 10 becomes
	 * 10000.
	 */
	private long downloadDelay;
	private final int icatalog;
	private final SimpleDownloader simpleLoader;
	private int ipage;

	/**
	 * The interrupt ends run() through the outer catch when it hits the pause wait; in the waits
	 * for the delay or for resume it is swallowed, but isWork false ends the loop before the
	 * loaded image is shown.
	 */
	public synchronized final void finish() {
		isWork = false;
		workerThread.interrupt();
	}

	/**
	 * Ends the wait, so the item already loaded is shown at once.
	 */
	public synchronized final void goNext() {
		lastAppliedTime = -1L;
		notify();
	}

	/**
	 * The item before the one shown is loaded next and shown at once; the loaded one is dropped.
	 */
	public final void goPrev() {
		isBack = true;
		goNext();
	}

	public SlideShowWorker(final Context _ctx, final ImageView imageView, final int _catalog, final int _page) {
		slideShowHandler = new SlideShowHandler(imageView, _ctx);
		simpleLoader = new SimpleDownloader();
		ipage = _page;
		icatalog = _catalog;
		downloadDelay = 18000;
	}

	/**
	 * notify also wakes the delay wait, so the loop reaches its pause check at once.
	 */
	public synchronized final void pause() {
		if (!isPaused) {
			isPaused = true;
			notify();
		}
	}

	public synchronized final void resume() {
		if (isPaused) {
			isPaused = false;
			notify();
		}
	}

	@Override
	public void run() {		
		Thread.currentThread().setName(className);
		Message msg;
		int itemIndex;
		try {
			while (isWork) {
				synchronized (this) {
					// A pause here parks the thread. An interrupt during this wait throws to the
					// outer catch and ends run.
					while (isPaused)
						wait();
				}

				currentItem = currentItem + 1;
				itemIndex = currentItem;
				List<ItemInfo> list_ii = LinksHolder.getInstance().getPages().get(icatalog);

				if (list_ii==null || list_ii.isEmpty() || currentItem >= list_ii.size()) {
					// The page loader's background method is called directly on this thread, for
					// the page after ipage. If the list is still too short, continue moves on to
					// the next index.
					final LinksDownloaderAsync lida = new LinksDownloaderAsync(null, icatalog, ++ipage);
					lida.doInBackground(null);
					list_ii = LinksHolder.getInstance().getPages().get(this.icatalog);
					if (list_ii==null || list_ii.isEmpty() || itemIndex >= list_ii.size()) continue;
				} 

				final int ip = currentItem;
				// UrlParser's doInBackground is called directly, so its onPostExecute, with the
				// database update and callbacks, is not run by this loop.
				final  ItemInfo itemInfo = (list_ii!=null && !list_ii.isEmpty())?(ItemInfo) new UrlParser(list_ii.get(ip), null, null).doInBackground(null) : null;					

				// A null item or a failed load gives false, so nothing is shown and the loop moves
				// on to the next index.
				boolean isLoaded = simpleLoader.downloadToMemoryCache(itemInfo);
				if (isLoaded) {
					long now = System.currentTimeMillis();
					// A lastAppliedTime of -1, at the start or after goNext, makes rest negative,
					// so the image is shown at once. Otherwise, with 18000 ms and an image shown
					// 5000 ms ago, the wait is 13000 ms.
					long time_elapsed = now - lastAppliedTime;
					long rest = downloadDelay - time_elapsed ;
					if (rest > 0) {
						try {
							synchronized (this) {
								wait(rest);
							}
						} catch (final InterruptedException e) {							
						}
					}
					// A pause during the delay waits here once until a notify, before the item is
					// shown.
					if (isPaused) {
						try {
							synchronized (this) {
								wait();
							}
						} catch (final InterruptedException e) {							}
					}
					if (!isWork) {
						break;
					}
					if (isBack) {
						isBack = false;
						// Steps back so the next increment lands before the shown item. If item 5
						// was shown and 6 was loaded, max(4,0)-1 = 3 and the next index is 4. At
						// the start this gives -1, so the next index is 0.
						currentItem = Math.max(currentItem - 2, 0) - 1;
						continue;
					}
					msg = new Message();	
					msg.obj = itemInfo;					
					slideShowHandler.sendMessage(msg);					
					lastAppliedTime = System.currentTimeMillis();
				}							
			}
		} catch (final InterruptedException e) {
			isWork = false;
			Thread.currentThread().interrupt();			
		}
	}

	public final void setAnimation(final String animName) {
		slideShowHandler.setAnimation(animName);
	}

	public final void setDownloadDelay(final long _delay) {
		downloadDelay = 1000 * _delay;
	}

	public final synchronized void start() {
		// A second start while running is ignored. Any earlier thread is interrupted before the
		// new one is created.
		if (!isWork) {
			if (workerThread != null) {
				workerThread.interrupt();
			}
			isWork = true;
			workerThread = new Thread(this, "SlideShowWorker");
			workerThread.start();
		}
	}
}
