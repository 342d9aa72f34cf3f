/*
 * Builds an imgur listing URL from page, category, sort and search query, then downloads one page
 * of items from it as ItemInfo objects. The constructor fixes the URL once, and downloadLinks then
 * takes one of two paths. The regular path runs a small state machine. ParserContext holds the
 * reader, the extracted JSON line, the retry count and the current ParserState, and each state's
 * doWork does one step and sets the next state until END. The NSFW path instead scans the HTML
 * line by line for a post div followed by an img tag, and builds items from the image URLs.
 */
package com.braneno.goodfonandroid.sites.imgur;

import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.JsonUtils;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LinksDownloaderImgur extends LinksDownloader {
    // @formatter:off
    private static final String[] IMGUR_TITLES = {
            "", "Search", "tech",
            "abstract", "aviation", "anime", "city", "woman", "food", "painting",
            "animals", "games", "interior", "space", "cats", "macro", "cars",
            "minimalism", "men", "music", "mood", "new-year", "weapon", "landscapes",
            "holidays", "nature", "miscellanea", "rendering", "situations", "dog",
            "sports", "style", "textures", "fantasy", "films", "flowers", "erotic"
    };
    // @formatter:on

    private static final String[] IMGUR_SORT =
            new String[]{"http://imgur.com/gallery/new/time/all/page/", "http://imgur.com/gallery/hot/time/all/page/", "http://imgur.com/gallery/top/viral/all/page/", "http://imgur.com/g/memes/top/viral/all/page/"};

    /**
     * Site index stored in every item this class creates and passed along when file names are
     * built.
     */
    private static final int SITE_ID = SitesManager.Site.imgur.ordinal();

    /**
     * Indexed by the sort value on the NSFW path. The constructor appends new/all/page/ to the
     * chosen base, and getItemInfosImgur prefixes item site URLs with the entry at mIsort. The
     * first two entries are gif listings, which is why sort 0 and 1 set isOnlyGifs.
     */
    private static final String[] NSFW_URLS =
            new String[]{"http://imgur.com/r/nsfw_gifs/", "http://imgur.com/r/nsfw_gif/",
                    "http://imgur.com/r/nsfw2/", "http://imgur.com/r/nsfw/"};

    /**
     * Marks the start of a post block; the image tag is looked for on the lines after it.
     */
    private static final Pattern PATTERN_DIV = Pattern.compile(".*?<div id=\".*?\" class=\"post\">");
    /**
     * Captures the src attribute of the post's img tag; the leading .*? only allows other text
     * before the tag, since find is used.
     */
    private static final Pattern PATTERN_IMG = Pattern.compile(".*?<img alt=\".*?\" src=\"(.*?)\" />");
    /**
     * Splits an image URL on slashes and dots so the file stem can be taken as the second-to-last
     * part.
     */
    private static final Pattern DOTS = Pattern.compile("(/|\\.)");

    private final String url;
    /**
     * True only on the NSFW path with sort 0 or 1, and then every scraped item is typed as gif.
     */
    private final boolean isOnlyGifs;
    /**
     * Chooses between the HTML scraper and the JSON state machine in downloadLinks.
     */
    private boolean isNsfw;

    /**
     * Mutable state shared by all ParserState steps for one download; downloadLinks makes a new
     * instance per call.
     */
    private static final class ParserContext {
        private final List<ItemInfo> imglinks = new ArrayList<>();
        public final String url;
        /**
         * Connection retries left. CONNECT decrements this on each failure and gives up once it
         * drops below zero, so up to four connections are tried (3, 2, 1, 0, then -1 stops).
         */
        public int attempts = 3;
        private ParserState state = ParserState.CONNECT;
        /**
         * Open response reader from a successful CONNECT until FIND_JSON_LINE finds its line; null
         * means not connected or already closed.
         */
        private BufferedReader reader = null;
        /**
         * The JSON array text captured by FIND_JSON_LINE and consumed by PARSE_JSON_STRING.
         */
        public String jsonLine;

        public ParserContext(final String url) {
            this.url = url;
        }

        /**
         * Runs steps until END, and END's own doWork is not invoked because the loop checks the
         * state first. Items added before a failure are still returned, and an empty list means
         * nothing was parsed.
         */
        public final List<ItemInfo> doParse() {
            while (state != ParserState.END) {
                Utils.log(state.name());
                state.doWork(this);
            }
            return imglinks;
        }
    }

    private enum ParserState {
        CONNECT {
            @Override
            public final void doWork(ParserContext mParserContext) {
                // Each attempt builds a fresh client carrying the imgur cookies and the
                // XMLHttpRequest header.
                HttpGet httpGet = new HttpGet(mParserContext.url);
                DefaultHttpClient client = new DefaultHttpClient();
                SitesManager.setCookies(SitesManager.Site.imgur, client);
                httpGet.addHeader("X-Requested-With", "XMLHttpRequest");
                try {
                    HttpResponse response = client.execute(httpGet);
                    InputStream inputStream = response.getEntity().getContent();
                    mParserContext.reader = new BufferedReader(new InputStreamReader(inputStream));
                } catch (IOException e) {
                    Utils.logEx("failed to connect to imgur", e);
                }
                // On failure the state stays CONNECT, so doParse loops straight back into another
                // attempt with no delay.
                if (mParserContext.reader == null) {
                    Utils.log("could not connect to imgur");
                    mParserContext.attempts--;
                    if (mParserContext.attempts < 0) {
                        mParserContext.state = CLOSE_STREAM;
                    }
                } else {
                    mParserContext.state = FIND_JSON_LINE;
                }
            }
        }, FIND_JSON_LINE {
            // Matches a whole line that starts with > and holds a JSON array closed by </script>;
            // group 1 is the array text.
            final Pattern PATTERN_JSON_LINE = Pattern.compile("^>(\\[.*\\])</script>");

            @Override
            public final void doWork(ParserContext mParserContext) {
                if (mParserContext.reader == null) {
                    throw new RuntimeException("Reader is somehow null");
                }
                try {
                    // Reads one line per call, and doParse calls again while the state is
                    // unchanged, so lines that do not match are skipped.
                    String line = mParserContext.reader.readLine();
                    if (line == null) {
                        Utils.log("could not find json line in imgur answer, reached end of stream" + mParserContext.url);
                        mParserContext.state = CLOSE_STREAM;
                    } else {
                        Matcher matcher = PATTERN_JSON_LINE.matcher(line);
                        if (matcher.matches()) {
                            mParserContext.state = PARSE_JSON_STRING;
                            mParserContext.jsonLine = matcher.group(1);
                            // The rest of the page is not needed, so the reader is closed as soon
                            // as the line is found.
                            StreamUtils.silentlyClose(mParserContext.reader);
                            mParserContext.reader = null;
                        }
                    }
                } catch (IOException e) {
                    Utils.log("failed read line while finding imgur json answer with links");
                    mParserContext.state = CLOSE_STREAM;
                }
            }
        }, PARSE_JSON_STRING {
            @Override
            public final void doWork(ParserContext mParserContext) {
                if (mParserContext.jsonLine == null) {
                    throw new RuntimeException("JsonLine is somehow null");
                }
                Utils.log(mParserContext.jsonLine);
                try {
                    parseJsonObjectImgur(new JSONArray(mParserContext.jsonLine), mParserContext.imglinks);
                    mParserContext.jsonLine = null;
                } catch (JSONException e) {
                    Utils.logEx("could not read json in imgur download links answer", e);
                }
                // Set outside the try so a JSON error still ends the run, keeping any items added
                // before the error.
                mParserContext.state = CLOSE_STREAM;
            }

            private static void parseJsonObjectImgur(final JSONArray jsonArr,
                                                     List<ItemInfo> imgLinks) {
                int size = jsonArr.length();
                for (int j = 0; j < size; j++) {
                    try {
                        JSONObject item = jsonArr.getJSONObject(j);
                        final String sizes = JsonUtils.getStringSilently(item, "width", "?") + "x" + JsonUtils.getStringSilently(item, "height", "?");
                        // The text null, in any letter case, counts as no album cover and falls
                        // back to hash, then to 0.
                        String sid = JsonUtils.getStringSilently(item, "album_cover", "null");
                        if ("null".equalsIgnoreCase(sid)) {
                            sid = JsonUtils.getStringSilently(item, "hash", "0");
                        }
                        final String url_small = "http://i.imgur.com/" + sid + "b.jpg";
                        final String url_big = "http://i.imgur.com/" + sid + ".jpg";
                        final String url_site = "http://imgur.com/gallery/" + sid;
                        String description = JsonUtils.getStringSilently(item, "description", "");
                        // Title and description are joined by a newline, and a description reading
                        // null becomes empty.
                        final String catalogName = JsonUtils.getStringSilently(item, "title", "") + '\n' + ("null".equals(description) ? "" : description);
                        final String url_original = url_big;
                        final String url_thumb_big = url_big;
                        final String filename_wall = SitesManager.getFileNameForSize(sizes, ItemInfo.ImageType.jpg, SITE_ID, sid);
                        final String filename_original = filename_wall;
                        // Score feeds both the votes and the favourites fields below.
                        final String score = JsonUtils.getStringSilently(item, "score", "0");
                        final String bandwidth = JsonUtils.getStringSilently(item, "bandwidth", "");
                        final String timestamp = JsonUtils.getStringSilently(item, "timestamp", "");
                        final String user = JsonUtils.getStringSilently(item, "account_url", "");
                        final boolean show_adds = true;
                        imgLinks.add(new ItemInfo.ItemInfoBuilder(160, 160)
                                .setSid(sid)
                                .setSizes(sizes)
                                .setUrlSmall(url_small)
                                .setUrlBig(url_big)
                                .setUrlSite(url_site)
                                .setCatalogName(catalogName)
                                .setUrlOriginal(url_original)
                                .setUrlThumbBig(url_thumb_big)
                                .setFilenameWall(filename_wall)
                                .setFilenameOriginal(filename_original)
                                .setVotes(score)
                                .setDownloads(bandwidth)
                                .setDate(timestamp)
                                .setUser(user)
                                .setFavs(score)
                                .setSiteId(SITE_ID)
                                .setIndex(0)
                                .setShowAdds(show_adds)
                                .setTagItems(null)
                                .setComments(null)
                                .setImageType(ItemInfo.ImageType.jpg));
                    } catch (JSONException e) {
                        Utils.logEx("could not read json object imgur", e);
                    }
                }
            }
        }, CLOSE_STREAM {
            @Override
            public final void doWork(ParserContext mParserContext) {
                // Every path other than a successful match in FIND_JSON_LINE still holds the
                // reader here, so this is where it is released after failures.
                StreamUtils.silentlyClose(mParserContext.reader);
                mParserContext.reader = null;
                mParserContext.jsonLine = null;
                mParserContext.state = END;
            }
        }, END {};

        /**
         * Every state except END overrides this, and doParse leaves its loop on END before calling
         * doWork.
         */
        public void doWork(final ParserContext mParserContext) {
            throw new RuntimeException("uups somehow I'm there");
        }
    }

    public LinksDownloaderImgur(final int page,
                                final int catalog,
                                final String query,
                                final int sort,
                                final boolean isNsfwEnabled) {
        super(page, catalog, query, sort, isNsfwEnabled);
        StringBuilder urlBuilder = new StringBuilder(100);
        String catalogString;
        isNsfw = false;
        // The last title entry is the NSFW category. It takes its base from NSFW_URLS instead of
        // IMGUR_SORT and never gets the category q parameter.
        if (mCategory == IMGUR_TITLES.length - 1) {
            isNsfw = true;
            urlBuilder.append(NSFW_URLS[sort]).append("new/all/page/");
            isOnlyGifs = sort < 2;
        } else {
            urlBuilder.append(IMGUR_SORT[sort]);
            isOnlyGifs = false;
        }
        catalogString = IMGUR_TITLES[mCategory];
        urlBuilder.append(page).append("/hit?scrolled&set=0");
        if (mIsSearch) {
            String searchQuery = query;
            if (searchQuery != null) {
                // A null, empty or blank query leaves the URL without a q parameter.
                searchQuery = searchQuery.trim();
                if (!searchQuery.isEmpty()) {
                    searchQuery = URLEncoder.encode(searchQuery);
                    urlBuilder.append("&q=").append(searchQuery);
                }
            }
        } else if (mIsCategory && !isNsfw) {
            urlBuilder.append("&q=").append(catalogString);
        }
        url = urlBuilder.toString();
        Utils.log(url);
    }

    @Override
    public final List<ItemInfo> downloadLinks() {
        Utils.log("isNsfw = " + isNsfw);
        return isNsfw ? getItemInfosImgur()
                : new ParserContext(url).doParse();
    }

    /**
     * Scrapes the NSFW listing HTML. After a line matching PATTERN_DIV, the next line matching
     * PATTERN_IMG yields one item and starts the search for the next post. Everything comes from
     * one request with no retry, and on an IO error the items collected so far are returned.
     */
    private List<ItemInfo> getItemInfosImgur() {
        final List<ItemInfo> imgLinks = new ArrayList<>();
        DefaultHttpClient client = new DefaultHttpClient();
        SitesManager.setCookies(SitesManager.Site.imgur, client);
        HttpGet httpGet = new HttpGet(url);
        httpGet.addHeader("X-Requested-With", "XMLHttpRequest");
        BufferedReader reader = null;
        HttpEntity entity = null;
        try {
            HttpResponse response = client.execute(httpGet);
            entity = response.getEntity();
            reader = new BufferedReader(new InputStreamReader(entity.getContent()));
            String line;
            boolean divFound = false;
            while ((line = reader.readLine()) != null) {
                if (!divFound) {
                    if (PATTERN_DIV.matcher(line).find()) {
                        divFound = true;
                    }
                } else {
                    Matcher m = PATTERN_IMG.matcher(line);
                    if (m.find()) {
                        divFound = false;
                        String image = "http:" + m.group(1);
                        String[] urlParts = DOTS.split(image);
                        String sid = urlParts[urlParts.length - 2].substring(0, urlParts[urlParts.length - 2].length() - 1);

                        ItemInfo ii = new ItemInfo(160, 160);

                        ii.site_id = SITE_ID;
                        // Sizes are unknown from the HTML, so the file name is built from an empty
                        // size string.
                        ii.sizes = "";
                        ii.url_small = image;
                        ii.tags = null;
                        ii.url_original = "http://i.imgur.com/" + sid + ".jpg";
                        ii.sid = sid;

                        if (isNsfw)
                            ii.url_site = NSFW_URLS[mIsort] + sid;
                        else
                            ii.url_site = "http://imgur.com/gallery/" + sid;
                        ii.url_big = ii.url_original;
                        ii.url_thumb_big = ii.url_original;
                        ii.filename_wall = SitesManager.getFileNameForSize(ii, ii.sizes);
                        ii.filename_original = ii.filename_wall;
                        ii.catalog_name = null;
                        ii.showAdds = true;
                        // Since catalog_name was just set to null, the type here follows
                        // isOnlyGifs alone.
                        if (isOnlyGifs || (ii.catalog_name != null && ii.catalog_name.contains("gif"))) {
                            ii.imageType = ItemInfo.ImageType.gif;
                        } else {
                            ii.imageType = ItemInfo.ImageType.jpg;
                        }
                        imgLinks.add(ii);
                    }
                }
            }
        } catch (IOException e) {
            Utils.logEx("request failed ", e);
        } finally {
            // Runs on every path, including when execute throws before reader and entity are
            // assigned.
            StreamUtils.silentlyClose(reader, entity);
        }
        return imgLinks;
    }
}
