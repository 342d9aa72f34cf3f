/*
 * Logs in to goodfon by posting the credentials as a form and keeps the resulting session cookies
 * in LinksHolder. getLoginToken sends the request only when LinksHolder holds no goodfon cookies,
 * and it returns the client's cookies only on a 302 redirect answer. applyToken then reports
 * success if cookies were already held, or stores a non-null token. Together they mean an existing
 * session counts as logged in without a new request.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import com.braneno.goodfonandroid.threads.LoginTask;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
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

public class LoginGoodFon extends LoginTask {
	public LoginGoodFon(final String login, final String password, LoginTask.LoginTaskListener listener) {
		super(login, password, listener);
	}

	@Override
	public final List<Cookie> getLoginToken(final String login, final String password) {
		// Stays null when cookies are already held, when the status is not 302, or when the
		// request throws.
		List<Cookie> toReturn = null;
		if (LinksHolder.getInstance().getGoodfonCookies().isEmpty()) {
			Thread.currentThread ().setName (LoginGoodFon.class.getSimpleName ());

			DefaultHttpClient httpClient = new DefaultHttpClient();
			// Redirects are disabled so that the 302 answer itself, not the page it redirects to,
			// decides success.
			httpClient.getParams().setParameter("http.protocol.handle-redirects", false);
			CookieStore cookieStore = httpClient.getCookieStore ();

			HttpPost httpPost = new HttpPost("https://www.goodfon.ru/user/enter.php");
			List<NameValuePair> nameValuePairs = new ArrayList<>();

			nameValuePairs.add(new BasicNameValuePair("login", login));
			nameValuePairs.add(new BasicNameValuePair("pas", password));

			HttpEntity httpEntity = null;
			try {
				try {
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					HttpContext httpContext = new BasicHttpContext();
					// Binds the client's cookie store to the request so that Set-Cookie headers
					// from the response are stored in it.
					httpContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
					HttpResponse httpResponse = httpClient.execute(httpPost, httpContext);
					httpEntity = httpResponse.getEntity();
					final int statusCode = httpResponse.getStatusLine ().getStatusCode ();
					List<Cookie> list = httpClient.getCookieStore().getCookies();
					// Success is recognised only by a 302 status; any other code, including 200,
					// counts as a failed login.
					if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
						toReturn = list;
					} else {
						toReturn = null;
					}
				} catch (final UnsupportedEncodingException e) {
					Utils.logEx("logingoodfon form entity fails", e);
				} catch (final ClientProtocolException e) {
					Utils.logEx("unable to login goodfon", e);
				} catch (final IOException e) {
					Utils.logEx("unable to login goodfon", e);
				}
			} finally {
				// Runs on every path: it releases the response entity and shuts down the client's
				// connections.
				StreamUtils.silentlyClose(httpEntity);
				httpClient.getConnectionManager().shutdown();
			}
		}

		return toReturn;
	}

	@Override
	public final Boolean applyToken(final List<Cookie> token) {
		// Stays false only when no cookies are held and the token is null; a non-null token is
		// stored as the new goodfon cookies.
		Boolean toReturn = false;
		if (!LinksHolder.getInstance().getGoodfonCookies().isEmpty()) {
			toReturn = true;
		} else if (token != null) {
			LinksHolder.getInstance().setGoodfonCookies(token);

			toReturn = true;
		}

		return toReturn;
	}
}
