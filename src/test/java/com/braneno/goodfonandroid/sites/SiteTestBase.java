/*
 * Each test gets a running local site server, freshly built preference and database singletons,
 * and an emptied LinksHolder. load then fetches one catalog page through LinksDownloaderAsync and
 * the main looper, as the app does, and returns only the items that the fetch appended. load
 * depends on the state that freshState has just rebuilt.
 */
package com.braneno.goodfonandroid.sites;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.interfaces.LinksDownloadedListenerInterface;
import com.braneno.goodfonandroid.threads.LinksDownloaderAsync;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.Catalogue;
import standin.SiteServer;

/** Starts the site stand-in, gives each test fresh app singletons, and loads pages as the grid does. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class SiteTestBase {
    static final SitesManager.Site[] SITES = SitesManager.Site.values();

    @BeforeClass
    public static void startSites() {
        SiteServer.start();
    }

    @Before
    public void freshState() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        for (Class<?> c : new Class<?>[]{PreferencesMan.class, DataBaseSqlite.class}) {
            // Nulling the static instance fields means the init calls below start from no instance
            // instead of one left by an earlier test.
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        PreferencesMan.init(context);
        DataBaseSqlite.init(context);
        // LinksHolder keeps its instance, so its pages, sort, filter, NSFW flag and three cookie
        // lists are set back one by one.
        LinksHolder h = LinksHolder.getInstance();
        h.deletePages();
        h.setIsort(0);
        h.setFilter("");
        h.setIsNsfwEnabled(false);
        h.setGoodfonCookies(new ArrayList<>());
        h.setWallbaseCookies(new ArrayList<>());
        h.setDeviantArtCookies(new ArrayList<>());
    }

    /** Loads one page of a catalog with LinksDownloaderAsync (page 1 anew); returns the items it added (empty when it reported a failure). */
    static List<ItemInfo> load(SitesManager.Site site, int catalog, int page) throws Exception {
        LinksHolder h = LinksHolder.getInstance();
        h.setSite(site);
        // Page 1 empties the catalog first, so before is 0 and every item counted later is new;
        // other pages add to what is already there.
        if (page == 1) h.deletePage(catalog);
        int before = h.getSize(catalog);
        // The one-element array lets the listener write the outcome: 0 if no callback ran, -1 on
        // failure, otherwise the page number reported.
        final int[] result = {0};
        LinksDownloaderAsync task = new LinksDownloaderAsync(new LinksDownloadedListenerInterface() {
            @Override
            public void failedDownload() {
                result[0] = -1;
            }

            @Override
            public void successDownloaded(int last) {
                result[0] = last;
            }
        }, catalog, page);
        task.execute();
        task.get(30, TimeUnit.SECONDS);
        // get only waits for the background work; idle then runs whatever is queued on the main
        // looper, so that work is done before the holder is read.
        shadowOf(Looper.getMainLooper()).idle();
        List<ItemInfo> items = new ArrayList<>();
        for (int i = before; i < h.getSize(catalog); i++) items.add(h.getItemInfo(catalog, i));
        // The reported page must match the outcome. If page 2 adds items, the callback must report
        // 2. If it adds none, the callback must report -1. A callback that never ran leaves 0,
        // which fails either way.
        assertTrue(site + " page " + page + " answered", result[0] == (items.isEmpty() ? -1 : page));
        return items;
    }

    static Catalogue.Item item(ItemInfo ii) {
        // Gives null when no catalogue item has that sid.
        return Catalogue.byId(ii.sid);
    }
}
