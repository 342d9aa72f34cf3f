/*
 * Process-wide singleton holding shared app state. It keeps lists of items keyed by page number,
 * per-page checked selections, the last loaded page for each catalog, and login cookies for each
 * site. It also holds the current catalog, sort, filter, site and NSFW settings, and the wallpaper
 * size. Page lists, checked selections and loaded pages are each guarded by locking on their
 * container. deletePage and deletePages lock pages first and then loadedPages. icatalog, isort,
 * site, thumbSize and the wallpaper fields are plain fields with no lock.
 */
package com.braneno.goodfonandroid.utils;

import android.app.WallpaperManager;
import android.content.Context;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.braneno.goodfonandroid.sites.SitesManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.http.cookie.Cookie;

public final class LinksHolder {
	/**
	 * The JVM creates INSTANCE once, when getInstance first touches this holder class.
	 */
	private static final class InstanceHolder {
		public static final LinksHolder INSTANCE = new LinksHolder();
	}

	private LinksHolder() {}

	public static LinksHolder getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private int icatalog;
	private int isort;
	/**
	 * Keyed by the int that callers pass as page or icatalog; the lists stored are the callers'
	 * own objects.
	 */
	private final SparseArray<ArrayList<ItemInfo>> pages = new SparseArray<ArrayList<ItemInfo>>();
	private final SparseArray<SparseBooleanArray> checkedItems = new SparseArray<SparseBooleanArray>();
	private final List<Cookie> goodfonCookies = new ArrayList<Cookie>();
	private final List<Cookie> wallbaseCookies = new ArrayList<Cookie>();
	/**
	 * SparseIntArray returns 0 for a missing key, so 0 also means nothing recorded.
	 */
	private final SparseIntArray loadedPages = new SparseIntArray();
	private final List<Cookie> deviantArtCookies = new ArrayList<Cookie>();
	private final Object filterLock = new Object();
	private final Object isNsfwEnabledLock = new Object();

	/**
	 * Reads the desired minimum size from WallpaperManager. For example, 1440 and 1280 give
	 * wallpaperSizes "1440x1280".
	 */
	public final void readResources(final Context context) {
		final int width = WallpaperManager.getInstance(context).getDesiredMinimumWidth();
		final int height = WallpaperManager.getInstance(context).getDesiredMinimumHeight();
		this.wallpaperMinWidth = width;
		this.wallpaperMinHeight = height;
		final StringBuilder sb = new StringBuilder();
		sb.append(Integer.toString(width));
		sb.append("x");
		sb.append(Integer.toString(height));
		this.wallpaperSizes = sb.toString();
	}

	/**
	 * For a new page, the caller's list is stored itself; it must be an ArrayList or the cast
	 * throws. Otherwise, items equal by url_small to ones already on the page are removed from the
	 * caller's list, and the rest are appended. For example, page [A,B] with links [B,C] gives
	 * page [A,B,C] and leaves links as [C].
	 */
	public final void appendItems(final List<ItemInfo> links, final int page) {
		if (links == null) {
			return;
		}
		synchronized (pages) {
			final ArrayList<ItemInfo> lpage = pages.get(page);
			if (lpage == null) {
				pages.put(page, (ArrayList<ItemInfo>)links);
			} else {
				for (final ItemInfo itemInfo : lpage) {
					for (final Iterator<ItemInfo> iterator = links.iterator(); iterator.hasNext();) {
						final ItemInfo itemInfo2 = iterator.next();
						if (itemInfo2.equals(itemInfo)) {
							iterator.remove();
						}
					}
				}
				lpage.addAll(links);
			}
		}
	}

	/**
	 * Expects the list for icatalog to exist. For each item only the first match is removed, so
	 * duplicates on the page stay.
	 */
	public final void deleteItems(final Collection<ItemInfo> itemsToDelete, final int icatalog) {
		if (itemsToDelete == null || itemsToDelete.isEmpty()) {
			return;
		}
		synchronized (pages) {
			final ArrayList<ItemInfo> page = pages.get(icatalog);
			for (final ItemInfo itemToDelete : itemsToDelete) {
				for (final Iterator<ItemInfo> iter = page.iterator(); iter.hasNext();) {
					final ItemInfo curritem = iter.next();
					if (curritem.equals(itemToDelete)) {
						iter.remove();
						break;
					}
				}
			}
		}
	}

	/**
	 * Setting 0 makes the page read the same as one never loaded.
	 */
	public final void deletePage(final int ipage) {
		synchronized (pages) {
			synchronized (loadedPages) {
				pages.delete(ipage);
				loadedPages.put(ipage, 0);
			}
		}
	}

	public final void deletePages() {
		synchronized (pages) {
			synchronized (loadedPages) {
				loadedPages.clear();
				pages.clear();
			}
		}
	}

	public final int getCatalog() {
		return icatalog;
	}

	public final void setCatalog(final int icatalog) {
		this.icatalog = icatalog;
	}

	public final List<Cookie> getDeviantArtCookies() {
		return deviantArtCookies;
	}

	/**
	 * Replaces the contents in place, so lists already obtained from the getter see the new
	 * cookies.
	 */
	public final void setDeviantArtCookies(final List<Cookie> cookie) {
		synchronized (deviantArtCookies) {
			deviantArtCookies.clear();
			deviantArtCookies.addAll(cookie);
		}
	}

	private String filter = "flowers";

	public final String getFilter() {
		synchronized (filterLock) {
			return filter;
		}
	}

	public final void setFilter(final String name) {
		synchronized (filterLock) {
			this.filter = name;
		}
	}

	/**
	 * Returns the live list, not a copy; the lock covers only the return.
	 */
	public final List<Cookie> getGoodfonCookies() {
		synchronized (goodfonCookies) {
			return goodfonCookies;
		}
	}

	public final void setGoodfonCookies(final List<Cookie> cookie) {
		synchronized (goodfonCookies) {
			goodfonCookies.clear();
			goodfonCookies.addAll(cookie);
		}
	}

	public final int getIsort() {
		return isort;
	}

	public final void setIsort(final int isort) {
		this.isort = isort;
	}

	/**
	 * Reads under the lock the loaders write under. An iPageItem outside the page still throws
	 * IndexOutOfBoundsException.
	 */
	public final ItemInfo getItemInfo(final int iPage, final int iPageItem) {
		synchronized (pages) {
			return getItemInfoUnlocked(iPage, iPageItem);
		}
	}

	/**
	 * Callers must hold the pages lock; returns null when the page is absent.
	 */
	private ItemInfo getItemInfoUnlocked(final int iPage, final int iPageItem) {
		final ArrayList<ItemInfo> lpage = pages.get(iPage);
		return lpage != null ? lpage.get(iPageItem) : null;
	}

	public final int getLastPageLoadedCatalog(final int icatalog) {
		synchronized (loadedPages) {
			return loadedPages.get(icatalog);
		}
	}

	/**
	 * Returns the live array; the lock covers only the return, not later use.
	 */
	public final SparseArray<ArrayList<ItemInfo>> getPages() {
		synchronized (pages) {
			return pages;
		}
	}

	private int wallpaperMinHeight;

	public final int getWallpaperMinHeight() {
		return wallpaperMinHeight;
	}

	private String wallpaperSizes;

	public final String getWallpaperSizes() {
		return wallpaperSizes;
	}

	public final void setWallpaperSizes(final String wallpaperSizes) {
		this.wallpaperSizes = wallpaperSizes;
	}

	private int wallpaperMinWidth;

	public final int getWallpaperMinWidth() {
		return wallpaperMinWidth;
	}

	private SitesManager.Site site = SitesManager.Site.goodfon;

	public final SitesManager.Site getSite() {
		return site;
	}

	public final void setSite(final SitesManager.Site site) {
		this.site = site;
	}

	/**
	 * Gives 0 for a page that has not been stored.
	 */
	public final int getSize(final int currPage) {
		synchronized (pages) {
			final ArrayList<ItemInfo> lpage = pages.get(currPage);
			return lpage == null ? 0 : lpage.size();
		}
	}

	private int thumbSize;

	public final int getThumbSize() {
		return thumbSize;
	}

	public final void setThumbSize(final int thumbSize) {
		this.thumbSize = thumbSize;
	}

	public final List<Cookie> getWallbaseCookies() {
		synchronized (wallbaseCookies) {
			return wallbaseCookies;
		}
	}

	public final void setWallbaseCookies(final List<Cookie> cookies) {
		synchronized (wallbaseCookies) {
			wallbaseCookies.clear();
			wallbaseCookies.addAll(cookies);
		}
	}

	/**
	 * Returns false when no selection has been stored for the page.
	 */
	public final boolean isGalleryItemChecked(final int position, final int currPage) {
		synchronized (checkedItems) {
			SparseBooleanArray pArr = checkedItems.get(currPage);
			return pArr != null && pArr.get(position);
		}
	}

	/**
	 * Any stored goodfon cookie counts as logged in.
	 */
	public final boolean isNotLoginedGoodfon() {
		return goodfonCookies.isEmpty();
	}

	private Boolean isNsfwEnabled = false;

	public final boolean isNsfwEnabled() {
		synchronized (isNsfwEnabledLock) {
			return isNsfwEnabled;
		}
	}

	public final void setIsNsfwEnabled(final boolean isNsfwEnabled) {
		synchronized (isNsfwEnabledLock) {
			this.isNsfwEnabled = isNsfwEnabled;
		}
	}

	/**
	 * Stores the caller's array itself and replaces the page's previous selection.
	 */
	public final void setGalleryItemsChecked(final SparseBooleanArray items, final int currPage) {
		synchronized (checkedItems) {
			checkedItems.put(currPage, items);
		}
	}

	/**
	 * Replaces the page's list with the caller's object, which must be an ArrayList; no duplicate
	 * check is made here.
	 */
	public final void setItems(final List<ItemInfo> links, final int page) {
		if (links == null) {
			return;
		}
		synchronized (pages) {
			pages.delete(page);
			pages.put(page, (ArrayList<ItemInfo>)links);
		}
	}

	public final void setLastPageLoadedCatalog(final int icatalog, final int ipage) {
		synchronized (loadedPages) {
			loadedPages.put(icatalog, ipage);
		}
	}

	/**
	 * For a site with no case here, it logs and reports "not logged in".
	 */
	public final boolean isNotLogined(final SitesManager.Site site) {
		switch (site) {
			case goodfon:
				return isNotLoginedGoodfon();
			case deviantart:
				return deviantArtCookies.isEmpty();
			case wallbase:
				return wallbaseCookies.isEmpty();
			default:
				Utils.log("isNotLogined not realized for " + site);
				return true;
		}
	}
}
