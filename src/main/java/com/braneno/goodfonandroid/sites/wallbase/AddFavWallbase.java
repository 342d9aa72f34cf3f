/*
 * Adds a wallpaper to the signed-in user's wallbase favorites by posting its id to the site's
 * add-to-favorites address with the stored session cookies. The request is skipped when
 * LinksHolder reports no login. Its outcome is neither checked nor reported, and errors are only
 * logged.
 */
package com.braneno.goodfonandroid.sites.wallbase;

import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.AddFavAsyncTask;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public final class AddFavWallbase extends AddFavAsyncTask {
	private final String url;
	private final String sid;

	public AddFavWallbase( String sid ) {
		super();
		// The sid goes into the address here and, as walls[]=sid, into the request body.
		url = "http://wallbase.cc/wallpaper/add2favorites/" + sid + "/0";
		this.sid = sid;
	}

	@Override
	public final void addToFav() {
		Thread.currentThread().setName( "AddFavWallbase" );
		if ( !LinksHolder.getInstance().isNotLogined( SitesManager.Site.wallbase ) ) {
			DefaultHttpClient httpClient = null;
			HttpPost httpPost = null;
			HttpResponse response = null;
			HttpEntity entity = null;
			try {
				httpClient = new DefaultHttpClient();
				httpPost = new HttpPost( url );
				// Cookies must be attached before execute so the post runs under the logged-in
				// session.
				SitesManager.setCookies( SitesManager.Site.wallbase, httpClient );
				StringEntity se = new StringEntity( "walls[]=" + sid );
				httpPost.setEntity( se );
				httpPost.addHeader( "X-Requested-With", "XMLHttpRequest" );
				httpPost.setHeader( "Host", "wallbase.cc" );
				httpPost.setHeader( "User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux i686; rv:16.0) Gecko/20100101 Firefox/16.0" );
				httpPost.setHeader( "Accept", "text/html,application/xhtml+xml,application/xml;" );
				httpPost.setHeader( "Accept-Encoding", "gzip, deflate" );
				httpPost.setHeader( "Referer", "http://wallbase.cc/home" );

				response = httpClient.execute( httpPost );
				entity = response.getEntity();
			} catch ( Exception e ) {
				Utils.log( " could not request add to fav");
			} finally {
				// Closing the entity in finally releases the response even when the request fails
				// midway.
				StreamUtils.silentlyClose( entity );
			}
		}
	}
}
