/*
 * Logs into goodfon by posting the login form and keeping the cookies of a redirect reply in the
 * goodfon cookie list held by LinksHolder. getLoginToken returns null both when cookies are
 * already stored and when login fails. applyToken tells these cases apart by checking the stored
 * cookies first, so an existing session counts as success.
 */
package com.braneno.goodfonandroid.sites.badfon;

import com.braneno.goodfonandroid.sites.goodfon.LoginGoodFon;
import com.braneno.goodfonandroid.threads.LoginTask;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public final class LoginBadfon extends LoginTask {

	/**
	 * The thread name is taken from LoginGoodFon, not from this class.
	 */
	private static final String CLASS_NAME = LoginGoodFon.class
			.getSimpleName();

	public LoginBadfon(String userName, String password, LoginTaskListener listener) {
		super(userName, password, listener);
	}

	@Override
	public final Boolean applyToken(List<Cookie> cookies) {
		// Cookies already stored win, and any new list passed in is ignored.
		if (!LinksHolder.getInstance().getGoodfonCookies().isEmpty()) {
			return true;
		} else if (cookies == null) {
			return false;
		} else {
			LinksHolder.getInstance().setGoodfonCookies(cookies);
			return true;
		}
	}

	@Override
	public final List<Cookie> getLoginToken(String userName, String password) {
		if (!LinksHolder.getInstance().getGoodfonCookies().isEmpty()) {
			return null;
		}

		Thread.currentThread().setName(CLASS_NAME);

		DefaultHttpClient httpClient = new DefaultHttpClient();
		// With redirects turned off, the 302 that signals a good login reaches this code instead
		// of being followed to another page.
		httpClient.getParams().setParameter("http.protocol.handle-redirects",
				false);
		CookieStore cookieStore = httpClient.getCookieStore();
		HttpPost request = new HttpPost("https://www.goodfon.ru/user/enter.php");

		List<NameValuePair> nv = new ArrayList<NameValuePair>();
		nv.add(new BasicNameValuePair("login", userName));
		nv.add(new BasicNameValuePair("pas", password));
		HttpEntity entity = null;
		try {
			request.setEntity(new UrlEncodedFormEntity(nv));
			HttpContext localContext = new BasicHttpContext();
			localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

			HttpResponse result = httpClient.execute(request, localContext);
			entity = result.getEntity();
			StatusLine status = result.getStatusLine();
			// Only a 302 counts as success; any other status falls through to null, and so does
			// any exception, which is logged.
			if (status.getStatusCode() == 302) {
				return httpClient.getCookieStore().getCookies();
			}
		} catch (UnsupportedEncodingException e1) {
			Utils.logEx("logingoodfon form entity fails", e1);
		} catch (ClientProtocolException e) {
			Utils.logEx("unable to login goodfon", e);
		} catch (IOException e) {
			Utils.logEx("unable to login goodfon", e);
		} finally {
			// Runs before the return on the success path too, so the entity is released either
			// way.
			StreamUtils.silentlyClose(entity);
		}
		return null;
	}
}
