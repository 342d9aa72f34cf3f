/*
 * Shows download progress on one ProgressBar, but only while that bar's tag still equals this
 * handler's url. Each event first resolves the weakly held bar and does nothing if it is gone. A
 * bar tagged with another url is hidden, so this handler's events never draw progress for a
 * different image. sendCustomAlert picks an alert text by site and needs the activity, which is
 * also held weakly.
 */
package com.braneno.goodfonandroid.handler;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

public final class HandlerProgressImV extends MessengerHandler {
	/**
	 * Held weakly so a pending download does not keep the bar alive; every method checks for null.
	 */
	private final WeakReference<ProgressBar>	pgb;
	private final String		url;
	private final SitesManager.Site			site;
	private final WeakReference<Activity> activityRef;

	public HandlerProgressImV(WeakReference<Activity> activityRef, WeakReference<ProgressBar> pgbLink, String url, SitesManager.Site site) {
		pgb = pgbLink;
		this.url = url;
		this.site = site;
		this.activityRef = activityRef;
	}

	@Override
	public final void sendConnecting() {
		ProgressBar ppb = pgb.get();
		if (ppb != null) {
			// Reading the tag on each event, not once at construction, means a bar retagged
			// mid-download stops showing this url's progress right away.
			if (url.equals(ppb.getTag())) {		
				ppb.setVisibility(View.VISIBLE);
				ppb.setProgress(0);
			} else {
				ppb.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void sendCustomAlert() {
		Activity activity = activityRef.get();
		if (activity == null) {
			Utils.log("lost activity");
		} else {
			// Each listed site maps to its own string; any other site shows no alert.
			switch (site) {
			case deviantart:
				Utils.alert(activity, R.string.could_not_load_image_);
				break;
			case goodfon:
				Utils.alert(activity, R.string.alert_sorry);
				break;
			case wallbase:
				Utils.alert(activity, R.string.could_not_load_image_wallbase);
				break;
			default:
				break;
			}
		}
	}

	@Override
	public final void sendError() {
		Utils.log("error downloading");
	}

	@Override
	public final void sendFinish() {
		ProgressBar ppb = pgb.get();
		if (ppb != null) {
			// Only a matching bar is hidden at finish; a bar already retagged is left as is.
			if (url.equals(ppb.getTag())) {
				ppb.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void sendProgress(final int progress) {
		ProgressBar ppb = pgb.get();
		if (ppb != null) {
			if (url.equals(ppb.getTag())) {
				ppb.setVisibility(View.VISIBLE);
				ppb.setProgress(progress);
			} else {
				ppb.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public final void sendStartDownloading(int filelength) {
		ProgressBar ppb = pgb.get();
		if (ppb != null) {
			if (url.equals(ppb.getTag())) {
				ppb.setVisibility(View.VISIBLE);
				// The max is the announced length, so later sendProgress values must be on the
				// same scale.
				ppb.setMax(filelength);
				ppb.setProgress(0);
			} else {
				ppb.setVisibility(View.GONE);
			}
		}
	}
}
