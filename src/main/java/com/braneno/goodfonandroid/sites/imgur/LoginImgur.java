/*
 * Logs in to goodfon.ru by posting the login form, and keeps the session cookies in the shared
 * LinksHolder. getLoginToken makes the request and returns the cookies, or null when cookies are
 * already held or the login does not succeed. applyToken stores a cookie list only when none is
 * held yet. Both check the holder first, so an existing session is never replaced.
 */
package com.braneno.goodfonandroid.sites.imgur;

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

public final class LoginImgur extends LoginTask {

    public LoginImgur(String login, String pass, LoginTask.LoginTaskListener listener) {
        super(login, pass, listener);
    }

    @Override
    public final Boolean applyToken(final List<Cookie> cookies) {
        // Cookies already held count as success, even when the list passed in is null.
        if (!LinksHolder.getInstance().getGoodfonCookies().isEmpty()) return true;
        if (cookies == null) return false;
        LinksHolder.getInstance().setGoodfonCookies(cookies);
        return true;
    }

    @Override
    public final List<Cookie> getLoginToken(String login, String pass) {
        if (!LinksHolder.getInstance().getGoodfonCookies().isEmpty()) return null;
        Thread.currentThread().setName(this.getClass().getSimpleName());
        DefaultHttpClient httpClient = new DefaultHttpClient();
        // Redirects are turned off so a 302 response reaches the status check below instead of
        // being followed.
        httpClient.getParams().setParameter("http.protocol.handle-redirects", false);
        CookieStore cookies = httpClient.getCookieStore();
        HttpPost httppost = new HttpPost("https://www.goodfon.ru/user/enter.php");

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new BasicNameValuePair("login", login));
        nameValuePairs.add(new BasicNameValuePair("pas", pass));
        HttpEntity entity = null;
        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpContext ctx = new BasicHttpContext();
            ctx.setAttribute(ClientContext.COOKIE_STORE, cookies);
            HttpResponse response = httpClient.execute(httppost, ctx);
            entity = response.getEntity();
            // Only a 302 counts as success; any other status returns null, so nothing is stored.
            if (response.getStatusLine().getStatusCode() != 302) return null;
            return httpClient.getCookieStore().getCookies();
        } catch (UnsupportedEncodingException e) {
            Utils.logEx("logingoodfon form entity fails", e);
        } catch (ClientProtocolException e) {
            Utils.logEx("unable to login goodfon", e);
        } catch (IOException e) {
            Utils.logEx("unable to login goodfon", e);
        } finally {
            StreamUtils.silentlyClose(entity);
            // The client is shut down after the cookie list has been taken, on success and failure
            // alike.
            httpClient.getConnectionManager().shutdown();
        }
        return null;
    }

}
