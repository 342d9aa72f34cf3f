/*
 * Chooses which Flickr listing to fetch for one page: a category name searched as text, the user's
 * filter text, or recent uploads. Sort and NSFW settings come from fields of LinksDownloader.
 */
package com.braneno.goodfonandroid.sites.flickr;

import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public final class LinksDownloaderFlickr extends LinksDownloader {

    /**
     * Indexed directly by category number. Entries 0 and 1 hold "*", which is sent as search text
     * like any other entry.
     */
    private static final String[] FLICKR_TITLES = {
        "*", "*", "Computer", "Abstract", "Aviation", "Anime", "City", "woman", "Food", "Painting",
        "Animals", "Games", "Interior", "Space", "Cats", "Macro", "Cars", "Minimalism", "Men",
        "Music", "Mood", "New Year", "Weapons", "Landscapes", "Holidays", "Nature", "Miscellaneous",
        "Rendering", "Situations", "Dogs", "Sports", "Style", "Textures", "Fiction", "Movies", "Flowers",
        "erotic"
    };

    public LinksDownloaderFlickr(int page, int category, String filter, int isort,
            boolean isNsfwEnabled) {
        super(page, category, filter, isort, isNsfwEnabled);
    }

    @Override
    public List<ItemInfo> downloadLinks() {
        List<ItemInfo> listImageItem;
        final FlickrApi api = new FlickrApi(mIsort, mIsNsfwEnabled);
        try {
            // Category mode takes precedence over search mode; recent photos are loaded only when
            // neither is set.
            listImageItem = (mIsCategory ? api.search(mPage, FLICKR_TITLES[mCategory])
                    : (mIsSearch ? api.search(mPage, mFilter) : api.loadRecent(mPage)));
        } catch (Exception e) {
            Utils.logEx("LinksDownloaderAsync There are no links from server: ", e);
            listImageItem = new ArrayList<ItemInfo>();
        }
        return listImageItem;
    }
}
