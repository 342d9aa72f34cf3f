/*
 * Base for the per-site fetchers of one page of item links, built by createLinksDownloader from
 * the page number, catalog, filter, sort order and NSFW setting. The constructor turns catalog and
 * filter into the category, search and colour-search flags that subclasses read.
 */
package com.braneno.goodfonandroid.sites;

import com.braneno.goodfonandroid.sites.badfon.LinksDownloaderBadfon;
import com.braneno.goodfonandroid.sites.deviantart.LinksDownloaderDeviantArt;
import com.braneno.goodfonandroid.sites.flickr.LinksDownloaderFlickr;
import com.braneno.goodfonandroid.sites.goodfon.LinksDownloaderGoodfonApi;
import com.braneno.goodfonandroid.sites.imgur.LinksDownloaderImgur;
import com.braneno.goodfonandroid.sites.s00px.LinksDownloaderS00px;
import com.braneno.goodfonandroid.sites.wallbase.LinksDownloaderWallbase;
import com.braneno.goodfonandroid.utils.ItemInfo;

import java.util.List;

public abstract class LinksDownloader
{
	protected final int mPage;
	protected final int mCategory;
	protected final int mIsort;
	protected final boolean mIsNsfwEnabled;
	protected boolean mIsCategory;
	protected boolean mIsSearch;
	protected String mFilter;
	protected final boolean mIsColorSearch;

	public static LinksDownloader createLinksDownloader(SitesManager.Site site, int page, int catalog, String filter, int iSort, boolean isNsfwEnabled)
	{
		// deviantart has its own downloader here, while ImageParser routes it to the flickr
		// parser.
		switch (site)
		{

			case deviantart:
				return new LinksDownloaderDeviantArt(page, catalog, filter, iSort, isNsfwEnabled);
			case goodfon:
				return new LinksDownloaderGoodfonApi(page, catalog, filter, iSort, isNsfwEnabled);
			case wallbase:
				return new LinksDownloaderWallbase(page, catalog, filter, iSort, isNsfwEnabled);
			case flickr:
				return new LinksDownloaderFlickr(page, catalog, filter, iSort, isNsfwEnabled);
			case badfon:
				return new LinksDownloaderBadfon(page, catalog, filter, iSort, isNsfwEnabled);
			case imgur:
				return new LinksDownloaderImgur(page, catalog, filter, iSort, isNsfwEnabled);
			case S00px:
				return new LinksDownloaderS00px(page, catalog, filter, iSort, isNsfwEnabled);

		}

		throw new IllegalArgumentException("not realized: " + site.toString());
	}

	public LinksDownloader(int page, int catalog, String filter, int iSort, boolean isNsfwEnabled)
	{
		this.mPage = page;
		this.mCategory = catalog;
		this.mIsort = iSort;
		this.mIsNsfwEnabled = isNsfwEnabled;
		// Catalog 0 is neither a category nor a search; catalog 1 is a search only with a
		// non-empty filter.
		this.mIsCategory = catalog > 1;
		this.mIsSearch = (catalog == 1) && filter != null && !filter.isEmpty();
		this.mFilter = filter;
		// Example: catalog 1 with filter "color:ff0000" (12 characters, starting with "color:") is
		// a colour search. The length check runs first, so substring never gets a shorter string.
		this.mIsColorSearch =
			mIsSearch && filter.length() == 12
			&& "color:".equals(filter.substring(0, 6));
	}


	public abstract List<ItemInfo> downloadLinks();

	/**
	 * Entries 0 and 1 are empty; named entries start at index 2, the first catalog value the
	 * constructor treats as a category.
	 */
	private static final String[] TITLES = { "", "", "Computer",
		"Abstract", "Aviation", "Anime", "City", "woman", "Food",
		"Painting", "Animals", "Games", "Interior", "Space", "Cats",
		"Macro", "Cars", "Minimalism", "Men", "Music", "Mood", "New Year",
		"Weapons", "Landscapes", "Holidays", "Nature", "Miscellaneous",
		"Rendering", "Situations", "Dogs", "Sports", "Style", "Textures",
		"Fiction", "Movies", "Flowers", "erotic", };
}
