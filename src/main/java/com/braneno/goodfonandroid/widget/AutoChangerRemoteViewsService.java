/*
 * Supplies the widget's stack with one image view per stored item. The factory fills its item list
 * from the database when it is built and again on each data-set change, when it joins the items
 * from index 0 with the auto items. getViewAt looks up the cached small thumbnail for an item,
 * downloading it when the file is absent, and decodes a bitmap from it. It then attaches a fill-in
 * intent carrying the ItemInfo, which merges with the provider's click template.
 */
package com.braneno.goodfonandroid.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.utils.BitmapUtils;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class AutoChangerRemoteViewsService extends RemoteViewsService {
	public static final class AutoChangerRemoteViewsFactory implements
			RemoteViewsFactory {

		private final int mAppWidgetId;
		private final Context context;
		private int count;
		private final List<ItemInfo> items = new ArrayList<ItemInfo>();

		private static void log(Object o) {
			Utils.logm(""+o);
		}

		public AutoChangerRemoteViewsFactory(Context applicationContext,
				Intent intent) {
			context = applicationContext;
			DataBaseSqlite.init(context);
			FileCache.init(context);
			// Before the first onDataSetChanged, count is 3 while items holds only the index-0
			// results, so getViewAt must tolerate positions past the list.
			count = 3;
			mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
			DataBaseSqlite.init(context);
			items.addAll(DataBaseSqlite.getInstance().getFromIndex(0));
		}

		@Override
		public void onCreate() {
			log("widget service factory oncreate");
		}

		@Override
		public void onDataSetChanged() {
			log("widget service ondatasetchanged");
			// The list is rebuilt from scratch and count is taken from it, so getCount matches the
			// joined list until the next change.
			items.clear();
			items.addAll(DataBaseSqlite.getInstance().getFromIndex(0));
			items.addAll(DataBaseSqlite.getInstance().getFromAutoItems());
			count = items.size();
		}

		@Override
		public void onDestroy() {
			log("widget service ondestroy");
			// Closes the shared database instance obtained through getInstance.
			DataBaseSqlite.getInstance().close();
			items.clear();
		}

		@Override
		public int getCount() {
			return count;
		}

		@Override
		public RemoteViews getViewAt(int position) {
			log(position);
			
			final Bitmap bmp;
			RemoteViews rv = new RemoteViews(context.getPackageName(),
					R.layout.widget_item);
			// A position past the list gives a plain layout with no bitmap and no click. For
			// example, count 3 with 2 items leaves position 2 empty.
			if (!items.isEmpty() && position<items.size()) {

				final ItemInfo itemInfo = items.get(position);
				final File f = FileCache.getInstance().get(itemInfo, ItemLoadState.small_thumb);
				// A cached file is used as is. Otherwise the thumbnail is downloaded into it, and
				// a false result from the download leaves the bitmap null.
				if (f.exists() || (!f.exists() && NetworkUtils.downloadToFile(f, itemInfo.url_small, itemInfo))) {
					bmp = BitmapUtils.getBitmapFromFile(f, ItemLoadState.small_thumb);
				}
				else { 
					log("widget failed download bitmap"); 
					bmp = null;
				}
			} else {
				log("items is empty "+items.size());
				bmp = null;  
			}
			if (bmp!=null) {
				rv.setImageViewBitmap(R.id.widget_image_view, bmp);
				// The fill-in is set only when a bitmap was decoded, so entries without an image
				// cannot be clicked. The ItemInfo travels inside a Bundle under the CLICK_ACTION
				// key, which is also the extra name and action that the provider's onReceive
				// reads.
				final ItemInfo itemInfo = items.get(position);
				final Intent fillIntent = new Intent();
				log("putting item info: "+itemInfo);
				final Bundle b = new Bundle();
				b.putParcelable("com.braneno.goodfonandroid.CLICK_ACTION", itemInfo);
				fillIntent.putExtra("com.braneno.goodfonandroid.CLICK_ACTION", b);
				fillIntent.setAction("com.braneno.goodfonandroid.CLICK_ACTION");
				rv.setOnClickFillInIntent(R.id.widget_image_view, fillIntent);
			} else {
				log("null bitmap");
			}
			return rv;
		}

		@Override
		public RemoteViews getLoadingView() {
			return null;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public long getItemId(int i) {
			// Ids are the positions themselves, and hasStableIds reports them as stable.
			return i;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

	}

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new AutoChangerRemoteViewsFactory(getApplicationContext(),
				intent);
	}

}
