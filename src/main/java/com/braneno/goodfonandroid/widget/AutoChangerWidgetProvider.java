/*
 * Binds each widget instance's stack view to AutoChangerRemoteViewsService, shows an empty view
 * when there are no items, and sets a broadcast template aimed back at this provider. Item
 * fill-ins merge into that template, and onReceive turns the resulting CLICK_ACTION broadcast into
 * a FullImageActivity launch that carries the item's Bundle. callUpdateWidget lets other code ask
 * every instance's factory to reload its data.
 */
package com.braneno.goodfonandroid.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.FullImageActivity;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.Utils;

public class AutoChangerWidgetProvider extends AppWidgetProvider {

	private static void log(Object o) {
		Utils.logm(""+o);
	}
	public static void callUpdateWidget(Context context) {
		log("call update widget");
		final AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		final int[] appWidgetIds = appWidgetManager
				.getAppWidgetIds(new ComponentName(context,
						AutoChangerWidgetProvider.class));
		// Makes each instance's factory run onDataSetChanged and then redraw the stack.
		appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,
				R.id.stackView);
		
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		log("intent come");
		// Only CLICK_ACTION broadcasts are handled here. Every intent still goes to super, so
		// standard widget broadcasts still reach onUpdate.
		if (intent.getAction().equals("com.braneno.goodfonandroid.CLICK_ACTION")) {
			log("on receive");
			Bundle b = intent
					.getBundleExtra("com.braneno.goodfonandroid.CLICK_ACTION");
			for (String s : b.keySet())
				log(s);
			ItemInfo itemInfo = b
					.getParcelable("com.braneno.goodfonandroid.CLICK_ACTION");
			final Intent i = new Intent(context, FullImageActivity.class);
			// Starting an activity from a receiver context needs a new task.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The whole Bundle is forwarded rather than the extracted ItemInfo, so the activity
			// reads the item under the same key. itemInfo here is used only for logging.
			i.putExtra("com.braneno.goodfonandroid.CLICK_ACTION", b);
			context.startActivity(i);
			log("received click, index=" + itemInfo);
		}
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		log("count widgets=" + appWidgetIds.length);
		// Perform this loop procedure for each App Widget that
		// belongs to this provider
		for (int appWidgetId : appWidgetIds) {
			final Intent serviceIntent = new Intent(context,
					AutoChangerRemoteViewsService.class);
			serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					appWidgetId);

			// Intent equality ignores extras, so putting the intent's own URI in its data makes
			// each widget id's service intent distinct and gives each instance its own factory.
			serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME))); 
			final RemoteViews rvs = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout);
			rvs.setRemoteAdapter(appWidgetId, R.id.stackView, serviceIntent);
			rvs.setEmptyView(R.id.stackView, R.id.widget_empty_view);
			// Clicks on items broadcast CLICK_ACTION back to this provider
			final Intent clickIntent = new Intent(context,
					AutoChangerWidgetProvider.class);
			clickIntent.setAction("com.braneno.goodfonandroid.CLICK_ACTION");
			clickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// Request code 0 with FLAG_UPDATE_CURRENT means every instance shares one
			// PendingIntent. Each pass of the loop replaces its extras, leaving the last
			// appWidgetId.
			final PendingIntent clickPendingIntent = PendingIntent.getBroadcast(
					context, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			rvs.setPendingIntentTemplate(R.id.stackView, clickPendingIntent);
			// Tell the AppWidgetManager to perform an update on the current app
			// widget
			appWidgetManager.updateAppWidget(appWidgetId, rvs);
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
