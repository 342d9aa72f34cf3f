/*
 * Wraps the 500px REST endpoints. The listing, category and search calls share one parameter set
 * built by getParameters and one JSON-to-item mapper, parseJsonItems. getImageInfo fetches one
 * photo's detail and fills the given item in place. List calls need the constructor that takes
 * sort and NSFW settings, because it sets the sort string and the filter. ImageParserS00px uses
 * the no-argument form, which is enough for getImageInfo since that call reads neither. Network
 * and JSON errors propagate to the callers, which log them.
 */
package com.braneno.goodfonandroid.sites.s00px;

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

public final class S500Api extends Api {

	/**
	 * Sort keys sent as the sort parameter and indexed by isort, so isort must be 0 to 6; for
	 * example, 1 selects "rating".
	 */
	String[] sort = new String[] { "created_at", "rating", "times_viewed",
			"votes_count", "favorites_count", "comments_count", "taken_at" };

	String ssort;

	/**
	 * Requested page size, sent as rpp.
	 */
	private final int perPage = 50;
	private final String apiKey = "YOUR_500PX_CONSUMER_KEY";

	private boolean isNsfwEnabled;

	public S500Api() {

	}

	public S500Api( int isort, boolean isNsfwEnabled ) {
		this();
		ssort = sort[isort];
		this.isNsfwEnabled = isNsfwEnabled;
	}

	public final List<ItemInfo> category( int page, String categoryString )
			throws IOException, JSONException {
		List<Parameter> ps = getParameters( page );
		ps.add( new Parameter( "only", categoryString ) );
		String answerJson = getLineHttps( "api.500px.com/v1/photos/search", ps );
		JSONObject json = new JSONObject( answerJson );
		return parseJsonItems( json );
	}

	public final List<ItemInfo> loadRecent( int page ) throws IOException,
			JSONException {
		List<Parameter> ps = getParameters( page );
		ps.add( new Parameter( "feature", "upcoming" ) );
		ps.add( new Parameter( "include_store", "store_download" ) );
		ps.add( new Parameter( "include_states", "voted" ) );
		String answerJson = getLineHttps( "api.500px.com/v1/photos", ps );
		JSONObject json = new JSONObject( answerJson );
		return parseJsonItems( json );
	}

	/**
	 * Builds the shared query: key, page size, the page number only when it is positive (page 0
	 * leaves the server default), and sort.
	 */
	private List<Parameter> getParameters( int page ) {
		List<Parameter> ps = new ArrayList<Parameter>();
		ps.add( new Parameter( "consumer_key", apiKey ) );
		ps.add( new Parameter( "rpp", perPage ) );
		if ( page > 0 )
			ps.add( new Parameter( "page", page ) );
		ps.add( new Parameter( "sort", ssort ) );
		return ps;
	}

	private List<ItemInfo> parseJsonItems( JSONObject json )
			throws JSONException {
		List<ItemInfo> list = new ArrayList<ItemInfo>();
		// A response without "photos" gives an empty list rather than an error.
		if ( json.has( "photos" ) ) {
			JSONArray photos = json.getJSONArray( "photos" );
			for ( int i = 0, photosCount = photos.length(); i < photosCount; i++ ) {
				JSONObject photo = photos.getJSONObject( i );
				// NSFW photos are dropped unless this instance was created with isNsfwEnabled
				// true.
				if ( this.isNsfwEnabled || !photo.getBoolean( "nsfw" ) ) {
					ItemInfo ii = new ItemInfo( 280, 280 );

					// Width 1920 and height 1080 give sizes "1920x1080", which also drives the
					// file name chosen below.
					ii.sizes = photo.getString( "width" ) + "x"
							+ photo.getString( "height" );
					ii.sid = photo.getString( "id" );
					ii.catalog_name = photo.getString( "name" ) + " "
							+ photo.getString( "description" );
					ii.favs = photo.getString( "rating" );
					ii.date = photo.getString( "created_at" );
					ii.user = photo.getJSONObject( "user" )
							.getString( "username" );
					ii.url_small = photo.getString( "image_url" );
					ii.site_id = SitesManager.Site.S00px.ordinal();
					// Tags stay null here; getImageInfo fills them when the photo detail is
					// fetched.
					ii.tags = null;
					ii.url_site = "http://500px.com/photo/" + ii.sid;
					ii.filename_wall = SitesManager.getFileNameForSize( ii,
							ii.sizes );
					ii.filename_original = ii.filename_wall;
					ii.showAdds = true;
					ii.imageType = ItemInfo.ImageType.jpg;
					list.add( ii );
				}
			}
		}
		return list;
	}

	public final List<ItemInfo> search( int page, String request )
			throws JSONException, IOException {
		List<Parameter> ps = getParameters( page );
		ps.add( new Parameter( "term", request ) );
		String answerJson = getLineHttps( "api.500px.com/v1/photos/search", ps );
		JSONObject json = new JSONObject( answerJson );
		return parseJsonItems( json );
	}

	public final void getImageInfo( ItemInfo ii ) throws IOException,
			JSONException {
		List<Parameter> ps = new ArrayList<Parameter>();
		ps.add( new Parameter( "consumer_key", apiKey ) );
		ps.add( new Parameter( "image_size", 4 ) );
		ps.add( new Parameter( "comments", 1 ) );
		ps.add( new Parameter( "tags", 1 ) );
		String answerJson = getLineHttps( "api.500px.com/v1/photos/" + ii.sid,
				ps );
		JSONObject json = new JSONObject( answerJson );

		if ( json.has( "photo" ) ) {
			// swap the size-4 image url for the 2048px one
			JSONObject photo = json.getJSONObject( "photo" );
			JSONArray array = photo.getJSONArray( "images" );
			// Needs at least one entry in images; an empty array throws JSONException to the
			// caller.
			ii.url_original = array.getJSONObject( 0 ).getString( "url" );
			ii.url_original = ii.url_original.replace( "4.jpg", "2048.jpg" );
			ii.url_big = ii.url_original;
			ii.url_thumb_big = ii.url_original;
		}
		if ( json.has( "comments" ) ) {
			JSONArray comments = json.getJSONArray( "comments" );
			ii.comments = new Comments();
			for ( int i = 0, commentsCount = comments.length(); i < commentsCount; i++ ) {
				JSONObject comment = comments.getJSONObject( i );
				Comments.Comment comm = new Comments.Comment();
				comm.sid = comment.getString( "id" );
				comm.user = comment.getString( "user_id" );
				comm.date = comment.getString( "created_at" );
				comm.text = comment.getString( "body" );
				String parent_id = comment.getString( "parent_id" );
				// Top-level comments carry the text "null" as parent_id; any other value makes the
				// comment a reply attached to that parent.
				if ( "null".equals( parent_id ) )
					ii.comments.add( comm );
				else
					ii.comments.addToParent( parent_id, comm );
			}
		}
		if ( json.has( "tags" ) ) {
			JSONArray tags = json.getJSONArray( "tags" );
			// Each tag string serves as both fields of its TagItem.
			ii.tags = new ItemInfo.TagItem[tags.length()];
			for ( int i = 0, tagsSize = tags.length(); i < tagsSize; i++ ) {
				String tag = tags.getString( i );
				ii.tags[i] = new ItemInfo.TagItem( tag, tag );
			}
		}
	}
}
