/*
 * Fetches one page of wallpaper listings from wallhaven and turns it into items. The constructor
 * fixes the page number and the base address, choosing the random listing when isort is 3.
 * downloadLinks then adds query parameters for search, category or a plain listing and sends the
 * request with session cookies. A two-state loop scans the HTML and pairs each preview image with
 * the resolution line after it. Errors are logged and end the scan, returning whatever items were
 * built before the failure.
 */
package com.braneno.goodfonandroid.sites.wallbase;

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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public final class LinksDownloaderWallbase extends LinksDownloader {
    private static final int SITE_ID = SitesManager.Site.wallbase.ordinal();
    /**
     * Indexed by mCategory. A category request sends the title as the search term q, and every
     * item is labelled with this title whatever the request mode.
     */
    private static final String[] WALLBASE_TITLES = new String[] {
            "", "", "Computer", "Abstract", "Aviation", "Anime",
            "City", "woman", "Food", "Painting", "Animals", "Games",
            "Interior", "Space", "Cats", "Macro", "Cars",
            "Minimalism", "Men", "Music", "Mood", "New Year", "Weapons",
            "Landscapes", "Holidays", "Nature", "Miscellaneous",
            "Rendering", "Situations", "Dogs", "Sports", "Style",
            "Textures", "Fiction", "Movies", "Flowers", "erotic", };
    /**
     * Indexed by isort; entry 3 is not sent, because isort 3 uses the random address with no
     * parameters.
     */
    private static final String[] WALLBASE_SORT = new String[] {
            "date_added", "favorites", "views", "random", };

    /**
     * Matches a line such as "  1920 x 1080 ", capturing 1920 and 1080.
     */
    private static final Pattern PATTERN_RESO =
            Pattern.compile( " *?(\\d+) x (\\d+) *?" );
    private static final Pattern PATTERN_PREVIEW =
            Pattern.compile( " *?data-src=\"(.*?)\"" );
    /**
     * Together with PATTERN_DOT, this cuts the item id from a preview address: the text after
     * "th-" up to its first dot. A preview ending "th-abc.jpg" gives sid "abc".
     */
    private static final Pattern PATTERN_LINK_SPLIT = Pattern.compile( "th-" );
    private static final Pattern PATTERN_DOT = Pattern.compile( "\\." );
    private final String iPage;
    /**
     * Not final, because downloadLinks appends "q=&" to it for a plain listing.
     */
    private String url;

    public LinksDownloaderWallbase( int page, int catalog,
                                    String filter, int isort, boolean isNsfwEnabled ) {
        super( page, catalog, filter, isort, isNsfwEnabled );
        iPage = Integer.toString( page );

        url = "http://alpha.wallhaven.cc/search?";
        if ( isort == 3 ) {
            url = "http://alpha.wallhaven.cc/random";
        }
    }

    private String getCategoryString() {
        return WALLBASE_TITLES[( mCategory )];
    }

    @Override
    public final List<ItemInfo> downloadLinks() {
        BufferedReader in = null;
        List<ItemInfo> imglinks = new ArrayList<>();
        String previewUrl= null ;
        HttpResponse response = null;
        String requestUrl = "";
        DefaultHttpClient http_client = new DefaultHttpClient();
        if ( mIsort == 3 ) {
            requestUrl = url;
        } else {
            // Search wins over category. With neither, the empty q is written into url itself, so
            // the formatted parameters follow it.
            List<NameValuePair> params = new LinkedList<>();
            if ( mIsSearch )
                params.add( new BasicNameValuePair( "q", mFilter ) );
            else if ( mIsCategory )
                params.add( new BasicNameValuePair( "q", getCategoryString() ) );
            else
                url = url + "q=&";

            params.add( new BasicNameValuePair( "sorting", WALLBASE_SORT[( mIsort )] ) );
            params.add( new BasicNameValuePair( "categories", "111" ) );
            params.add( new BasicNameValuePair( "purity", "110" ) );
            params.add( new BasicNameValuePair( "order", "asc" ) );
            params.add( new BasicNameValuePair( "page", iPage ) );
            // URLEncodedUtils encodes each value and joins the pairs with &, so the space in "New
            // Year" is escaped.
            requestUrl = url + URLEncodedUtils.format( params, "utf-8" );
        }

        HttpGet request = new HttpGet( requestUrl );
        request.setHeader( "Host", "alpha.wallhaven.cc" );
        request.setHeader( "User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux i686; rv:16.0) Gecko/20100101 Firefox/16.0" );
        request.setHeader( "Accept", "text/html,application/xhtml+xml,application/xml;" );
        request.setHeader( "Accept-Encoding", "gzip, deflate" );
        request.setHeader( "Referer", "http://alpha.wallhaven.cc" );
        HttpEntity entity =null;
        String catalogStr =null;
        try {
            SitesManager.setCookies( SitesManager.Site.wallbase, http_client );
            response = http_client.execute( request );
            Header contentEncoding = response.getFirstHeader( "Content-Encoding" );
            String contentEncodingVal = ( contentEncoding == null ) ? "" :
                    contentEncoding.toString();
            entity = response.getEntity();
            if ( contentEncodingVal != null && contentEncodingVal.contains( "gzip" ) ) {
                in = new BufferedReader( new InputStreamReader(
                        new GZIPInputStream( entity.getContent() ) ) );
            } else {
                in = new BufferedReader(
                        new InputStreamReader( entity.getContent(), "US-ASCII" ) );
            }

            // Looked up once and shared by every item on the page.
            catalogStr = getCategoryString();
            String line = "";
            // a preview url line is followed by its resolution line
            while ( ( line = in.readLine() ) != null ) {
                // While no preview is pending, only data-src lines are checked. Once one is found,
                // only resolution lines are checked, so a second data-src before the resolution is
                // ignored.
                if( previewUrl ==null) {
                    Matcher mr = PATTERN_PREVIEW.matcher( line );
                    if ( mr.find() ) {
                        previewUrl = mr.group( 1 );
                    }
                }else {
                    Matcher mr = PATTERN_RESO.matcher( line );
                    if ( mr.find() ) {
                        String reso = mr.group( 1 ) + "x" + mr.group( 2 );
                        ItemInfo ii = new ItemInfo( 250, 188 );
                        ii.site_id = SITE_ID;
                        // A preview address without "th-" leaves no second part and throws; the
                        // catch then returns the items built so far.
                        String[] linkParts = PATTERN_LINK_SPLIT.split( previewUrl );
                        ii.sid = PATTERN_DOT.split( linkParts[1] )[0];
                        ii.imageType = ItemInfo.ImageType.jpg;
                        ii.sizes = reso;
                        ii.url_small = previewUrl;
                        // The full-size address is derived from sid with a .jpg suffix;
                        // ImageParserWallbase can later replace it with the one found on the
                        // wallpaper page.
                        ii.url_original="http://alpha.wallhaven.cc/wallpapers/full/wallhaven-" + ii.sid +".jpg";
                        ii.url_site = "http://alpha.wallhaven.cc/wallpaper/" + ii.sid;
                        ii.url_big = ii.url_original;
                        ii.url_thumb_big = ii.url_small;
                        ii.filename_wall = SitesManager.getFileNameForSize( ii, ii.sizes );
                        ii.filename_original = ii.filename_wall;
                        ii.catalog_name = catalogStr;
                        ii.showAdds = false;
                        imglinks.add( ii );
                        // Resetting sends the loop back to looking for the next preview.
                        previewUrl = null;
                    }
                }
            }

        } catch ( Exception e ) {
            Utils.logEx( "LinksDownloaderAsync There are no links from server: ", e );
        } finally {
            StreamUtils.silentlyClose( in, entity );
        }
        return imglinks;
    }
}
