/*
 * Checks site listing through SiteTestBase.load(site, catalog, page), driven by the filter, sort
 * and nsfw settings on the shared LinksHolder, and checks each result against the Catalogue entry
 * the server built it from. The tests cover newest pages without repeats, text and colour search,
 * every category, every sort order, a page past the end, a stopped server, and goodfon continuing
 * after SiteServer.reset().
 */
package com.braneno.goodfonandroid.sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.braneno.goodfonandroid.sites.SitesManager.Site;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import standin.Catalogue;
import standin.SiteServer;

/** Listing: newest page after page, search by text and colour, every category, every sort, and the failures. */
public class SiteListsTest extends SiteTestBase {

    @Test
    public void newestPageAfterPageOnEverySite() throws Exception {
        // Pages 1 and 2 must both have items and share no sid. Each page 1 item must carry its
        // site's ordinal, exist in the Catalogue, not be nsfw and have an http small-image URL.
        for (Site site : SITES) {
            List<ItemInfo> first = load(site, 0, 1);
            List<ItemInfo> second = load(site, 0, 2);
            assertFalse(site.name(), first.isEmpty() || second.isEmpty());
            Set<String> ids = new HashSet<>();
            for (ItemInfo ii : first) ids.add(ii.sid);
            for (ItemInfo ii : second) assertFalse(site + " repeats " + ii.sid, ids.contains(ii.sid));
            for (ItemInfo ii : first) {
                assertEquals(site.ordinal(), ii.site_id);
                assertTrue(site + " " + ii.sid, item(ii) != null && !item(ii).nsfw && ii.url_small.startsWith("http://"));
            }
        }
    }

    @Test
    public void searchByTextAndByColour() throws Exception {
        // Catalog 1 is the search listing; every hit must have the filter word among its tags.
        LinksHolder.getInstance().setFilter("red");
        for (Site site : SITES) {
            List<ItemInfo> found = load(site, 1, 1);
            assertFalse(site.name(), found.isEmpty());
            for (ItemInfo ii : found) assertTrue(site + " " + ii.sid, Arrays.asList(item(ii).tags).contains("red"));
        }
        // Only goodfon and badfon are asked to search by colour, and every hit's colour must be
        // exactly FF0000.
        LinksHolder.getInstance().setFilter("color:FF0000");
        for (Site site : new Site[] {Site.goodfon, Site.badfon}) {
            List<ItemInfo> found = load(site, 1, 1);
            assertFalse(site.name(), found.isEmpty());
            for (ItemInfo ii : found) assertEquals(site + " " + ii.sid, "FF0000", item(ii).colour);
        }
    }

    @Test
    public void everyCategoryOnEverySite() throws Exception {
        for (Site site : SITES) {
            // the app always asks wallhaven for purity 110 (no nsfw), so its catalog 36 stays empty
            for (int catalog = 2; catalog <= (site == Site.wallbase ? 35 : 36); catalog++) {
                // nsfw is switched on only for catalog 36, so the other catalogs are checked with
                // it off.
                LinksHolder.getInstance().setIsNsfwEnabled(catalog == 36);
                List<ItemInfo> found = load(site, catalog, 1);
                assertFalse(site + " catalog " + catalog, found.isEmpty());
                for (ItemInfo ii : found) assertEquals(site + " " + ii.sid, catalog, item(ii).cat);
            }
        }
        // With nsfw off again, goodfon's catalog 36 must come back empty.
        LinksHolder.getInstance().setIsNsfwEnabled(false);
        assertTrue(load(Site.goodfon, 36, 1).isEmpty());
    }

    /** isort 0..3 of each site in SitesManager.Site order: what the page is ordered by. */
    private static final String[][] ORDERS = {
        {"date", "votes", "downs", "comments"}, {"date", "votes", "downs", "random"}, {"date", "votes", "downs", "random"},
        {"date", "votes", "downs", "votes"}, {"date", "votes", "downs", "comments"}, {"date", "date", "date", "date"},
        {"date", "votes", "downs", "comments"}};

    @Test
    public void everySortOrder() throws Exception {
        for (Site site : SITES) {
            for (int isort = 0; isort < 4; isort++) {
                LinksHolder.getInstance().setIsort(isort);
                String order = ORDERS[site.ordinal()][isort];
                List<ItemInfo> found = load(site, 0, 1);
                assertFalse(site + " sort " + isort, found.isEmpty());
                // Each pair of neighbours must be non-increasing in the row's key, so the page
                // runs from highest to lowest.
                for (int i = 1; i < found.size() && !order.equals("random"); i++)
                    assertTrue(site + " sort " + isort + " at " + i, key(item(found.get(i - 1)), order) >= key(item(found.get(i)), order));
                // Clearing the loaded pages before the next sort means that page 1 is loaded again
                // for the new sort.
                LinksHolder.getInstance().deletePages();
            }
        }
    }

    /**
     * votes, downs and comment count are compared directly; anything else is the date with its
     * dashes removed, read as a number, so later dates give larger keys.
     */
    private static long key(Catalogue.Item it, String order) {
        switch (order) {
            case "votes": return it.votes;
            case "downs": return it.downs;
            case "comments": return it.comments.size();
            default: return Long.parseLong(it.date.replace("-", ""));
        }
    }

    @Test
    public void pastTheLastPageAndUnreachableSiteFail() throws Exception {
        // Page 99 is past the last page on every site and must give an empty list rather than an
        // error.
        for (Site site : SITES) assertTrue(site.name(), load(site, 0, 99).isEmpty());
        // With the server stopped every site must give an empty list; the finally block restarts
        // it for the tests that follow.
        SiteServer.stop();
        try {
            for (Site site : SITES) assertTrue(site.name(), load(site, 0, 1).isEmpty());
        } finally {
            SiteServer.start();
        }
    }

    @Test
    public void goodfonAsksForANewSessionWhenItsOwnIsRefused() throws Exception {
        assertFalse(load(Site.goodfon, 0, 1).isEmpty());
        // After the reset, loading page 2 must still succeed; the votes check shows which route
        // answered.
        SiteServer.reset();
        List<ItemInfo> again = load(Site.goodfon, 0, 2);
        assertFalse(again.isEmpty());
        assertTrue("read from the API, not the HTML pages", again.get(0).votes != null);
    }
}
