/*
 * Fills a Flickr item's detail fields by running tag, size and comment lookups in turn on the same
 * item, logging each failure without stopping the next lookup.
 */
package com.braneno.goodfonandroid.sites.flickr;

import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.Utils;

public final class ImageParserFlickr extends ImageParser {

    public ImageParserFlickr(ItemInfo ii) {
        super(ii);
    }

    @Override
    public ItemInfo parse() {
        // The no-argument FlickrApi is enough because these calls ignore sort and safe search.
        final FlickrApi api = new FlickrApi();
        try {
            api.getTags(ii);
        } catch (Exception e) {
            Utils.logEx("failed to get flickr tags", e);
        }
        // Runs after getTags and may replace url_original with the last listed size's source.
        try {
            api.getSizes(ii);
        } catch (Exception e) {
            Utils.logEx("failed to get flickr tags", e);
        }
        try {
            api.getComments(ii);
        } catch (Exception e) {
            Utils.logEx("failed to get flickr tags", e);
        }
        return ii;
    }
}
