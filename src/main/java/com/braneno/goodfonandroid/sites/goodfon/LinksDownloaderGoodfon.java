/*
 * Builds one goodfon index.php query URL in the constructor from the fields LinksDownloader sets
 * up; downloadLinks then fetches that page with the site's cookies and lets
 * GetFavTaskGoodfon.ParserContext add the items to a list. An IOException is logged rather than
 * thrown, so a failed fetch returns whatever items were added before it, often none.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Lists goodfon wallpapers from the site's HTML pages: the fallback of LinksDownloaderGoodfonApi and the
 * only way to sort by comments. The pages have the shape of the favourites pages, so GetFavTaskGoodfon's
 * parser reads them.
 */
public final class LinksDownloaderGoodfon extends LinksDownloader {
	private final String url;

	public LinksDownloaderGoodfon(final int page, final int catalog, final String filter, final int isort, final boolean isNsfwEnabled) {
		super(page, catalog, filter, isort, isNsfwEnabled);
		final List<NameValuePair> params = new ArrayList<>();
		if (mIsCategory) {
			// mCategory here and isort below index GOODFON_TITLES and GOODFON_SORT directly, so
			// each must lie inside its array.
			params.add(new BasicNameValuePair("catal", LinksDownloaderGoodfonApi.GOODFON_TITLES[mCategory]));
		}
		if (mIsColorSearch) {
			// The colour is characters 6 to 11 of the filter, so a colour filter needs at least 12
			// characters.
			params.add(new BasicNameValuePair("color", mFilter.substring(6, 12)));
		} else if (mIsSearch) {
			params.add(new BasicNameValuePair("q", mFilter));
		}
		params.add(new BasicNameValuePair("sort", LinksDownloaderGoodfonApi.GOODFON_SORT[isort]));
		// family is 1 with NSFW off and 0 with it on.
		params.add(new BasicNameValuePair("family", isNsfwEnabled ? "0" : "1"));
		params.add(new BasicNameValuePair("p", Integer.toString(page)));
		url = "http://www.goodfon.ru/index.php?" + URLEncodedUtils.format(params, "UTF-8");
	}

	@Override
	public final List<ItemInfo> downloadLinks() {
		final List<ItemInfo> items = new ArrayList<>();
		HttpURLConnection connection = null;
		BufferedReader reader = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Cookies must be set before getInputStream, because that call sends the request.
			SitesManager.setCookies(SitesManager.Site.goodfon, connection);
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			new GetFavTaskGoodfon.ParserContext(reader, items).parse();
		} catch (final IOException e) {
			Utils.logEx("could not read goodfon page " + url, e);
		} finally {
			StreamUtils.silentlyClose(reader, connection);
		}
		return items;
	}
}
