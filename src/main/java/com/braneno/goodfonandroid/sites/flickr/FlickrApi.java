/*
 * Wraps the Flickr REST endpoint for photo listings and per-photo details. Each public call builds
 * a parameter list, sends it through get, which appends the JSON format flags, and parses the
 * reply with org.json. loadRecent and search return lists of ItemInfo built by parseJsonItems.
 * getTags, getSizes and getComments fill more fields of an existing item in place, keyed by its
 * sid. The sort and safeSearch fields set at construction affect only search.
 */
package com.braneno.goodfonandroid.sites.flickr;

import com.braneno.goodfonandroid.sites.Api;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.Comments;
import com.braneno.goodfonandroid.utils.ItemInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FlickrApi extends Api {

    /**
     * Passed as a Parameter value, like the string literals the other requests use.
     */
    private static final Object METHOD_GET_COMMENTS = "flickr.photos.comments.getList";

    /**
     * Sort codes accepted by the two-argument constructor. search maps each to a Flickr sort name
     * except DATE_POSTED_DESC, whose value 0 makes search send no sort at all.
     */
    public static int DATE_POSTED_DESC = 0;
    public static int DATE_POSTED_ASC = 7;
    public static int DATE_TAKEN_DESC = 3;
    public static int DATE_TAKEN_ASC = 6;
    public static int INTERESTINGNESS_DESC = 1;
    public static int INTERESTINGNESS_ASC = 5;
    public static int RELEVANCE = 2;

    private final String apiKey = "YOUR_FLICKR_API_KEY";
    /**
     * Zero when built with the no-argument constructor, which leaves search unsorted.
     */
    private int sort;
    /**
     * True when NSFW content is disabled; false by default.
     */
    private boolean safeSearch;

    public FlickrApi() {}

    public FlickrApi(int sort, boolean isNsfwEnabled) {
        this();
        this.sort = sort;
        this.safeSearch = !isNsfwEnabled;
    }

    /**
     * Appends the two format parameters to the caller's list, so they come last, then sends the
     * request. nojsoncallback=1 with format=json makes Flickr reply with bare JSON rather than a
     * function-wrapped body, which is what new JSONObject expects. The passed list is modified, so
     * it should not be reused for another call.
     */
    private static String get(String httpsurl, List<Parameter> parameters)
            throws IOException {
        parameters.add(new Parameter("nojsoncallback", "1"));
        parameters.add(new Parameter("format", "json"));
        return Api.getLineHttps(httpsurl, parameters);
    }

    /**
     * Parse photos list
     * @param jobj json object
     * @return array of photos
     * @throws JSONException
     */
    private static List<ItemInfo> parseJsonItems(final JSONObject jobj)
            throws JSONException {
        // A reply without "photos", or without its "photo" array, yields an empty list. A photo
        // lacking any of the six keys read below throws JSONException and discards the whole page.
        final List<ItemInfo> ret = new ArrayList<ItemInfo>();
        if (jobj.has("photos")) {
            final JSONObject photosObj = jobj.getJSONObject("photos");
            if (photosObj.has("photo")) {
                final JSONArray photos = photosObj.getJSONArray("photo");
                final int photosLen = photos.length();
                for (int i = 0; i < photosLen; i++) {
                    final JSONObject p = photos.getJSONObject(i);
                    final String farm = p.getString("farm");
                    final String sid = p.getString("id");
                    final String title = p.getString("title");
                    final String secret = p.getString("secret");
                    final String server = p.getString("server");
                    final String owner = p.getString("owner");

                    final ItemInfo ii = new ItemInfo(240, 240);
                    ii.sid = sid;
                    ii.imageType = ItemInfo.ImageType.jpg;
                    // Marks the item as coming from Flickr so later handling can be routed by
                    // site.
                    ii.site_id = SitesManager.Site.flickr.ordinal();
                    // A listing carries no size information; getSizes fills it in later.
                    ii.sizes = null;

                    final String surl = "http://farm" + farm
                            + ".staticflickr.com/" + server + "/" + sid + "_"
                            + secret + "_";
                    ii.url_small = surl + "m.jpg";
                    ii.url_site = "http://www.flickr.com/photos/" + owner + "/"
                            + sid;
                    ii.url_original = surl + "o.jpg";
                    // Listings give no separate big or thumbnail URLs, so the small and original
                    // ones are reused.
                    ii.url_thumb_big = ii.url_small;
                    ii.url_big = ii.url_original;
                    // Computed while sizes is still null.
                    ii.filename_wall = SitesManager.getFileNameForSize(ii,
                            ii.sizes);
                    ii.filename_original = ii.filename_wall;
                    ii.catalog_name = title;
                    ii.favs = null;
                    ii.user = null;
                    ii.votes = null;
                    ii.showAdds = true;
                    ret.add(ii);
                }
            }
        }
        return ret;
    }

    /**
     * Get tags for image
     * @param ii current ItemInfo
     * @throws IOException
     * @throws JSONException
     */
    public void getTags(final ItemInfo ii) throws IOException, JSONException {
        String answer;
        List<Parameter> parameters = new ArrayList<Parameter>();
        parameters.add(new Parameter("method", "flickr.photos.getInfo"));
        parameters.add(new Parameter("api_key", apiKey));
        parameters.add(new Parameter("photo_id", ii.sid));
        // The host is passed without a scheme; Api.getLineHttps makes the HTTPS call.
        answer = get("www.flickr.com/services/rest", parameters);
        JSONObject fobj = new JSONObject(answer);
        if (fobj.has("photo")) {
            final JSONObject obj = fobj.getJSONObject("photo");
            // Both title and description must be present. The name becomes the title, a space,
            // then the description, so "Sunset" and "Over the bay" give "Sunset Over the bay".
            if (obj.has("description") && obj.has("title")) {
                ii.catalog_name = obj.getJSONObject("title").getString(
                        "_content")
                        + " "
                        + obj.getJSONObject("description").getString("_content");
            }
            if (obj.has("dates")) {
                ii.date = obj.getJSONObject("dates").getString("taken");
            }
            if (obj.has("owner")) {
                ii.user = obj.getJSONObject("owner").getString("username");
            }
            // A "tags" object without a "tag" array throws JSONException, and the fields set above
            // stay as they are.
            if (obj.has("tags")) {
                final JSONArray tagsArr = obj.getJSONObject("tags")
                        .getJSONArray("tag");
                final int tagsCount = tagsArr.length();
                final List<ItemInfo.TagItem> listTags = new ArrayList<ItemInfo.TagItem>();
                for (int i1 = 0; i1 < tagsCount; i1++) {
                    JSONObject tagObj = tagsArr.getJSONObject(i1);
                    // Machine tags (flag 1) are skipped, and the raw text serves as both parts of
                    // each TagItem.
                    if (tagObj.getInt("machine_tag") != 1) {
                        String stag = tagObj.getString("raw");
                        listTags.add(new ItemInfo.TagItem(stag, stag));
                    }
                }
                ii.tags = listTags.toArray(new ItemInfo.TagItem[] {});
            }
        }
    }

    /**
     * Get Comments
     * @param imageItem item information
     * @throws IOException
     * @throws JSONException
     */
    public void getComments(ItemInfo imageItem) throws IOException,
            JSONException {
        String answer;
        List<Parameter> parameters = new ArrayList<Parameter>();
        parameters.add(new Parameter("method", METHOD_GET_COMMENTS));
        parameters.add(new Parameter("api_key", apiKey));
        parameters.add(new Parameter("photo_id", imageItem.sid));
        answer = get("www.flickr.com/services/rest", parameters);
        JSONObject obj = new JSONObject(answer);
        // comments is left untouched when the reply has no comment array.
        if (obj.has("comments")) {
            final JSONObject commentsObj = obj.getJSONObject("comments");
            if (commentsObj.has("comment")) {
                final JSONArray arr = commentsObj.getJSONArray("comment");
                final int count = arr.length();
                Comments comments = new Comments();
                for (int i = 0; i < count; i++) {
                    JSONObject commentObject = arr.getJSONObject(i);
                    Comments.Comment comment = new Comments.Comment();
                    comment.user = commentObject.getString("authorname");
                    comment.text = commentObject.getString("_content");
                    comments.add(comment);
                }
                imageItem.comments = comments;
            }
        }
    }

    /**
     * Get original image Sizes
     * @param imageItem item information
     */
    public void getSizes(ItemInfo imageItem) throws IOException, JSONException {
        String answer;
        List<Parameter> parameters = new ArrayList<Parameter>();
        parameters.add(new Parameter("method", "flickr.photos.getSizes"));
        parameters.add(new Parameter("api_key", apiKey));
        parameters.add(new Parameter("photo_id", imageItem.sid));
        answer = get("www.flickr.com/services/rest", parameters);
        JSONObject obj = new JSONObject(answer);
        if (obj.has("sizes")) {
            final JSONArray sizesArr = obj.getJSONObject("sizes").getJSONArray(
                    "size");
            // An empty size array gives index -1, so getJSONObject throws and sizes and
            // url_original stay unchanged.
            final int sizesCount = sizesArr.length();
            // the last listed size is taken as the original
            final JSONObject sizeObj = sizesArr.getJSONObject(sizesCount - 1);
            final String width = sizeObj.getString("width");
            final String height = sizeObj.getString("height");
            // Stored as width, "x", height, for example "1600x1200". url_original is replaced by
            // the listed source.
            imageItem.sizes = width + "x" + height;
            imageItem.url_original = sizeObj.getString("source");
        }
    }

    /**
     * Load recently posted photos
     */
    public List<ItemInfo> loadRecent(int nextPage) throws IOException, JSONException {
        String answer;
        List<Parameter> parameters = new ArrayList<Parameter>();
        parameters.add(new Parameter("method", "flickr.photos.getRecent"));
        parameters.add(new Parameter("api_key", apiKey));
        // Pages hold 50 items. A page of 0 or less sends no page parameter, so the server returns
        // its first page.
        parameters.add(new Parameter("per_page", Integer.valueOf(50)));
        if (nextPage > 0) {
            parameters.add(new Parameter("page", Integer.valueOf(nextPage)));
        }
        answer = get("www.flickr.com/services/rest", parameters);
        final JSONObject jobj = new JSONObject(answer);
        return parseJsonItems(jobj);
    }

    /**
     * Search photos matching searchTag
     * @param searchTag search tag
     * @param nextPage page to load
     * @throws JSONException 
     * @throws IOException 
     */
    public List<ItemInfo> search(int nextPage, String searchTag) throws JSONException, IOException {
        String answer;
        List<Parameter> parameters = new ArrayList<Parameter>();
        parameters.add(new Parameter("method", "flickr.photos.search"));
        List<Parameter> dynamicParam = new ArrayList<Parameter>();
        // A null searchTag omits text, so only the other filters apply.
        if (searchTag != null) {
            dynamicParam.add(new Parameter("text", searchTag));
        }
        // safe_search=1 asks Flickr for restricted results.
        if (safeSearch) {
            dynamicParam.add(new Parameter("safe_search", Integer.valueOf(1)));
        }
        // An unknown sort code leaves ssort null, so no sort parameter is sent.
        if (sort != 0) {
            String ssort = null;
            if (sort == DATE_POSTED_ASC) {
                ssort = "date-posted-asc";
            }
            if (sort == DATE_TAKEN_DESC) {
                ssort = "date-taken-desc";
            }
            if (sort == DATE_TAKEN_ASC) {
                ssort = "date-taken-asc";
            }
            if (sort == INTERESTINGNESS_DESC) {
                ssort = "interestingness-desc";
            }
            if (sort == INTERESTINGNESS_ASC) {
                ssort = "interestingness-asc";
            }
            if (sort == RELEVANCE) {
                ssort = "relevance";
            }
            if (ssort != null) {
                dynamicParam.add(new Parameter("sort", ssort));
            }
        }
        // Resulting parameter order: method, the filters, api key, page size, page, then the
        // format flags that get adds.
        parameters.addAll(dynamicParam);
        parameters.add(new Parameter("api_key", apiKey));
        parameters.add(new Parameter("per_page", "50"));
        if (nextPage > 0) {
            parameters.add(new Parameter("page", "" + nextPage));
        }
        answer = get("www.flickr.com/services/rest", parameters);
        JSONObject jobj = new JSONObject(answer);
        return parseJsonItems(jobj);
    }

}
