package com.braneno.goodfonandroid.sites.goodfon;

import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Details of a goodfon item. The API and the HTML pages already give the original URL, sizes and tags,
 * so only what is missing is derived: the sizes from the "-WxH." of the original URL, and the file names.
 */
public final class ImageParserGoodfonApi extends ImageParser {
	private static final Pattern SIZES = Pattern.compile("-(\\d+x\\d+)\\.");

	public ImageParserGoodfonApi(final ItemInfo ii) {
		super(ii);
	}

	@Override
	public final ItemInfo parse() {
		try {
			if ((ii.sizes == null || ii.sizes.isEmpty()) && ii.url_original != null) {
				final Matcher m = SIZES.matcher(ii.url_original);
				if (m.find()) {
					ii.sizes = m.group(1);
				}
			}
			if (ii.url_big == null) {
				ii.url_big = ii.url_original;
			}
			if (ii.filename_original == null && ii.sizes != null) {
				ii.filename_original = SitesManager.getFileNameForSize(ii, ii.sizes);
				ii.filename_wall = ii.filename_original;
			}
		} catch (final RuntimeException e) {
			Utils.logEx("could not complete goodfon item " + ii.sid, e);
		}
		return ii;
	}
}
