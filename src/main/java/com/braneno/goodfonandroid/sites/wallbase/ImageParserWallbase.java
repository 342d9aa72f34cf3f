/*
 * Completes a wallpaper item by downloading its page from ii.url_site and scanning it line by line
 * for the full-size image address. The first matching line sets url_original and url_big and ends
 * the scan. If nothing matches or the request fails, the item comes back with only what it already
 * held. Session cookies from SitesManager are sent with the request.
 */
package com.braneno.goodfonandroid.sites.wallbase;

import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class ImageParserWallbase extends ImageParser {
    public ImageParserWallbase( ItemInfo ii ) {
        super( ii );
    }

    private static final Pattern div =
            Pattern.compile( "<div class=\"content clr\">" );
    /**
     * Group 1 is everything after the fixed prefix up to the closing quote, so
     * src="…/wallhaven-123.jpg" yields "123.jpg" and the prefix is rebuilt in front of it.
     */
    private static final Pattern URL_ORIGINAL =
            Pattern.compile( ".*?src=\"http://alpha.wallhaven.cc/wallpapers/full/wallhaven-(.*?)\"" );

    @Override
    public final ItemInfo parse() {
        BufferedReader in = null;
        DefaultHttpClient http_client = new DefaultHttpClient();
        HttpGet request = new HttpGet( ii.url_site );
        request.setHeader( "Host", "alpha.wallhaven.cc" );
        request.setHeader( "User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux i686; rv:16.0) Gecko/20100101 Firefox/16.0" );
        request.setHeader( "Accept", "text/html,application/xhtml+xml,application/xml;" );
        request.setHeader( "Accept-Encoding", "gzip, deflate" );
        request.setHeader( "Referer", "http://alpha.wallhaven.cc" );

        HttpEntity entity=null;
        try {
            SitesManager.setCookies( SitesManager.Site.wallbase, http_client );
            HttpResponse response = http_client.execute( request );

            Header contentEncoding = response.getFirstHeader( "Content-Encoding" );
            // Header.toString includes the header name, as in "Content-Encoding: gzip", which
            // still passes the contains check below.
            String contentEncodingVal = ( contentEncoding == null ) ? "" :
                    contentEncoding.toString();
            entity = response.getEntity();
            // Compressed bodies are unwrapped with GZIPInputStream; otherwise the page is read as
            // US-ASCII.
            if ( contentEncodingVal != null && contentEncodingVal.contains( "gzip" ) ) {
                in = new BufferedReader( new InputStreamReader(
                        new GZIPInputStream( entity.getContent() ) ) );
            } else {
                in = new BufferedReader(
                        new InputStreamReader( entity.getContent(), "US-ASCII" ) );
            }
            String line = "";
            while ( ( line = in.readLine() ) != null ) {
                Utils.log( line );
                //get full image
                Matcher matcher = URL_ORIGINAL.matcher( line );
                if ( matcher.find() ) {
                       ii.url_big = ii.url_original = "http://alpha.wallhaven.cc/wallpapers/full/wallhaven-" + matcher.group( 1 );
                       Utils.log("found url original " + ii.url_original);
                       // Only the first match counts; the rest of the page is not read.
                       break;
                }
            }
        } catch ( Exception e ) {
            Utils.logEx( "LinksDownloaderAsync There are no links from server: ", e );
        } finally {
            // Reader and entity are closed whether a match was found, none was, or an exception
            // occurred.
            StreamUtils.silentlyClose( in, entity );
        }
        return ii;
    }
}
