/*
 * Builds a page of wallpaper items for the goodfon site from its JSON API, and falls back to the
 * HTML downloader LinksDownloaderGoodfon when the API cannot be used. downloadFromApi assembles
 * the query from the page, sort, category, search and color settings, then hands the URL to a
 * ConnectionContext whose doWork loop runs ConnectionState steps until END_PROCESS. The states
 * share the context's connection, result list and login-retry counter: CHECK_ANSWER sends the
 * request, RE_AUTH retries the login once, PROCESS_LINKS streams JSON records into ItemInfo
 * objects, and PARSE_HTML switches to the HTML downloader. Parsed field values pass through the
 * static FIELD_VALUES map, which all instances share.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.braneno.goodfonandroid.sites.AuthManager;
import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.sites.SitesManager.Site;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public final class LinksDownloaderGoodfonApi extends LinksDownloader {
	private static final int SITE_ID = Site.goodfon.ordinal();

	/**
	 * Offset and bound sent as "start" and "limit", derived from the page number: page 1 gives 0
	 * and 20, and page 3 gives 40 and 60.
	 */
	private final String start;
	private final String limit;
	/**
	 * Endpoint prefix, chosen by search mode in the constructor; downloadFromApi replaces it with
	 * the color endpoint for color searches.
	 */
	private String urlMain;

	/**
	 * JSON keys collected per record; one item is emitted after this many (14) field matches have
	 * been counted.
	 */
	private static final String API_FIELDS[] = {"id",
												"catalog",
												"x",
												"y",
												"url",
												"img",
												"original_img",
												"tag",
												"user",
												"create_date",
												"vote",
												"best_count",
												"down_count",
												"comment_count"};
	/**
	 * Latest text value for each API field, overwritten as records are parsed; it is static, so
	 * every instance writes to the same map.
	 */
	private static final Map<String,String> FIELD_VALUES = new HashMap<>();

	/**
	 * Category names sent as the "catal" parameter and indexed by category number; index 0 is
	 * empty and 1 is "Search", so real categories start at 2.
	 */
	static final String GOODFON_TITLES[] = {
			"", // 0
			"Search", // 1

			"Hi-Tech", // 2
			"Абстракции", // 3
			"Авиация",
			"Аниме",
			"Город",
			"Девушки", // 7
			"Еда",
			"Живопись",
			"Животные",
			"Игры",
			"Интерьер",
			"Космос", // 13
			"Кошки",
			"Макро",
			"Машины",
			"Минимализм",
			"Мужчины",
			"Музыка",
			"Настроения", // 20
			"Новый год",
			"Оружие",
			"Пейзажи",
			"Праздники", // 24
			"Природа",
			"Разное",
			"Рендеринг",
			"Ситуации",
			"Собаки",
			"Спорт",
			"Стиль",
			"Текстуры",
			"Фантастика", // 33
			"Фильмы", // 34
			"Цветы", // 35
			"Эротика"}; // 36
	/**
	 * API sort values indexed by the sort setting; index 3 never reaches the API because
	 * downloadLinks sends it to the HTML downloader.
	 */
	static final String GOODFON_SORT[] = {"dat", "vote", "down", "coment"};
	/**
	 * Catalog names whose records are dropped when NSFW content is disabled; the comparison
	 * ignores case.
	 */
	private static final String []DISABLED_NSFW_GOODFON = new String[] {"Эротика"};
	private static final JsonFactory JSON_FACTORY;

	static {
		JSON_FACTORY = new JsonFactory();
	}

	public LinksDownloaderGoodfonApi(final int ipage, final int icategory, final String filter, final int iSort, final boolean isNsfwEnabled) {
		super(ipage, icategory, filter, iSort, isNsfwEnabled);
		if (mIsSearch) {
			urlMain = "http://api.goodfon.ru/Base/Search/?";
		} else {
			urlMain = "http://api.goodfon.ru/Base/GetList/?";
		}
		start = Integer.toString((ipage - 1)*20);
		limit = Integer.toString(ipage*20);
	}

	@Override
	public List<ItemInfo> downloadLinks () {
		// Sort index 3 is handled only by the HTML downloader, so it bypasses the API entirely.
		if (mIsort == 3) {
			return new LinksDownloaderGoodfon(mPage, mCategory, mFilter, mIsort, mIsNsfwEnabled).downloadLinks();
		} else {
			return downloadFromApi ();
		}
	}

	/**
	 * Builds the query with its parameters in a fixed order, runs the state machine and returns
	 * whatever items it collected; a malformed URL is logged and yields an empty list.
	 */
	private List<ItemInfo> downloadFromApi () {
		final List<ItemInfo> imgLinks = new ArrayList<>();
		List<NameValuePair> httpParams = new ArrayList<>();
		
        httpParams.add(new BasicNameValuePair("sort", GOODFON_SORT[mIsort]));
		httpParams.add(new BasicNameValuePair("time", "all"));
		
		if (mIsCategory) {
	        httpParams.add(new BasicNameValuePair("catal", GOODFON_TITLES[mCategory]));
		}
		
		httpParams.add(new BasicNameValuePair("start", start));
        httpParams.add(new BasicNameValuePair("limit", limit));
        // Color search takes precedence over text search; the color value is the six characters at
        // positions 6 to 11 of the filter, so the filter must be at least 12 characters long.
        if (mIsColorSearch) {
			urlMain = "http://api.goodfon.ru/Base/GetWallByColor/?";

			httpParams.add(new BasicNameValuePair("color", mFilter.substring(6, 12)));
        } else if (mIsSearch) {
			httpParams.add(new BasicNameValuePair("q", mFilter));
			// "family" is 1 when NSFW is disabled and 0 when it is enabled.
			httpParams.add(new BasicNameValuePair("family", mIsNsfwEnabled ? "0" : "1"));
            httpParams.add(new BasicNameValuePair("match", "1"));
		}
		
		// Parameters are URL-encoded as UTF-8 and appended after the endpoint's trailing "?".
		final String surl = urlMain + URLEncodedUtils.format(httpParams, "UTF-8");
		try {
			final URL url = new URL(surl);
			new ConnectionContext(url, imgLinks, mPage, mCategory, mIsSearch, mIsNsfwEnabled, mFilter, mIsort).doWork ();
		} catch (final MalformedURLException e) {
			Utils.logEx("could not create url from string: " + surl, e);
		}
		
		return imgLinks;
	}

	/**
	 * Mutable state shared by the ConnectionState steps for one request: the current state, the
	 * open connection, the output list, the login attempt count, and the settings needed to
	 * rebuild an HTML downloader on fallback.
	 */
	private static final class ConnectionContext {
		public ConnectionState state = ConnectionState.CHECK_ANSWER;
		public final URL url;
		public final List<ItemInfo> imgLinks;
		public final int ipage;
		public final int icatalog;
		public final boolean isFiltered;
		public final boolean isNsfwEnabled;
		public final String filter;
		public final int isort;
		public HttpURLConnection connection;
		/**
		 * Number of RE_AUTH entries; a second entry gives up on the API.
		 */
		public int authCount;
		
		public ConnectionContext(final URL url, final List<ItemInfo> imgLinks, final int ipage, final int icatalog, final boolean isFiltered, final boolean isNsfwEnabled, final String filter, final int isort) {
			super();
			this.imgLinks = imgLinks;
			this.ipage = ipage;
			this.icatalog = icatalog;
			this.isFiltered = isFiltered;
			this.url = url;
			this.isNsfwEnabled = isNsfwEnabled;
			this.filter = filter;
			this.isort = isort;
		}

		/**
		 * The loop stops once state is END_PROCESS; the retry cap in RE_AUTH bounds the cycle
		 * between CHECK_ANSWER and RE_AUTH.
		 */
		public final void doWork () {
			while (ConnectionState.END_PROCESS != state) {
				state.run(this);
			}
		}
	}

	private interface StateRunner {
		public void run (ConnectionContext ctx);
	}

	private static enum ConnectionState implements StateRunner {
		CHECK_ANSWER () {
			@Override
			public final void run (final ConnectionContext ctx) {
				try {
					// Without valid authorization the request is not sent, and RE_AUTH logs in
					// first.
					if (AuthManager.getInstance (Site.goodfon).isNotAuthorized()) {
						ctx.state = RE_AUTH;
					} else {
						// Drops the connection from an earlier pass, for example after RE_AUTH has
						// sent control back here.
						if (null != ctx.connection) {
							ctx.connection.disconnect();
							ctx.connection = null;
						}
						
						ctx.connection = (HttpURLConnection) ctx.url.openConnection();
						AuthManager.getInstance (Site.goodfon).appendHeadersToConnection (ctx.connection);
						// Any answer other than 200 is treated as an authorization problem, while
						// an I/O failure goes straight to the HTML fallback.
						ctx.connection.connect();
						final int serverAnswer = ctx.connection.getResponseCode();
						if (HttpURLConnection.HTTP_OK == serverAnswer) {
							ctx.state = PROCESS_LINKS;
						} else {
							ctx.state = RE_AUTH;
						}
					}
				} catch (final IOException e) {
					Utils.logEx ("Could not get response: ", e);
					ctx.state = PARSE_HTML;
				}
				
			}
		},
		RE_AUTH () {
			@Override
			public final void run (final ConnectionContext ctx) {
				// On the first entry it clears and redoes the login, then retries the request; on
				// the second it falls back to HTML. If doAuth fails the state stays RE_AUTH, so
				// the next pass raises the count to 2 and takes the fallback.
				if (++ctx.authCount > 1) {
					ctx.state = PARSE_HTML;
				} else {
					if (null != ctx.connection) {
						ctx.connection.disconnect();
						ctx.connection = null;
					}
					AuthManager.getInstance(Site.goodfon).invalidateAuth ();
					if (AuthManager.getInstance(Site.goodfon).doAuth ()) {
						ctx.state = CHECK_ANSWER;
					} else {
						Utils.log("could not authorize api");
					}
				}
			}
		},
		PROCESS_LINKS () {
			@Override
			public final void run(final ConnectionContext ctx) {
				InputStream stream = null;
				try {
					try {
						stream = ctx.connection.getInputStream();
					} catch (final IOException e) {
						Utils.logEx("could not get input stream for connection ", e);
					}
					if (null != stream) {
						BufferedReader in = null;
						try {
							in = new BufferedReader(new InputStreamReader(stream));
							final JsonParser jp = JSON_FACTORY.createParser(in);
							JsonToken token;
							int index = 0;
							String fieldname;

							// Reads tokens until the first END_ARRAY or the end of input; each
							// token's current name is matched against API_FIELDS, and on a match
							// the parser steps to the value and stores its text.
							while ((token = jp.nextToken()) != JsonToken.END_ARRAY) {
								if (null == token) {
									break;
								}
								fieldname = jp.getCurrentName();

								for (final String field : API_FIELDS) {
									if (field.equals(fieldname)) {
										token = jp.nextToken();
										FIELD_VALUES.put(field, jp.getText());
										// index counts matched fields, not distinct ones; when it
										// reaches API_FIELDS.length the buffered values become one
										// item and the count restarts at 0.
										if (++index == API_FIELDS.length) {
											boolean allow = true;

											final String catalogField = FIELD_VALUES.get("catalog");

											// With NSFW disabled, a record whose catalog equals
											// "Эротика" ignoring case is skipped, but its fields
											// still reset the count.
											if (!ctx.isNsfwEnabled) {
												for (final String disabledCategory : DISABLED_NSFW_GOODFON) {
													if (disabledCategory.equalsIgnoreCase(catalogField)) {
														allow = false;
														break;
													}
												}
											}

											if (allow) {
												final String xr, yr;
												final ItemInfo item = new ItemInfo (290, 181);
												item.readTags(FIELD_VALUES.get("tag"));
												item.sid = FIELD_VALUES.get("id");
												xr = FIELD_VALUES.get("x");
												yr = FIELD_VALUES.get("y");
												item.site_id = SITE_ID;
												item.imageType = ItemInfo.ImageType.jpg;
												item.sizes = xr + "x" + yr;
												item.showAdds = true;
												item.url_site = "http://m.goodfon.ru/wallpaper.php?id=" + item.sid;
												item.url_small = FIELD_VALUES.get("img");
												item.url_original = FIELD_VALUES.get("original_img");
												item.url_thumb_big = "http://" + item.url_original.substring(7, 9) + ".goodfon.ru/wallpaper/previews-middle/" + item.sid + ".jpg";
												item.url_big = item.url_original;
												// The wallpaper file name is the same as the
												// original's, derived from the "x" by "y" size
												// string.
												item.filename_original = SitesManager.getFileNameForSize (item, item.sizes);
												item.filename_wall = item.filename_original;
												item.votes = FIELD_VALUES.get("vote");
												item.user = FIELD_VALUES.get("user");
												item.downloads = FIELD_VALUES.get("down_count");
												item.favs = FIELD_VALUES.get("best_count");
												item.date = FIELD_VALUES.get("create_date");

												ctx.imgLinks.add(item);
											} // if allow
											index = 0;
										} // if endoffields
										break;
									}
								}
							}
						} catch (final IOException e) {
							Utils.logEx ("could not parse json: ", e);
						} finally {
							StreamUtils.silentlyClose(in);
						}
					}
					
					// Reached even when the stream or the JSON fails, so a parse error yields a
					// partial or empty list instead of the HTML fallback.
					ctx.state = END_PROCESS;
				} finally {
					StreamUtils.silentlyClose(stream); 
				}
			}
		},
		/**
		 * Terminal state; the doWork loop ends as soon as the state equals it.
		 */
		END_PROCESS () {
			@Override
			public final void run (final ConnectionContext ctx) {
				if (null != ctx.connection) {
					ctx.connection.disconnect();
					ctx.connection = null;
				}
			}
		},
		/**
		 * Fallback: discards any connection, fetches the same page through the HTML downloader and
		 * appends its items to the result.
		 */
		PARSE_HTML () {
			@Override
			public final void run (final ConnectionContext ctx) {
				if (null != ctx.connection) {
					ctx.connection.disconnect();
					ctx.connection = null;
				}
				Utils.log("failed parse api, parsing HTML manually");
				final List<ItemInfo> newItems = new LinksDownloaderGoodfon(ctx.ipage, ctx.icatalog, ctx.filter, ctx.isort, ctx.isNsfwEnabled).downloadLinks ();
				ctx.imgLinks.addAll(newItems);
				ctx.state = END_PROCESS;
			}
		}
	}
}
