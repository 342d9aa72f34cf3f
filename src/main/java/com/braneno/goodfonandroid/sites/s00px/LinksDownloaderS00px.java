/*
 * Turns a page request for 500px into a list of items through S500Api. The constructor maps the
 * shared category index onto a 500px category name. Where the 500px table has no entry, it
 * switches the request to a title search. downloadLinks then chooses category, search or recent
 * photos, checked in that order. Failures yield an empty list rather than an exception.
 */
package com.braneno.goodfonandroid.sites.s00px;

import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public final class LinksDownloaderS00px extends LinksDownloader {
	private static final String[] TITLES = new String[] { "", "", "Computer",
			"Abstract", "Aviation", "Anime", "City", "woman", "Food", "Painting",
			"Animals", "Games", "Interior", "Space", "Cats", "Macro", "Cars",
			"Minimalism", "Men", "Music", "Mood", "New+Year", "Weapons",
			"Landscapes", "Holidays", "Nature", "Miscellaneous", "Rendering",
			"Situations", "Dogs", "Sports", "Style", "Textures", "Fiction",
			"Movies", "Flowers", "erotic", };
	/**
	 * Parallel to TITLES, with 37 entries each indexed by mCategory. Index 3 stays the category
	 * "Abstract", while index 4 is empty and becomes a search for "Aviation". An index outside 0
	 * to 36 throws from the constructor, which looks the category up unconditionally.
	 */
	private static final String[] CATEGORIES = new String[] { "", "", "",
			"Abstract", "", "", "City+%26+Architecture", "People", "Food",
			"Fine+Art", "Animals", "", "Urban+Exploration", "", "", "Macro", "",
			"", "", "", "", "", "", "Landscapes", "Celebrities", "Nature",
			"Uncategorized", "", "Street", "", "Sport", "Fashion",
			"Black and White", "Performing+Arts", "Film", "Wedding", "Nude", };

	public LinksDownloaderS00px( int page, int catalog, String filter,
			int isort, boolean isNsfwEnabled ) {
		super( page, catalog, filter, isort, isNsfwEnabled );
		String category = getCategoryString();
		// categories without a 500px counterpart fall back to a search by title
		if (mIsCategory && category.isEmpty()) {
			mIsCategory = false;
			mIsSearch = true;
			mFilter = TITLES[mCategory];
		}
	}

	private String getCategoryString() {
		return CATEGORIES[mCategory];
	}

	@Override
	public final List<ItemInfo> downloadLinks() {
		S500Api api = new S500Api( mIsort, mIsNsfwEnabled );
		List<ItemInfo> ans;
		try {
			if ( mIsCategory )
				ans = api.category( mPage, getCategoryString() );
			else if ( mIsSearch )
				ans = api.search( mPage, mFilter );
			else
				ans = api.loadRecent( mPage );
		} catch ( Exception e ) {
			Utils.logEx( "LinksDownloaderAsync There are no links from server: ", e );
			// An empty list, not null, tells the caller that nothing came back.
			ans = new ArrayList<ItemInfo>();
		}
		return ans;
	}

}
