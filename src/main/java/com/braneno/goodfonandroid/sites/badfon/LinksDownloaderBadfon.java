/*
 * Builds a badfon listing URL from page, category and sort order, downloads that page and turns
 * each wallpaper block into an ItemInfo, while search requests go to LinksDownloaderGoodfonApi
 * instead. The whole listing is read from the one line holding the first wallpaper div, which
 * parse splits into blocks. Each item stores its subdomain in filename_wall and its id in url_big,
 * and ImageParserBadfon later uses these two fields to build the full-size link.
 */
package com.braneno.goodfonandroid.sites.badfon;

import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.sites.goodfon.LinksDownloaderGoodfonApi;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemInfo.ImageType;
import com.braneno.goodfonandroid.utils.ItemInfo.TagItem;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class LinksDownloaderBadfon extends LinksDownloader {
	/**
	 * Indexed by mCategory; index 0 is empty and index 1 is "Search".
	 */
	private static final String[] BADFON_TITLES = { "", "Search", "hi-tech",
			"abstraction", "aviation", "anime", "city", "girls", "food",
			"painting", "animals", "games", "interior", "space", "cats",
			"macro", "cars", "minimalism", "men", "music", "mood", "new-year",
			"weapon", "landscapes", "holidays", "nature", "miscellanea",
			"rendering", "situations", "dog", "sports", "style", "textures",
			"fantasy", "films", "flowers", "erotic" };
	/**
	 * Indexed by isort; index 0 adds no sort segment, since it is appended only when isort > 0.
	 */
	private static final String[] BADFON_SORT = { "", "vote", "down", "rand" };
	private static final int SITE_ID = SitesManager.Site.badfon.ordinal();
	/**
	 * Captures everything on the line after the first wallpaper div tag.
	 */
	private static final Pattern patternDiv = Pattern
			.compile(".*?<div\\s+?class=\"wallpaper\".*?>(.*)");
	private static final Pattern P_ITEMS = Pattern
			.compile("<div\\s+?class=\"wallpaper\".*?>");
	private static final Pattern URL_PARTS_SEP = Pattern.compile("(/|\\.|-)");
	/**
	 * Splits on any whitespace character, with or without a comma before it.
	 */
	private static final Pattern COMA_SEP = Pattern.compile(",?\\s");
	private static final Pattern P_LINK = Pattern
			.compile(".*?<div class=\"w\">\\s+?<a href=\"(.*?)\" title=\"(.*?)\".*?>\\s+?"
					+ "<img src=\"(.*?)\" width=\"\\d+?\" height=\"\\d+?\" alt=\".*?\" border=\"\\d+?\".*?>\\s+?</a>.*"

			);
	private final String catalogString;
	private final String url;
	private final ArrayList<ItemInfo> imglinks;

	public LinksDownloaderBadfon(int page, int catalog, String filter,
			int isort, boolean isNsfwEnabled) {
		super(page, catalog, filter, isort, isNsfwEnabled);
		StringBuilder sb = new StringBuilder("http://www.badfon.ru/");
		catalogString = BADFON_TITLES[mCategory];
		if (mIsCategory) {
			sb.append("catalog/").append(catalogString).append('/');
		}
		if (isort > 0) {
			sb.append(BADFON_SORT[isort]).append('/');
		}
		sb.append("index-").append(page).append(".html");
		if (mIsSearch) {
			// This URL is only kept in the field; downloadLinks delegates every search, so
			// getItemInfosBadfon never requests it.
			url = "http://m.goodfon.ru/json/search/findWall/";
		} else {
			url = sb.toString();
		}
		imglinks = new ArrayList<ItemInfo>();
	}

	@Override
	public final List<ItemInfo> downloadLinks() {
		return mIsSearch ? new LinksDownloaderGoodfonApi(mPage, mCategory,
				mFilter, mIsort, mIsNsfwEnabled).downloadLinks()
				: getItemInfosBadfon();
	}

	private List<ItemInfo> getItemInfosBadfon() {

		DefaultHttpClient client = new DefaultHttpClient();
		// The request carries the goodfon cookies, not any badfon cookies.
		SitesManager.setCookies(SitesManager.Site.goodfon, client);
		HttpGet request = new HttpGet(url);

		BufferedReader bufferedReader = null;
		HttpEntity entity = null;
		try {
			HttpResponse resp = client.execute(request);
			entity = resp.getEntity();
			bufferedReader = new BufferedReader(new InputStreamReader(
					entity.getContent()));

			String str;
			Matcher m;
			while ((str = bufferedReader.readLine()) != null) {
				// Only the first line with a wallpaper div is parsed; the loop then stops, so
				// later lines are never read.
				if ((m = patternDiv.matcher(str)).find()) {
					parse(m.group(1));
					break;
				}
			}
		} catch (IOException e) {
			Utils.log("request failed " + e.getMessage());
		} finally {
			StreamUtils.silentlyClose(bufferedReader, entity);
		}
		// On an I/O failure the list may be empty or partly filled.
		return imglinks;
	}

	private void parse(String imgs) {

		// Splitting on the opening div tags leaves one chunk per wallpaper; chunks that do not
		// match P_LINK, such as the text before the first div, are skipped.
		for (String item : P_ITEMS.split(imgs)) {
			Matcher m = P_LINK.matcher(item);
			if (m.matches()) {
				Utils.log("item" + item);
				String title = m.group(2);
				String urlSmall = m.group(3);
				String[] urlParts = URL_PARTS_SEP.split(urlSmall);
				String subdomain = urlParts[2];
				String id = urlParts[urlParts.length - 3];
				String site = "http://www.badfon.ru/" + m.group(1);

				// The first word of the title is dropped and every later word becomes a tag, so
				// "Sea, sunset beach" gives the tags "sunset" and "beach", and a one-word title
				// gives none.
				String[] strings = COMA_SEP.split(title);
				TagItem[] tags = new TagItem[strings.length - 1];
				for (int tagId = 0; tagId < tags.length; tagId++) {
					tags[tagId] = new TagItem(strings[tagId + 1],
							strings[tagId + 1]);
				}

				ItemInfo item2 = new ItemInfo(280, 175);
				item2.site_id = SITE_ID;
				item2.imageType = ImageType.jpg;
				item2.url_small = urlSmall;
				item2.tags = tags;
				item2.sid = id;
				item2.url_site = site;
				item2.url_big = item2.url_original;
				item2.url_thumb_big = "http://" + subdomain
						+ ".badfon.ru/wallpaper/previews/" + id + "-w.jpg";
				item2.catalog_name = catalogString;
				item2.showAdds = true;
				// These two fields hold the subdomain and id, not a filename and URL, until
				// ImageParserBadfon.parse replaces them.
				item2.filename_wall = subdomain;
				item2.url_big = id;
				imglinks.add(item2);
			}
		}
	}

}
