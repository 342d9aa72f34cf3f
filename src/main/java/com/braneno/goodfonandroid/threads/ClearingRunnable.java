/*
 * Deletes every file whose path is stored in the database file cache records, then each entry
 * directly inside dir. It then calls up to two optional listeners on the running thread. Delete
 * results are ignored, and File.delete does not remove a directory that still has content.
 */
package com.braneno.goodfonandroid.threads;

import com.braneno.goodfonandroid.cache.DataBaseSqlite;

import java.io.File;
import java.util.Map;

/**
 * delete all files in directory and DataBaseSqlite file cache records
 * 
 */
public final class ClearingRunnable implements Runnable {
	private final OnClearEndedListener listener, secondListener;
	private final File dir;

	public interface OnClearEndedListener {
		void onClearEnded();
	}

	public ClearingRunnable(final File dir, final OnClearEndedListener listener, OnClearEndedListener secondListener) {
		this.listener = listener;
		this.dir = dir;
		this.secondListener = secondListener;
	}

	@Override
	public final void run() {

		for(Map.Entry<Integer, String> it : DataBaseSqlite.getInstance().getFileCacheRecords().entrySet()){
			new File(it.getValue()).delete();
		}		
		for (String s : dir.list()) {
			new File(dir, s).delete();
		}
		if (listener != null) {
			listener.onClearEnded();
		}
		if (secondListener != null) {
			secondListener.onClearEnded();
		}

	}

}
