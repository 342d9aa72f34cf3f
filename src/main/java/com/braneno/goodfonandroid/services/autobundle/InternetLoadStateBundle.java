/*
 * Steps through wallpapers fetched page by page from an online site. The list of links seen so far
 * is kept both in memory and in the database's auto-items table. nextPosition advances position
 * and, once the last item is reached, moves page on. getItem then downloads that page, drops links
 * already held, stores and appends the rest. It resolves the chosen item to a cached or freshly
 * downloaded original-size file.
 */
package com.braneno.goodfonandroid.services.autobundle;

import android.content.Context;

import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.services.AutoChangeService;
import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public final class InternetLoadStateBundle extends StateBundle {
	private final Random random;
	private final List<ItemInfo> items;

	public InternetLoadStateBundle(Context context, AutoChangeService.DownloadOptions dopts) {
		super(context, dopts);

		random = new Random(System.currentTimeMillis());
		// Must be a modifiable list, because reInit clears it and getItem appends to it. The table
		// reads newest first, so it is turned to the order the pages were appended in.
		items = DataBaseSqlite.getInstance().getFromAutoItems();
		Collections.reverse(items);
	}


	@Override
	public final void reInit() {
		super.reInit();

		items.clear();
		DataBaseSqlite.getInstance().clearAutoItems();
		// Writes out the page and position just reset by super.reInit, so the stored counters
		// match the now empty table.
		save();
	}

	@Override
	public final void nextPosition() {
		position++;

		if(isNeedNewItems()) {
			page++;
		}
	}

	private boolean isNeedNewItems() {
		// True when position is on or past the last item: with 20 items, position 19 already asks
		// for a new page. On an empty list size()-1 is -1, so any position counts.
		return position >= items.size() - 1;
	}

	@Override
	public final File getItem() {
		final boolean internetDisconnected = NetworkUtils.isInternetDisconnected(context);

		if(isNeedNewItems()) {// change page
			LinksDownloader linksDownloader = LinksDownloader.createLinksDownloader(dopts.site,
					page, dopts.catalog, dopts.filter, dopts.isort, dopts.isNsfwEnabled);

			List<ItemInfo> downloadedLinks = linksDownloader.downloadLinks();
			if(downloadedLinks != null && !downloadedLinks.isEmpty()) {

				for (ItemInfo oldItemInfo : items) {
					// List.remove drops one equal entry per held item, so a link already in the
					// list is not added twice.
					if(downloadedLinks.remove(oldItemInfo)) {
						Utils.log("found repeating item");
					}
				}

				DataBaseSqlite.getInstance().addAutoItems(downloadedLinks);
				items.addAll(downloadedLinks);
			} else {
				// no page came, so the page nextPosition moves on to is this one again
				page--;
			}
		}

		if(items.isEmpty()) {
			return null;
		}

		ItemInfo ii = null;

		if(isNeedNewItems()) {
			if(items.size() == 1) { // only one item available
				ii = items.get(0);
			} else {
				// Fallback when no fresh page arrived: nextInt(size-1) picks from 0 to size-2 and
				// never the last item. The size-1 case above avoids nextInt(0), which throws.
				int index = random.nextInt(items.size() - 1);
				Utils.log("returning random " + index);

				ii = items.get(index);
			}
		} else {
			ii = items.get(position);
		}

		if (ii == null) {
			return null;
		}

		ImageParser imageParser = ImageParser.createImageParser(dopts.site, ii);
		imageParser.parse();

		File imageFileCached = FileCache.getInstance().get(ii, ItemLoadState.original_size);
		// && binds tighter than ||, so a non-empty cached file is used even offline; otherwise the
		// file is fetched only when the device is online.
		if(imageFileCached.exists() && imageFileCached.length() > 0 || !internetDisconnected) {
			imageFileCached = FileCache.getInstance().get(ii, ItemLoadState.original_size);

			if ((!imageFileCached.exists() || imageFileCached.length() <= 0) &&
					!NetworkUtils.downloadToFile(imageFileCached, ii.url_original, ii)) {

				Utils.log("could not download " + ii.url_original);
				return null;
			}

			return imageFileCached;
		}

		return null;
	}

	@Override
	public final String printFields() {
		return null;
	}
}
