/*
 * Fetches one page of browse results, from a search or a category, and turns each returned HTML
 * snippet into an ItemInfo. The constructor fixes the page offset. downloadLinks builds a JSON
 * call string from the query text, the NSFW flag and the sort index, sends it as a GET query with
 * the site cookies, then walks the resources array of the JSON reply. Each snippet is scanned with
 * regexes, and only entries where all five wanted values are found become items. Errors are
 * logged, and whatever was collected before them is returned.
 */
package com.braneno.goodfonandroid.sites.deviantart;

import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public final class LinksDownloaderDeviantArt extends LinksDownloader {

    /**
     * Indexed directly by mCategory. The first two slots are empty, so categories 0 and 1 send
     * empty query text; an index past the last title throws.
     */
    private static final String[] DEVIANTART_TITLES = new String[]{"", "", "Computer", "Abstract", "Aviation", "Anime", "City",
            "woman", "Food", "Painting", "Animals", "Games", "Interior", "Space", "Cats", "Macro", "Cars", "Minimalism", "Men",
            "Music", "Mood", "New Year", "Weapons", "Landscapes", "Holidays", "Nature", "Miscellaneous", "Rendering", "Situations",
            "Dogs", "Sports", "Style", "Textures", "Fiction", "Movies", "Flowers", "erotic"};

    /**
     * Ordinal of the site enum value, stamped on every item as site_id.
     */
    private static final int siteId = SitesManager.Site.deviantart.ordinal();
    /**
     * Indexed by mIsort and sent as the order field; an index outside 0..3 throws.
     */
    private static final String[] DEVIANTART_SORT = new String[]{"5", "11", "9", "15"};

    private static final Pattern fullImageUrlDeviantArt = Pattern.compile("data-super-full-img=\"(.*?)\"");
    private static final Pattern fullHeightDeviantArt = Pattern.compile("data-super-full-height=\"(.*?)\"");
    private static final Pattern fullWidthDeviantArt = Pattern.compile("data-super-full-width=\"(.*?)\"");
    /**
     * Captures width, height and src of an img tag whose attributes appear in that order.
     */
    private static final Pattern thumbDeviantArt = Pattern.compile("<img\\s+width=\"(\\d+)\".*?height=\"(\\d+)\".*?src=\"(.*?)\".*?");
    private static final Pattern siteUrlDeviantArt = Pattern.compile("<a href=\"(.*?)\"");
    private static final Pattern DOT = Pattern.compile("\\.");

    private final String offset;

    public LinksDownloaderDeviantArt(int currentPage, int category, String searchString, int isort,
                                     boolean nsfwEnabled) {
        super(currentPage, category, searchString, isort, nsfwEnabled);
        // Pages hold 24 items: page 3 gives offset 48, and page 1 or anything lower gives 0.
        offset = currentPage > 1 ? Integer.toString((currentPage - 1) * 24) : "0";
    }

    /**
     * Also used as catalog_name on every item, search results included.
     */
    private String getCategoryString() {
        return DEVIANTART_TITLES[mCategory];
    }

    @Override
    public final List<ItemInfo> downloadLinks() {
        ItemInfo itemInfo;

        List<ItemInfo> imgLinks = new ArrayList<ItemInfo>();

        HttpClient client = new DefaultHttpClient();

        /** * prepare url options */
        String query = "";
        if (mIsSearch) {
            query = mFilter;
        } else if (mIsCategory) {
            query = getCategoryString();
        }
        // the query goes into a JSON string
        query = query.replace("\\", "\\\\").replace("\"", "\\\"");
        // mature_filter is "0" when NSFW is enabled and "1" otherwise.
        String mature = mIsNsfwEnabled ? "0" : "1";
        String order = DEVIANTART_SORT[mIsort];

        // Argument list of a single DiFi call; length is fixed at 24 to match the offset step.
        String payload = "\"PortalCore\",\"get_result_thumbs\",[\"browse\",{\"freeform_user_input\":\"" + query + "\",\"offset\":"
                + "\"" + offset + "\"," + "\"length\":" + "\"" + Integer.toString(24) + "\","
                + "\"mature_filter\":\"" + mature + "\"" + ","
                + "\"view_mode\":\"thumb\",\"thumb_mode\":\"wall\",\"is_mobile\":\"0\",\"is_frontpage\":\"0\"," + "\"order\":\""
                + order + "\"" + "}]";
        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("c[]", payload));
        params.add(new BasicNameValuePair("t", "json"));
        // URL-encodes the call so the JSON survives as a query parameter.
        String paramString = URLEncodedUtils.format(params, "UTF-8");

        String requestUrl = "https://browse.deviantart.com/global/difi/?" + paramString;

        HttpGet request = new HttpGet(requestUrl);
        BufferedReader in = null;
        HttpEntity entity = null;
        try {
            SitesManager.setCookies(SitesManager.Site.deviantart, client);
            HttpResponse response = client.execute(request);
            entity = response.getEntity();
            Header[] encoding = response.getHeaders("Content-Type");
            if (encoding != null) {
                // Only the first Content-Type header decides whether the stream is wrapped in GZIP
                // decoding; an empty header array throws here and leaves the list empty.
                if (encoding[0].toString().contains("gzip")) {
                    in = new BufferedReader(new InputStreamReader(new GZIPInputStream(entity.getContent())));
                } else {
                    in = new BufferedReader(new InputStreamReader(entity.getContent()));
                }

                // Only one line is read, so the whole JSON reply must arrive on a single line.
                String respStr = in.readLine();

                JSONObject json = new JSONObject(respStr);
                // Walks to the resources array of the first call's content; any missing key throws
                // JSONException.
                JSONArray htmls = json.getJSONObject("DiFi").getJSONObject("response").getJSONArray("calls").getJSONObject(0)
                        .getJSONObject("response").getJSONObject("content").getJSONArray("resources");
                int count = htmls.length();
                for (int i = 0; i < count; ++i) {
                    // Each resource is an array with the numeric id at index 1 and the thumbnail
                    // HTML at index 2.
                    JSONArray elms = (JSONArray) htmls.get(i);
                    String html = (String) elms.get(2);
                    // A non-Integer id throws ClassCastException and ends the loop; items added
                    // before it are still returned.
                    String sid = Integer.toString((Integer) elms.get(1));

                    String fullHeight = null;
                    Matcher mfullHeight = fullHeightDeviantArt.matcher(html);
                    // Each of these loops keeps the last match in the snippet, or null when
                    // nothing matches.
                    while (mfullHeight.find()) {
                        fullHeight = mfullHeight.group(1);
                    }

                    String fullWidth = null;
                    Matcher mfullWidth = fullWidthDeviantArt.matcher(html);
                    while (mfullWidth.find()) {
                        fullWidth = mfullWidth.group(1);
                    }

                    String siteUrl = null;
                    Matcher msiteUrl = siteUrlDeviantArt.matcher(html);
                    while (msiteUrl.find()) {
                        siteUrl = msiteUrl.group(1);
                    }

                    String fullImageUrl = null;
                    Matcher mfullImageUrl = fullImageUrlDeviantArt.matcher(html);
                    while (mfullImageUrl.find()) {
                        fullImageUrl = mfullImageUrl.group(1);
                    }

                    String thumbUrl = null;
                    int smallWidth = 300;
                    int smallHeight = 176;
                    Matcher mthumb = thumbDeviantArt.matcher(html);
                    // With several img tags, width, height and src all come from the last one.
                    while (mthumb.find()) {
                        smallWidth = Integer.valueOf(mthumb.group(1));
                        smallHeight = Integer.valueOf(mthumb.group(2));
                        thumbUrl = mthumb.group(3);
                    }
                    // An entry missing any of the five values is skipped without logging.
                    if (fullImageUrl != null && fullHeight != null && fullWidth != null && thumbUrl != null && siteUrl != null) {
                        // The extension is whatever follows the last dot, so ".../a.b.jpg" gives
                        // ".jpg".
                        String[] dots = DOT.split(fullImageUrl);
                        String imageExt = "." + dots[dots.length - 1];

                        itemInfo = new ItemInfo(smallWidth, smallHeight);

                        try {
                            // If the type rejects the extension string, IllegalArgumentException
                            // leaves imageType unchanged.
                            itemInfo.imageType = ItemInfo.ImageType.valueOf(imageExt);
                        } catch (IllegalArgumentException e) {
                            // unknown extension: keep the default image type
                        }

                        itemInfo.site_id = siteId;
                        itemInfo.url_big = fullImageUrl;
                        itemInfo.url_small = thumbUrl;
                        // Width "1920" and height "1080" give "1920x1080".
                        itemInfo.sizes = fullWidth + 'x' + fullHeight;
                        itemInfo.sid = sid;
                        itemInfo.url_site = siteUrl;
                        itemInfo.url_original = fullImageUrl;
                        itemInfo.url_thumb_big = thumbUrl;
                        // Both file names come from the same size string.
                        itemInfo.filename_wall = SitesManager.getFileNameForSize(itemInfo, itemInfo.sizes);
                        itemInfo.filename_original = SitesManager.getFileNameForSize(itemInfo, itemInfo.sizes);
                        itemInfo.catalog_name = getCategoryString();
                        imgLinks.add(itemInfo);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure stops parsing; the list keeps the items added before it.
            Utils.logEx("Could not get urls from deviant art", e);
        } finally {
            // Closes the reader and the entity whether or not parsing succeeded.
            StreamUtils.silentlyClose(in, entity);
        }
        return imgLinks;
    }

}
