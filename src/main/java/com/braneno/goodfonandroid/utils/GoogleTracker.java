/*
 * Lazily holds one Google Analytics tracker for sending event hits. initInstance must run first,
 * and getInstance blocks on a latch until it has. On the app's first run, remembered in the
 * "google_tracker" preferences, a one-off firstStart event is sent.
 */
package com.braneno.goodfonandroid.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.concurrent.CountDownLatch;

public final class GoogleTracker {
	private Tracker tracker;
	private static final CountDownLatch INITED = new CountDownLatch(1);

	private GoogleTracker() {
	}

	public synchronized static void initInstance(final Context context, final int trackId) {
		// Together with synchronization, this count check means only the first call creates the
		// tracker; later calls do nothing.
		if (INITED.getCount() >= 1) {
			boolean isFirstRun = true;
			SharedPreferences prefs = context.getSharedPreferences("google_tracker",
					Context.MODE_APPEND);
			isFirstRun = prefs.getBoolean("app_started_firstly", true);
			GoogleTracker instance = InstanceHolder.INSTANCE;
			instance.tracker = GoogleAnalytics.getInstance(context).newTracker(
					trackId);
			// The flag is cleared right after the event is sent, so the event fires once until
			// those preferences are cleared.
			if (isFirstRun) {
				instance.trackEvent("application", "firstStart", "");
				prefs.edit().putBoolean("app_started_firstly", false).apply();
			}
			INITED.countDown();
		}
	}

	public static GoogleTracker getInstance() {
		try {
			INITED.await();
		} catch (InterruptedException e) {
			// shoud be already initialized
		}
		return InstanceHolder.INSTANCE;
	}

	public final void trackEvent(final String category, final String action, final String label) {
		tracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label)
				.build());
	}

	/**
	 * Holds singleton instance
	 */
	private static final class InstanceHolder {
		public static final GoogleTracker INSTANCE = new GoogleTracker();
	}
}
