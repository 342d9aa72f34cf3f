/*
 * Picks a per-site parser for one item. The state bundles run parse on it before looking up the
 * item in the file cache and before using its original-size link.
 */
package com.braneno.goodfonandroid.sites;

import com.braneno.goodfonandroid.sites.badfon.ImageParserBadfon;
import com.braneno.goodfonandroid.sites.flickr.ImageParserFlickr;
import com.braneno.goodfonandroid.sites.goodfon.ImageParserGoodfonApi;
import com.braneno.goodfonandroid.sites.imgur.ImageParserImgur;
import com.braneno.goodfonandroid.sites.s00px.ImageParserS00px;
import com.braneno.goodfonandroid.sites.wallbase.ImageParserWallbase;
import com.braneno.goodfonandroid.utils.ItemInfo;

public abstract class ImageParser
{
	protected final ItemInfo ii;

	protected ImageParser(ItemInfo ii)
	{
		this.ii = ii;
	}


	public static ImageParser createImageParser(SitesManager.Site site, ItemInfo ii)
	{
		switch (site)
		{
			case badfon:
				return new ImageParserBadfon(ii);
			case wallbase:
				return new ImageParserWallbase(ii);
			case goodfon:
				return new ImageParserGoodfonApi(ii);
			case deviantart:
			// deviantart shares the flickr parser; any site not listed throws.
			case flickr:
				return new ImageParserFlickr(ii);
			case imgur:
				return new ImageParserImgur(ii);
			case S00px:
				return new ImageParserS00px(ii);
		}

		throw new IllegalArgumentException("ImageParser not realized for " + site);
	}


	public abstract ItemInfo parse();
}
