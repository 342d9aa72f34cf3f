/*
 * Checks logins, adding to a site's favourites and goodfon's favourites import against SiteServer,
 * which the test also queries for each account's favourites. The LoginTask and GetFavTask
 * runnables are run directly on the test thread, so their listeners have already fired when run()
 * returns. Favourites added through SitesManager are awaited by polling the server's set.
 * freshState() from SiteTestBase is called before each site's login.
 */
package com.braneno.goodfonandroid.sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.sites.SitesManager.Site;
import com.braneno.goodfonandroid.threads.LoginTask;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import standin.SiteServer;

/** Logins (LoginTask), adding to a site's favourites (SitesManager.addFavStartTask) and goodfon's favourites import (GetFavTask). */
public class SiteAccountsTest extends SiteTestBase {
    /**
     * The sites whose favourites are checked; flickr logs in but keeps goodfon's account, so it is
     * left out here.
     */
    private static final Site[] WITH_ACCOUNTS = {Site.goodfon, Site.badfon, Site.wallbase, Site.deviantart};

    /**
     * The one-element array carries the listener's result out of the anonymous class. It stays
     * false if the listener is never called during run().
     */
    private static boolean login(Site site, String password) {
        final boolean[] result = {false};
        LoginTask.newLoginRunnable(site, "tester", password, new LoginTask.LoginTaskListener() {
            @Override
            public void onLoginEnd(boolean success) {
                result[0] = success;
            }
        }).run();
        return result[0];
    }

    /** The account a site keeps: badfon and flickr use goodfon's. */
    private static Site account(Site site) {
        return site == Site.badfon || site == Site.flickr ? Site.goodfon : site;
    }

    /** The stand-in takes passwords only over https, as the sites do: a plain http login gets a redirect and fails. */
    @Test
    public void wrongPasswordIsRefusedThenLoginSucceeds() throws Exception {
        // flickr and badfon are checked through account(), so their login state is read from
        // goodfon's.
        for (Site site : new Site[] {Site.goodfon, Site.badfon, Site.wallbase, Site.deviantart, Site.flickr}) {
            freshState();
            assertFalse(site.name(), login(site, "wrong"));
            assertTrue(site.name(), LinksHolder.getInstance().isNotLogined(account(site)));
            assertTrue(site.name(), login(site, "secret"));
            assertFalse(site.name(), LinksHolder.getInstance().isNotLogined(account(site)));
        }
    }

    @Test
    public void addToTheSitesFavourites() throws Exception {
        for (Site site : WITH_ACCOUNTS) {
            freshState();
            assertTrue(site.name(), login(site, "secret"));
            // The wait loop below re-reads this same set object, relying on it to show additions
            // the server receives later.
            Set<String> favourites = SiteServer.favourites(account(site).name(), "tester");
            ItemInfo chosen = null;
            // Takes the first item on page 1 that the account has not already marked, so the
            // addition is visible as a change.
            for (ItemInfo ii : load(site, 0, 1)) if (chosen == null && !favourites.contains(ii.sid)) chosen = ii;
            SitesManager.addFavStartTask(chosen);
            // The add runs as a task off this thread; the loop polls at most 100 times, 100 ms
            // apart, about 10 seconds.
            for (int wait = 0; wait < 100 && !favourites.contains(chosen.sid); wait++) Thread.sleep(100);
            assertTrue(site + " " + chosen.sid, favourites.contains(chosen.sid));
        }
    }

    @Test
    public void goodfonLoginImportsTheAccountsFavourites() throws Exception {
        final List<ItemInfo> imported = new ArrayList<>();
        // The listener keeps the items for checking and puts them into the database's favourites,
        // so the count can be compared below.
        GetFavTask.OnTaskEndListener toDatabase = new GetFavTask.OnTaskEndListener() {
            @Override
            public void onTaskEnd(List<ItemInfo> downloadedItems) {
                imported.addAll(downloadedItems);
                DataBaseSqlite.getInstance().putToFavs(downloadedItems);
            }
        };
        GetFavTask.newGetFavTask(Site.goodfon, toDatabase).run();
        assertTrue("nothing without a login", imported.isEmpty());

        assertTrue(login(Site.goodfon, "secret"));
        // The import is run only after the username preference is set too, under the key GoodFon.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("prefs_username_GoodFon", "tester").commit();
        GetFavTask.newGetFavTask(Site.goodfon, toDatabase).run();
        Set<String> ids = new HashSet<>();
        for (ItemInfo ii : imported) {
            ids.add(ii.sid);
            // The original's URL must end with the item's size, so sizes 1920x1080 gives a name
            // ending in "-1920x1080.jpg".
            assertTrue(ii.url_original, ii.url_original.endsWith("-" + ii.sizes + ".jpg"));
        }
        // The imported ids must equal the server's favourites for the account exactly, and each
        // must land in the database's favourites.
        assertEquals(new HashSet<>(SiteServer.favourites("goodfon", "tester")), ids);
        assertEquals(ids.size(), DataBaseSqlite.getInstance().getFromFav().size());
    }
}
