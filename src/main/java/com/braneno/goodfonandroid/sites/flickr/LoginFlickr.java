/*
 * Performs a form login and hands back the session cookies. getLoginToken posts the login and
 * password as a URL-encoded form with redirects disabled, treats a 302 reply as success and
 * returns the client's cookies. applyToken then stores those cookies in the LinksHolder singleton.
 * getLoginToken returns null on any failure, and applyToken reports that as false.
 */
package com.braneno.goodfonandroid.sites.flickr;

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
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class LoginFlickr extends LoginTask {

    private static final String CLASS_NAME = LoginFlickr.class.getSimpleName();

    public LoginFlickr(String login, String password, LoginTaskListener listener) {
        super(login, password, listener);
    }

    @Override
    public final List<Cookie> getLoginToken(final String login, final String password) {
        // Names the running thread after this class, which labels it in thread dumps and logs.
        Thread.currentThread().setName(CLASS_NAME);
        final DefaultHttpClient client = new DefaultHttpClient();

        List<Cookie> cookies = null;
        // Redirects must not be followed, or the 302 that signals success would be replaced by the
        // status of the page it points to.
        client.getParams().setParameter("http.protocol.handle-redirects", false);

        CookieStore cookieStore = client.getCookieStore();
        HttpPost goodfonLoginPost = new HttpPost("https://www.goodfon.ru/user/enter.php");
        List<NameValuePair> formparams = new ArrayList<NameValuePair>();
        formparams.add(new BasicNameValuePair("login", login));
        formparams.add(new BasicNameValuePair("pas", password));
        HttpEntity entity = null;
        try {
            UrlEncodedFormEntity entityFormEncoded = new UrlEncodedFormEntity(formparams);
            goodfonLoginPost.setEntity(entityFormEncoded);
            HttpContext localcontext = new BasicHttpContext();
            // Binds the client's own store to the request context, so cookies set by the reply
            // land where they are read back below.
            localcontext.setAttribute("http.cookie-store", cookieStore);
            HttpResponse response = client.execute(goodfonLoginPost, localcontext);
            entity = response.getEntity();
            // a successful login answers with a redirect
            if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
                // Any other status, such as 200 for a re-shown form, leaves cookies null.
                cookies = client.getCookieStore().getCookies();
            }
        } catch (UnsupportedEncodingException e) {
            Utils.logEx("logingoodfon form entity fails", e);
        } catch (ClientProtocolException e) {
            Utils.logEx("unable to login goodfon", e);
        } catch (IOException e) {
            Utils.logEx("unable to login goodfon", e);
        } finally {
            // The entity is released and the connection manager shut down on every path, so this
            // client cannot be reused after the call.
            StreamUtils.silentlyClose(entity);
            client.getConnectionManager().shutdown();
        }
        return cookies;
    }

    @Override
    public final Boolean applyToken(List<Cookie> cookies) {
        // null is the failure signal from getLoginToken; an empty list still counts as success.
        if (cookies == null) {
            return false;
        } else {
            LinksHolder.getInstance().setGoodfonCookies(cookies);
            return true;
        }
    }

}
