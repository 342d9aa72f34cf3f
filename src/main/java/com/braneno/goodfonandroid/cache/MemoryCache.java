/*
 * Holds decoded bitmaps in memory under string keys, evicting the least recently used once their
 * total size passes one eighth of the app's memory class; getInstance waits until init has created
 * the single instance.
 */
package com.braneno.goodfonandroid.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.braneno.goodfonandroid.utils.Utils;

import java.util.concurrent.CountDownLatch;

public final class MemoryCache extends LruCache<String, Bitmap> {

	@Override
	protected final int sizeOf(final String key, final Bitmap bitmap) {
		// Bytes per row times rows, divided by 1024, gives kilobytes, the unit of the limit.
		return bitmap == null ? 0 : (bitmap.getRowBytes() * bitmap.getHeight()) / 1024;
	}

	private MemoryCache(final int maxSize) {
		super(maxSize);
	}

	private static volatile MemoryCache INSTANCE = null;
	private static final CountDownLatch latch = new CountDownLatch(1);

	public synchronized static void init(final Context context) {
		if (INSTANCE == null) {
			// getMemoryClass is in megabytes; the shift gives kilobytes and >> 3 takes an eighth,
			// so 64 becomes 65536 and then 8192.
			final int maxMemory = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() << 10;
			INSTANCE = new MemoryCache(maxMemory >> 3);
			latch.countDown();
		}
	}

	public static MemoryCache getInstance() {
		try {
			// Blocks until init counts the latch down; if interrupted it returns INSTANCE, which
			// may still be null.
			latch.await();
		} catch (InterruptedException e) {
			Utils.log("latch awaiting was interrupted");
		}
		return INSTANCE;
	}
}
