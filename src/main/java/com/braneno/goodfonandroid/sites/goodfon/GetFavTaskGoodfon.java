/*
 * Downloads the logged-in user's favorite wallpapers from goodfon by walking the paged favorites
 * list and scraping each HTML page line by line. downloadItems drives a WorkerContext through
 * WorkerState: CONNECT opens page p, READ_UNSWER hands its reader to a fresh ParserContext,
 * NEXT_PAGE closes it and increments p, and END closes the last stream. Each ParserContext runs
 * ParserState over the lines. It starts an ItemInfo from an anchor line, completes it from a
 * following size line, and appends that page's items to the shared list.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import com.braneno.goodfonandroid.sites.GetFavTask;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public final class GetFavTaskGoodfon extends GetFavTask {
	public GetFavTaskGoodfon(OnTaskEndListener listener) {
		super(listener);
	}

	@Override
	protected final List<ItemInfo> downloadItems() {
		if (LinksHolder.getInstance().isNotLoginedGoodfon()) {
			// Returns null, not an empty list, when the user is not logged in to goodfon.
			return null;
		}
		String username = PreferencesMan.getInstance().getUsername(SitesManager.Site.goodfon);
		WorkerContext ctx = new WorkerContext(username);
		// Example: if page 1 holds items and page 2 none, the states run CONNECT, READ_UNSWER,
		// NEXT_PAGE, CONNECT, READ_UNSWER, then END. The loop stops before running END, so the
		// extra run below closes page 2's stream.
		while (ctx.currentState != WorkerState.END) {
			ctx.currentState.run(ctx);
		}
		// END closes the last page's reader and connection
		ctx.currentState.run(ctx);
		return ctx.items;
	}

	interface StateRunner {
		void run(WorkerContext context);
	}

	static final class WorkerContext {
		public final List<ItemInfo> items = new ArrayList<ItemInfo>();
		public final String username;
		public HttpURLConnection urlConnection;
		public BufferedReader reader;
		public int page = 1;
		public WorkerState currentState = WorkerState.CONNECT;

		public WorkerContext(String username) {
			this.username = username;
		}
	}

	enum WorkerState implements StateRunner {
		CONNECT {
			@Override
			public final void run(WorkerContext context) {
				boolean connected = false;
				try {
					String surl = "http://www.goodfon.ru/user/" + context.username + "/best/?p=" + context.page + "&";
					URL url = new URL(surl);
					context.urlConnection = (HttpURLConnection) url.openConnection();
					SitesManager.setCookies(SitesManager.Site.goodfon, context.urlConnection);
					context.urlConnection.connect();
					String enc = context.urlConnection.getContentEncoding();
					// The body is wrapped in a GZIPInputStream only when the Content-Encoding
					// header mentions gzip; otherwise it is read as sent.
					if (enc != null && !enc.isEmpty() && enc.contains("gzip")) {
						context.reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(context.urlConnection.getInputStream())));
					} else {
						context.reader = new BufferedReader(new InputStreamReader(context.urlConnection.getInputStream()));
					}
					connected = true;
				} catch (MalformedURLException e) {
					Utils.logEx("could not format url ", e);
				} catch (IOException e) {
					Utils.logEx("IO exception ", e);
				}

				if (connected) {
					context.currentState = READ_UNSWER;
				} else {
					// A failed connect ends the whole download, keeping the items collected from
					// earlier pages.
					context.currentState = END;
				}
			}
		},
		READ_UNSWER {
			@Override
			public final void run(WorkerContext context) {
				boolean hasNextPage = false;
				try {
					ParserContext parserContext = new ParserContext(context.reader, context.items);
					hasNextPage = parserContext.parse();
				} catch (IOException e) {
					Utils.logEx("IO exception ", e);
				}
				// Paging stops at the first page that yields no complete item, or when parsing
				// throws.
				if (hasNextPage) {
					context.currentState = NEXT_PAGE;
				} else {
					context.currentState = END;
				}
			}
		},
		NEXT_PAGE {
			@Override
			public final void run(WorkerContext context) {
				StreamUtils.silentlyClose(context.reader, context.urlConnection);
				context.page++;
				context.currentState = CONNECT;
			}
		},
		END {
			@Override
			public final void run(WorkerContext context) {
				StreamUtils.silentlyClose(context.reader, context.urlConnection);
			}
		},

	}

	interface ParserStateRunner {
		void run(ParserContext context);
	}

	static final class ParserContext {
		public final List<ItemInfo> items = new ArrayList<ItemInfo>();
		private final BufferedReader reader;
		public String line;
		public ParserState currentState = ParserState.FIND_ELEM_DIV;
		public ItemInfo item;
		private final List<ItemInfo> allItems;

		ParserContext(BufferedReader reader, List<ItemInfo> items) {
			this.reader = reader;
			allItems = items;
		}

		public final boolean parse() throws IOException {
			// the items read before a read error are kept
			try {
				while (currentState != ParserState.END) {
					line = reader.readLine();
					// At end of stream the state switches to END, whose run does nothing, so the
					// loop exits right after.
					if (line == null) {
						currentState = ParserState.END;
					}
					currentState.run(this);
				}
			} finally {
				allItems.addAll(items);
			}
			// True only if this page added at least one item; items is per page, while allItems
			// collects items across pages.
			return !items.isEmpty();
		}

	}

	enum ParserState implements ParserStateRunner {
		FIND_ELEM_DIV {
			final Pattern PATTERN_ELEM_DIV = Pattern.compile(".*<div\\s*?id\\s*?=\\s*?'result'\\s*?>\\s*?");

			@Override
			public final void run(ParserContext context) {
				// Lines before the div with id 'result' are skipped; once it is found, this state
				// is not entered again for the page.
				if (PATTERN_ELEM_DIV.matcher(context.line).find()) {
					context.currentState = FIND_A_HREF;
				}
			}
		},
		FIND_A_HREF {
			final Pattern PATTERN_A_HREF = Pattern.compile("\\s*?<a.*?href\\s*?=\\s*?\"(.*?)\".*?title\\s*?=\\s*?\"(.*?)\".*?>.*?<img.*?src\\s*?=\\s*?\"(.*?)\".*?></a>.*?");
			final Pattern SMALL_URL_ID = Pattern.compile("http://(.*?)\\.goodfon\\.ru/wallpaper/previews/(\\d+)-n\\.(\\w+)");

			@Override
			public final void run(ParserContext context) {
				Matcher m = PATTERN_A_HREF.matcher(context.line);
				// The anchor, its title and the img tag must all be on one line to match; group 1
				// is the item's page link, group 2 its title and group 3 the preview image.
				if (m.find()) {
					context.item = new ItemInfo(290, 181);
					context.item.url_site = m.group(1);
					context.item.readTags(m.group(2));
					context.item.url_small = m.group(3);

					Matcher sm = SMALL_URL_ID.matcher(context.item.url_small);
					if (sm.find()) {
						context.item.sid = sm.group(2);
						context.item.url_original = "http://" + sm.group(1) + ".goodfon.ru/image/" + context.item.sid + "-";
						context.item.imageType = ItemInfo.ImageType.getFromString(sm.group(3));

						context.item.url_thumb_big = "http://wallpaper.goodfon.ru/wallpaper/previews-middle/" + context.item.sid + context.item.imageType.getExtWithDot();
						context.item.showAdds = true;
						context.item.site_id = SitesManager.Site.goodfon.ordinal();
					}
					// The next state runs on the following line, so the size must appear on a
					// later line than the anchor.
					context.currentState = FIND_SIZES;
				}
			}
		},
		FIND_SIZES {
			final Pattern PATTERN_SIZES = Pattern.compile("\\s*?(\\d+x\\d+)\\s*?");

			@Override
			public final void run(ParserContext context) {
				Matcher m = PATTERN_SIZES.matcher(context.line);
				if (m.find()) {
					context.item.sizes = m.group(1);
					// Appends the first WxH found plus the type's extension, so 123- becomes
					// 123-1920x1080 followed by that extension; the same URL also serves as
					// url_big.
					context.item.url_original = context.item.url_original + context.item.sizes + context.item.imageType.getExtWithDot();
					context.item.url_big = context.item.url_original;
					context.item.filename_original = SitesManager.getFileNameForSize(context.item, context.item.sizes);
					context.item.filename_wall = context.item.filename_original;
					// An item is stored only once its size line is found; an item whose size line
					// never arrives is not added.
					context.items.add(context.item);
					context.currentState = FIND_A_HREF;
				}
			}
		},
		END {
			@Override
			public final void run(ParserContext context) {
			}
		},
	}
}
