/*
 * Logs in to wallbase.cc and keeps the resulting session cookies in the LinksHolder singleton.
 * getLoginToken fetches the login page and scrapes the hidden csrf and ref inputs from it. It then
 * posts them with the user's credentials and returns the client's cookies only when the reply is a
 * 302. applyToken stores a given cookie list, plus one extra cookie, in LinksHolder. Both methods
 * do nothing when LinksHolder already holds wallbase cookies, so a stored session is never
 * replaced here.
 */
package com.braneno.goodfonandroid.sites.wallbase;

import com.braneno.goodfonandroid.threads.LoginTask;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie2;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class LoginWallbase extends LoginTask
{
  private static final String CLASS_NAME = LoginWallbase.class.getSimpleName();
  /**
   * Each pattern is matched against one line at a time, so the hidden input must sit on a single
   * line with exactly this attribute order and spacing; the reluctant group stops at the first
   * closing quote before the bracket.
   */
  private static final Pattern csrfPattern = Pattern
      .compile("<input type=\"hidden\" name=\"csrf\" value=\"(.*?)\">");
  private static final Pattern refPattern = Pattern
      .compile("<input type=\"hidden\" name=\"ref\" value=\"(.*?)\">");
  
  public LoginWallbase(String login, String password,
      LoginTaskListener loginTaskListener)
  {
    super(login, password, loginTaskListener);
  }
  
  @SuppressWarnings("null")
  @Override
  public final Boolean applyToken(List<Cookie> cookies)
  {
    Boolean b;
    if (!LinksHolder.getInstance().getWallbaseCookies().isEmpty())
    {
      b = true;
    }
    else if (cookies == null)
    {
      b = false;
    }
    else
    {
      // The stored list is a new ArrayList, so appending the extra cookie leaves the caller's list
      // unchanged.
      List<Cookie> newlist = new ArrayList<Cookie>(cookies);
      // The cookie is scoped to path "/" on wallbase.cc so it goes out with every request to that
      // host that reads the stored list.
      BasicClientCookie2 newCookie = new BasicClientCookie2("wb_screenW", "1281");
      newCookie.setPath("/");
      newCookie.setDomain("wallbase.cc");
      newlist.add(newCookie);
      LinksHolder.getInstance().setWallbaseCookies(newlist);
      b = true;
    }
    return b;
  }
  @SuppressWarnings("null")
  @Override
  public final List<Cookie> getLoginToken(String login, String password)
  {
    Thread.currentThread().setName(CLASS_NAME);
    List<Cookie> list;
    if (!LinksHolder.getInstance().getWallbaseCookies().isEmpty())
    {
      list = null;
    }
    else
    {
      DefaultHttpClient client = new DefaultHttpClient();
      // Redirects are turned off so that the 302 from do_login is visible as the status code
      // instead of being followed to another page.
      client.getParams().setParameter(ClientPNames.HANDLE_REDIRECTS, false);
      
      CookieStore cookies = client.getCookieStore();
      
      HttpContext context = new BasicHttpContext();
      // The GET below runs without this context, but it still uses the client's own cookie store,
      // which is this same object, so cookies set by the login page go out with the POST.
      context.setAttribute(ClientContext.COOKIE_STORE, cookies);
      
      BufferedReader reader = null;
      HttpEntity httpEntity = null;
      HttpEntity postEntity = null;
      
      try
      {
        /*first make req to get csrf and ref*/
        HttpGet httpGet = new HttpGet("https://wallbase.cc/user/login");
        httpGet.addHeader("Referer", "http://wallbase.cc/user/login");
        httpGet.addHeader("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux i686; rv:16.0) Gecko/20100101 Firefox/16.0");
        HttpResponse response = client.execute(httpGet);
        Header encodingHeader = response.getFirstHeader("Content-Encoding");
        String encoding;
        if (encodingHeader == null)
        {
          // An absent Content-Encoding header becomes an empty string, which takes the plain-text
          // branch.
          encoding = "";
        }
        else
        {
          encoding = encodingHeader.toString();
        }
        httpEntity = response.getEntity();
        if(encoding.contains("gzip"))
        {
          reader = new BufferedReader(new InputStreamReader(new GZIPInputStream(
            httpEntity.getContent())));
        }
        else
        {
          // Non-gzip bodies are decoded as US-ASCII, so any non-ASCII bytes do not come through as
          // their original characters.
          reader = new BufferedReader(new InputStreamReader(httpEntity.getContent(), "US-ASCII"));
        }
        
        String line;
        String csrf = "";
        // Either value stays empty if its input is never found, and the empty value is still
        // posted.
        String ref = "";
        Matcher mcsrf;
        Matcher mref;
        // The whole body is read; once a value is found it is not matched again, and the continue
        // means a line that yields csrf is not checked for ref.
        while ((line = reader.readLine()) != null)
        {
          if(csrf.isEmpty())
          {
            mcsrf = csrfPattern.matcher(line);
            if(mcsrf.find())
            {
              /*is its fine if duplicate data will be returned, e.g. first match will be used*/
              csrf = mcsrf.group(1);
              continue;
            }
          }
          if(ref.isEmpty())
          {
            mref = refPattern.matcher(line);
            if(mref.find())
            {
              /*is its fine if duplicate data will be returned, e.g. first match will be used*/
              ref = mref.group(1);
            }
          }        
        }
        
        /*now add them and login*/
        HttpPost http = new HttpPost("https://wallbase.cc/user/do_login");
        http.addHeader("Referer", "http://wallbase.cc/user/login");
        http.addHeader("User-Agent", "Mozilla/5.0 (X11; Ubuntu; Linux i686; rv:16.0) Gecko/20100101 Firefox/16.0");
        List<NameValuePair> nv = new ArrayList<NameValuePair>();
        nv.add(new BasicNameValuePair("csrf", csrf));
        nv.add(new BasicNameValuePair("ref", ref));
        nv.add(new BasicNameValuePair("username", login));
        nv.add(new BasicNameValuePair("password", password));
        // Building the form entity can throw UnsupportedEncodingException, which is logged by the
        // first catch below.
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nv);

        http.setEntity(entity);
        // Redirects are also turned off on the request itself, in addition to the client-wide
        // setting above.
        HttpClientParams.setRedirecting(http.getParams(), false);
        HttpResponse postResponse = client.execute(http, context);
        final StatusLine statusLine = postResponse.getStatusLine();
        postEntity = postResponse.getEntity();
        final int code = statusLine.getStatusCode();
        // For example, a 302 reply returns the cookie list, while a 200 reply returns null.
        if (HttpStatus.SC_MOVED_TEMPORARILY == code)
        {
          return client.getCookieStore().getCookies();
        }
        else
        {
          return null;
        }
      }
      catch (UnsupportedEncodingException e)
      {
        Utils.logEx("login Wallbase form entity fails ", e);
      }
      catch (ClientProtocolException e)
      {
        Utils.logEx("unable to login Wallbase ", e);
      }
      catch (IOException e)
      {
        Utils.logEx("unable to login Wallbase ", e);
      }
      finally
      {
        // The finally block runs after either return in the try as well, closing the reader and
        // both entities and shutting down the connection manager.
        StreamUtils.silentlyClose(reader, httpEntity);
        StreamUtils.silentlyClose(postEntity);
        client.getConnectionManager().shutdown();
      }
      // This line is reached only after one of the catches above has logged an exception.
      list = null;
    }
    return list;
  }
}
