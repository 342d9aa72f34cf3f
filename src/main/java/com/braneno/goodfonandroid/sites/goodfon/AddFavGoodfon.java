/*
 * Sends the add-to-favorites request for one wallpaper to the goodfon site as a background task.
 * addToFav posts the wallpaper id held in sid as a URL-encoded form field named id. The request
 * carries the goodfon cookies and AJAX-style headers that point back at that wallpaper's page. It
 * runs only when the user is logged in to goodfon, and the response body is never read, only
 * released.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.AddFavAsyncTask;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public final class AddFavGoodfon extends AddFavAsyncTask {
	private final String sid;

	public AddFavGoodfon(String sid) {
		this.sid = sid;
	}

	@Override
	public final void addToFav() {
		Thread.currentThread().setName("AddFavGoodFon");
		// When goodfon reports not logged in, the method returns without making any network call.
		if (!LinksHolder.getInstance().isNotLogined(SitesManager.Site.goodfon)) {
			HttpEntity entity = null;
			try {
				final DefaultHttpClient httpclient = new DefaultHttpClient();
				HttpPost request = new HttpPost("http://www.goodfon.ru/json/best/add/");
				SitesManager.setCookies(SitesManager.Site.goodfon, httpclient);
				request.addHeader("Origin", "http://www.goodfon.ru");
				request.addHeader("Referer", "http://www.goodfon.ru/wallpaper/" + sid + ".html");
				request.addHeader("Content-Type", "application/x-www-form-urlencoded");
				request.addHeader("X-Requested-With", "XMLHttpRequest");
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair("id", sid));
				request.setEntity(new UrlEncodedFormEntity(pairs));
				HttpResponse response = httpclient.execute(request);
				entity = response.getEntity();
			} catch (Exception e) {
				Utils.log(" could not request add to fav");
			} finally {
				// entity is still null if execute threw, and it is released whether or not the
				// request succeeded.
				StreamUtils.silentlyClose(entity);
			}
		}
	}

}
