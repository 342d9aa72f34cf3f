/*
 * Sends a favourite request for one deviation to the site's DiFi endpoint as the logged-in user.
 * The constructor stores the deviation id. addToFav builds a form POST carrying the site cookies
 * and the decoded value of the first stored cookie. It does nothing unless the site counts as
 * logged in, and failures are only logged, so the caller gets no result either way.
 */
package com.braneno.goodfonandroid.sites.deviantart;

import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.AddFavAsyncTask;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public final class AddFavDeviantart extends AddFavAsyncTask {

    /**
     * Deviation id placed in the argument list of the favourite call.
     */
    private final String sid;

    public AddFavDeviantart(String sid) {
        super();
        this.sid = sid;
    }

    @Override
    public final void addToFav() {
        Thread.currentThread().setName("AddFavDeviantArt");

        // The request depends on stored session cookies, so it is skipped entirely unless the site
        // counts as logged in.
        if (!LinksHolder.getInstance().isNotLogined(SitesManager.Site.deviantart)) {
            HttpEntity entity = null;
            try {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpPost req = new HttpPost("https://www.deviantart.com/global/difi/?");
                SitesManager.setCookies(SitesManager.Site.deviantart, client);
                req.addHeader("X-Requested-With", "XMLHttpRequest");
                List<NameValuePair> listParams = new ArrayList<NameValuePair>();
                // The first cookie in the list held by LinksHolder is URL-decoded and sent as the
                // ui field; an empty or null list throws here and ends in the catch below.
                String ui = URLDecoder.decode(LinksHolder.getInstance().getDeviantArtCookies().get(0).getValue(), "UTF-8");
                // With sid "123" this gives "Deviation","Favourite",["123"].
                String favourite = "\"Deviation\",\"Favourite\",[\"" + sid + "\"]";
                listParams.add(new BasicNameValuePair("ui", ui));
                listParams.add(new BasicNameValuePair("c[]", favourite));
                listParams.add(new BasicNameValuePair("t", "json"));
                req.setEntity(new UrlEncodedFormEntity(listParams));
                HttpResponse resp = client.execute(req);
                // The response body is never read; the entity is kept only so the finally block
                // can release it.
                entity = resp.getEntity();
            } catch (final Exception e) {
                Utils.log(" could not request add to fav");
            } finally {
                StreamUtils.silentlyClose(entity);
            }
        }
    }
}
