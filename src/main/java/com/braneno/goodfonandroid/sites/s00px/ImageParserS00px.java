/*
 * Fills an existing 500px item with full-size URLs, comments and tags through S500Api; any failure
 * is logged and the same, possibly partly filled, item is returned.
 */
package com.braneno.goodfonandroid.sites.s00px;

import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.Utils;

public final class ImageParserS00px extends ImageParser {
	public ImageParserS00px( ItemInfo ii ) {
		super( ii );
	}

	@Override
	public final ItemInfo parse() {
		S500Api api = new S500Api();
		try {
			api.getImageInfo( ii );
		} catch ( Exception e ) {
			Utils.logEx( "failed call 500px api image parse", e );
		}
		return ii;
	}
}
