/*
 * Logs in by posting the login form with redirects disabled, treats a 302 reply as success, and
 * returns the cookies the client collected. getLoginToken performs the exchange and returns null
 * on any failure. applyToken stores a non-null cookie list in LinksHolder, which is where the
 * favourite request reads its cookies.
 */
package com.braneno.goodfonandroid.sites.deviantart;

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
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public final class LoginDeviantArt extends LoginTask {

    public LoginDeviantArt(String username, String password, LoginTaskListener loginTaskListener) {
        super(username, password, loginTaskListener);
    }

    @Override
    public final Boolean applyToken(List<Cookie> token) {
        // A null token means login failed; it reports false and leaves the stored cookies
        // untouched.
        if (token == null) {
            return false;
        }
        LinksHolder.getInstance().setDeviantArtCookies(token);

        return true;
    }

    /**
     * Logins to deviantart and returns cookies authorizing this session
     * 
     * @param username
     *            username to DA
     * @param password
     *            password to DA
     * @return list of cookies, authorizing this session
     */
    @Override
    public final List<Cookie> getLoginToken(String username, String password) {
        Thread.currentThread().setName(getClass().getSimpleName());

        DefaultHttpClient httpClient = new DefaultHttpClient();
        // keep redirects unfollowed so the redirect response code can be checked
        httpClient.getParams().setParameter("http.protocol.handle-redirects", false);
        CookieStore cookieStore = httpClient.getCookieStore();
        HttpContext localContext = new BasicHttpContext();
        // The context uses the client's own cookie store, so cookies set during the exchange land
        // where the return statement reads them.
        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
        HttpEntity httpEntity = null;
        try {
            HttpPost httpPost = new HttpPost("https://www.deviantart.com/users/login");
            // Adding post data
            List<NameValuePair> nv = new ArrayList<NameValuePair>();
            nv.add(new BasicNameValuePair("username", username));
            nv.add(new BasicNameValuePair("password", password));
            // ref and remember_me are sent as fixed values.
            nv.add(new BasicNameValuePair("ref", "http://www.deviantart.com/?offset=0"));
            nv.add(new BasicNameValuePair("remember_me", "1"));

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nv);
            httpPost.setEntity(entity);
            // Executing post request
            HttpClientParams.setRedirecting(httpPost.getParams(), false);
            HttpResponse loginResponse = httpClient.execute(httpPost, localContext);
            httpEntity = loginResponse.getEntity();

            final int statusCode = loginResponse.getStatusLine().getStatusCode();

            // Any status other than 302, 200 included, counts as a failed login and yields null.
            if (HttpStatus.SC_MOVED_TEMPORARILY != statusCode) {
                return null;
            }

            // The cookie list is taken before the finally block shuts down the connection manager.
            return httpClient.getCookieStore().getCookies();
        } catch (UnsupportedEncodingException e) {
            Utils.logEx("login Wallbase form entity fails ", e);
        } catch (ClientProtocolException e) {
            Utils.logEx("unable to login Wallbase ", e);
        } catch (IOException e) {
            Utils.logEx("unable to login Wallbase ", e);
        } finally {
            StreamUtils.silentlyClose(httpEntity);
            // The client is single-use, and its connections are released on every path, including
            // the successful return.
            httpClient.getConnectionManager().shutdown();
        }
        // Reached only after a caught exception; null tells applyToken that login failed.
        return null;
    }
}
