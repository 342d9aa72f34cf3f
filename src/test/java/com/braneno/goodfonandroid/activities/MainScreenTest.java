/*
 * Tests GoodFonActivityMain by clicking its navigation list, menu items, dialogs and action-mode
 * bars, and checks the results in LinksHolder, DataBaseSqlite, files on disk, started intents and
 * dialogs. Before each test SiteServer is started and resetApp rebuilds the cache singletons and
 * resets LinksHolder to the first site, sort 0 and filter "flowers"; then a fresh activity is set
 * up. Background loads deliver on the main looper, so waitFor alternates idling it with short
 * sleeps until its condition holds. child lays an adapter view out before reading it, because
 * adapter views create their child views only during layout. The static helpers are public or
 * package-visible for use by other tests.
 */
package com.braneno.goodfonandroid.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.widget.SearchView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.fragments.CategoryGridFragment;
import com.braneno.goodfonandroid.fragments.FSBrowseFragment;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.PhotoToLoad;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SiteServer;

/**
 * The main screen's jobs, each by the user's gesture on GoodFonActivityMain. A wide screen keeps every
 * action-mode item on the bar.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h800dp")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainScreenTest {

    /**
     * Built fresh in open; the offline test replaces it with one created while offline.
     */
    GoodFonActivityMain activity;

    /** The app keeps its caches in statics; a new test gets a new app, so they are made again. */
    public static void resetApp() throws Exception {
        // Nulls the private static field "instance" in both cache classes so that the next
        // getInstance builds them for this test's application; the field must keep that name in
        // both.
        for (Class<?> c : new Class<?>[]{DataBaseSqlite.class, FileCache.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // LinksHolder is static as well, but it is kept; only its pages are dropped and its site,
        // sort and filter put back.
        LinksHolder.getInstance().deletePages();
        LinksHolder.getInstance().setSite(SitesManager.Site.goodfon);
        LinksHolder.getInstance().setIsort(0);
        LinksHolder.getInstance().setFilter("flowers");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void open() throws Exception {
        SiteServer.start();
        resetApp();
        activity = Robolectric.buildActivity(GoodFonActivityMain.class).setup().get();
        // Runs the work posted during setup, such as showing the change-log dialog the first test
        // reads.
        idle();
    }

    /** Runs the main looper until the condition holds (background loads deliver there), at most 20 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 400 × 50 ms = 20 s; then one last idle and an assert, so a load that never
        // arrives fails the test instead of hanging it.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(50);
        }
        idle();
        assertTrue(condition.getAsBoolean());
    }

    static int listed(int catalog) {
        // Items loaded for a catalogue index: the tests read 0 for the start listing and 1 for
        // search and colour results.
        return LinksHolder.getInstance().getSize(catalog);
    }

    void navigate(int position) {
        ListView actions = (ListView) activity.findViewById(R.id.actions);
        // A null view is passed; only the position matters to the checks that follow.
        actions.performItemClick(null, position, position);
        idle();
    }

    Fragment shown(String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        // Null unless the fragment is also resumed, so a fragment kept on the back stack under the
        // tag does not count as shown.
        return f != null && f.isResumed() ? f : null;
    }

    GridView grid() {
        return (GridView) activity.findViewById(R.id.grid_view);
    }

    View child(AdapterView<?> view, int position) {
        // Measures exactly 480x800 and lays out so that children exist; getChildAt takes an index
        // counted from the first visible item, hence the subtraction.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view.getChildAt(position - view.getFirstVisiblePosition());
    }

    static File picture(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Always writes a 40x30 PNG, even under a .jpg name or no extension at all.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    @Test
    public void firstStartShowsTheChangeLogOnce() {
        AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.changelog_title), shadowOf(log).getTitle().toString());
        // Confirming the log records it as seen; reset clears the latest-dialog record, so the
        // null below proves the second launch showed no dialog.
        press(log, AlertDialog.BUTTON_POSITIVE);
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(GoodFonActivityMain.class).setup();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void homeTogglesTheSidePanelAndBackFollowsIt() {
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isActionsShown());
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        // Home toggles the side panel each time it is clicked.
        assertFalse(activity.isActionsShown());
        // back from the content opens the panel, back from the panel leaves
        activity.onBackPressed();
        assertTrue(activity.isActionsShown());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theNavigationListOpensEachScreen() {
        String[] tags = {"ALL", "CATEGORY", "SAVED", "APPLIED", "FAV", "SDCARD"};
        String[] titles = activity.getResources().getStringArray(R.array.navigation);
        // Walks from the last entry to the first; each entry's fragment must be resumed and the
        // panel closed, and titles are checked for all entries but 0.
        for (int i = tags.length - 1; i >= 0; i--) {
            navigate(i);
            assertNotNull(tags[i], shown(tags[i]));
            assertFalse(activity.isActionsShown());
            if (i > 0) assertEquals(titles[i], activity.getSupportActionBar().getTitle());
        }
    }

    @Test
    public void aCategoryTileListsThatCategoryAndBackReturnsToTheTiles() {
        navigate(1);
        GridView tiles = (GridView) activity.findViewById(R.id.category_grid);
        String[] titles = activity.getResources().getStringArray(R.array.titles);
        // With NSFW off the tiles leave out three titles, and tile 0 shows titles[2]; so tile 3
        // opens the listing titled titles[5].
        assertEquals(titles.length - 3, tiles.getAdapter().getCount());
        assertEquals(titles[2], ((TextView) child(tiles, 0).findViewById(R.id.categoryText)).getText().toString());
        tiles.performItemClick(child(tiles, 3), 3, 3);
        idle();
        assertNotNull(shown("ALL"));
        assertEquals(titles[5], activity.getSupportActionBar().getTitle());
        activity.onBackPressed();
        idle();
        assertTrue(shown("CATEGORY") instanceof CategoryGridFragment);
    }

    @Test
    public void theLastCategoryTileShowsOnlyWithNsfw() {
        // The flag is static, so it is set back in finally to keep later tests at the default.
        LinksHolder.getInstance().setIsNsfwEnabled(true);
        try {
            navigate(1);
            GridView tiles = (GridView) activity.findViewById(R.id.category_grid);
            // With NSFW on only two titles are left out, one fewer than in the previous test.
            assertEquals(activity.getResources().getStringArray(R.array.titles).length - 2, tiles.getAdapter().getCount());
        } finally {
            LinksHolder.getInstance().setIsNsfwEnabled(false);
        }
    }

    @Test
    public void theSdCardBrowserEntersGoesUpOpensAndDeletes() throws Exception {
        File top = FileCache.getInstance().getSaveDir();
        picture(new File(top, "folder"), "inner.jpg");
        File picture = picture(top, "picture.png");
        navigate(5);
        FSBrowseFragment browser = (FSBrowseFragment) shown("SDCARD");
        GridView files = grid();
        assertEquals(top.getAbsolutePath(), browser.getCurrentDirName());
        // The adapter's order is not assumed, so both positions are found by name.
        int folderAt = 0, pictureAt = 0;
        for (int i = 0; i < files.getCount(); i++) {
            String name = ((File) files.getAdapter().getItem(i)).getName();
            if (name.equals("folder")) folderAt = i;
            if (name.equals("picture.png")) pictureAt = i;
        }
        // enter, the folder strip follows, back goes up
        files.performItemClick(child(files, folderAt), folderAt, folderAt);
        assertEquals(new File(top, "folder").getAbsolutePath(), browser.getCurrentDirName());
        // The folder holds only inner.jpg.
        assertEquals(1, files.getCount());
        AdapterView<?> strip = (AdapterView<?>) activity.findViewById(R.id.gallery);
        // The strip's last entry is the folder just entered.
        assertEquals(new File(top, "folder"), strip.getAdapter().getItem(strip.getAdapter().getCount() - 1));
        activity.onBackPressed();
        assertEquals(top.getAbsolutePath(), browser.getCurrentDirName());
        // Back here goes up a folder instead of opening the side panel, unlike back from the start
        // listing.
        assertFalse(activity.isActionsShown());
        // open a picture
        files.performItemClick(child(files, pictureAt), pictureAt, pictureAt);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(picture.getAbsolutePath(), view.getData().getPath());
        // select it with a long press and delete it
        View item = child(files, pictureAt);
        // A long press starts the action mode; the idle lets its bar show before the delete item
        // is looked up.
        assertTrue(files.getOnItemLongClickListener().onItemLongClick(files, item, pictureAt, pictureAt));
        idle();
        clickActionItem(R.id.actionmode_delete);
        assertFalse(picture.exists());
        // Only the selected picture is deleted; the folder and its file stay.
        assertTrue(new File(top, "folder/inner.jpg").exists());
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    void clickActionItem(int id) {
        // Looks in the whole decor view because action bar and action-mode items lie outside the
        // content; the wide-screen qualifier keeps them on the bar as views.
        View item = activity.getWindow().getDecorView().findViewById(id);
        assertNotNull("action item shown", item);
        item.performClick();
        idle();
    }

    @Test
    public void theSavedListShowsTheDatabaseAndDeletesTheSelection() {
        for (int i = 0; i < 3; i++) {
            // Three rows are stored under index 666; the long press selects row 0, the tap adds
            // row 2, and delete leaves only row 1, "1001.jpg".
            ItemInfo ii = new ItemInfo(10, 10);
            ii.url_small = "http://st.goodfon.ru/wallpaper/previews/100" + i + "-n.jpg";
            ii.filename_original = "100" + i + ".jpg";
            DataBaseSqlite.getInstance().addItem(ii, 666);
        }
        navigate(2);
        GridView saved = grid();
        assertEquals(3, saved.getCount());
        saved.getOnItemLongClickListener().onItemLongClick(saved, child(saved, 0), 0, 0);
        idle();
        saved.performItemClick(child(saved, 2), 2, 2);
        clickActionItem(R.id.actionmode_delete);
        assertEquals(1, saved.getCount());
        assertEquals(1, DataBaseSqlite.getInstance().getFromIndex(666).size());
        assertEquals("1001.jpg", DataBaseSqlite.getInstance().getFromIndex(666).get(0).filename_original);
    }

    @Test
    public void theMenuOpensSettingsAndSlideshow() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_settings));
        assertEquals(PreferencesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_slideshow));
        assertEquals(SlideShowActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clearCacheEmptiesTheCacheFolder() throws Exception {
        // Polls for up to 100 × 50 ms, because the clearing finishes after the click returns.
        File cached = picture(FileCache.getInstance().getCacheDir(), "123");
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_clearcache));
        for (int i = 0; i < 100 && cached.exists(); i++) Thread.sleep(50);
        assertFalse(cached.exists());
    }

    @Test
    public void theExitDialogKeepsItsTwoCheckboxesAndCloses() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_exit));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        // Two checkbox rows: tapping row 1 turns it off, so the saved options become {true,
        // false}.
        assertEquals(2, exit.getListView().getCount());
        // "kill process" off, "clear cache" stays on
        exit.getListView().performItemClick(child(exit.getListView(), 1), 1, 1);
        press(exit, AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        assertArrayEquals(new boolean[] {true, false},
                PreferencesMan.getOnCloseOpts(PreferenceManager.getDefaultSharedPreferences(activity)));
    }

    @Test
    public void theRateDialogComesAfterFiveLaunchesAndFiveDays() {
        android.content.SharedPreferences rater = activity.getSharedPreferences("apprater", 0);
        // Dates the first launch six days back so the days condition already holds; the loop then
        // counts launches 2 to 5 on top of the one made in open.
        rater.edit().putLong("date_first_launch", System.currentTimeMillis() - 6L * 24 * 3600 * 1000).apply();
        AlertDialog rate = null;
        for (int launch = 2; launch <= 5; launch++) {
            ShadowAlertDialog.reset();
            Robolectric.buildActivity(GoodFonActivityMain.class).create();
            rate = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog must appear on the fifth launch and only then.
            assertEquals(launch == 5, rate != null);
        }
        // later: the count starts again
        press(rate, AlertDialog.BUTTON_NEUTRAL);
        // "Later" leaves a negative launch count, so counting starts again below zero.
        assertTrue(rater.getLong("launch_count", 0) < 0);
        // never: no market, no more asking
        assertEquals(AlertDialog.BUTTON_NEGATIVE, relaunchAndPress(rater, AlertDialog.BUTTON_NEGATIVE));
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
        assertTrue(rater.getBoolean("dont_show_again", false));
        // rate: opens the market, no more asking
        rater.edit().putBoolean("dont_show_again", false).apply();
        relaunchAndPress(rater, AlertDialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(activity.getApplication()).getNextStartedActivity().getData().toString().startsWith("market://"));
        ShadowAlertDialog.reset();
        // After rating, the next launch shows no dialog.
        Robolectric.buildActivity(GoodFonActivityMain.class).create();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The fifth launch from here shows the rate dialog; presses one of its buttons. */
    static int relaunchAndPress(android.content.SharedPreferences rater, int button) {
        ShadowAlertDialog.reset();
        // Setting the count to 4 makes the next create the fifth launch, which shows the dialog.
        rater.edit().putLong("launch_count", 4).apply();
        Robolectric.buildActivity(GoodFonActivityMain.class).create();
        press(ShadowAlertDialog.getLatestAlertDialog(), button);
        return button;
    }

    @Test
    public void theStartSiteListsItsWallpapersAndTheEndOfTheGridLoadsTheNextPage() throws Exception {
        waitFor(() -> listed(0) > 0 && grid().getChildCount() > 0);
        int first = listed(0);
        assertEquals(SitesManager.Site.goodfon, LinksHolder.getInstance().getSite());
        assertTrue(LinksHolder.getInstance().getItemInfo(0, 0).url_small.contains("goodfon"));
        // Selecting the last loaded item reaches the end of the grid, which starts the next page's
        // load; the count must then grow and the last loaded page be 2 or more.
        grid().setSelection(first - 1);
        waitFor(() -> listed(0) > first);
        assertTrue(LinksHolder.getInstance().getLastPageLoadedCatalog(0) >= 2);
        // a thumbnail's progress handler is kept from its making on the UI thread to its loader's use
        PhotoToLoad load = new PhotoToLoad(new WeakReference<Activity>(activity), LinksHolder.getInstance().getItemInfo(0, 0),
                null, new WeakReference<ProgressBar>(new ProgressBar(activity)), ItemLoadState.small_thumb);
        // The garbage collection runs after the handler is made, so a handler held only weakly
        // could be cleared; a non-null result shows that load keeps it.
        load.createUiHandler();
        System.gc();
        assertNotNull(load.getHandlerProgress());
    }

    @Test
    public void offlineTheHintShowsAndATapRetries() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the app starts offline, so the caches are reset and a new
        // activity is built in that state.
        shadowOf(cm).setActiveNetworkInfo(null);
        resetApp();
        activity = Robolectric.buildActivity(GoodFonActivityMain.class).setup().get();
        // Advances the main looper's clock by 2 s so that delayed posts also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View hint = activity.findViewById(R.id.noConnectionImage);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertTrue(activity.isActionsShown());
        assertEquals(0, listed(0));
        // Brings the network back; tapping the hint retries the load, which hides the hint and
        // closes the panel.
        shadowOf(cm).setActiveNetworkInfo(online);
        hint.performClick();
        waitFor(() -> listed(0) > 0);
        assertEquals(View.GONE, hint.getVisibility());
        assertFalse(activity.isActionsShown());
    }

    @Test
    public void theSiteSpinnerSwitchesSiteAndReloads() throws Exception {
        waitFor(() -> listed(0) > 0);
        // as on a device, the listener hears of the pick at the next layout
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            ((Spinner) activity.findViewById(R.id.spinner_site)).setSelection(SitesManager.Site.badfon.ordinal());
            waitFor(() -> listed(0) > 0 && LinksHolder.getInstance().getItemInfo(0, 0).url_small.contains("badfon"));
        } finally {
            // Cleared in finally so later tests keep Robolectric's default spinner behaviour.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        assertEquals(SitesManager.Site.badfon, LinksHolder.getInstance().getSite());
    }

    @Test
    public void searchListsTheQuerysResultsAndTheSortListReloads() throws Exception {
        // Read from the activity's static field, which holds the search view of the current menu.
        SearchView search = GoodFonActivityMain.searchView;
        search.findViewById(R.id.abs__search_button).performClick();
        idle();
        // Opening search sets the title to titles[1]; its results are listed in catalogue 1.
        assertEquals(activity.getResources().getStringArray(R.array.titles)[1], activity.getSupportActionBar().getTitle());
        search.setQuery("flowers", true);
        waitFor(() -> listed(1) > 0);
        assertEquals("flowers", LinksHolder.getInstance().getFilter());
        // Navigation item 1 sets sort 1 and reloads catalogue 1.
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        assertEquals(1, LinksHolder.getInstance().getIsort());
        waitFor(() -> listed(1) > 0);
    }

    @Test
    public void colourSearchListsMatches() throws Exception {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_color));
        AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
        GridView grid = (GridView) colours.findViewById(R.id.colorsGridView);
        // Position 27 of the colour grid must set the filter "color:FF0000", close the dialog and
        // list results in catalogue 1.
        grid.performItemClick(child(grid, 27), 27, 27);
        idle();
        assertEquals("color:FF0000", LinksHolder.getInstance().getFilter());
        assertFalse(colours.isShowing());
        waitFor(() -> listed(1) > 0);
    }

    @Test
    public void longPressOffersFavouriteOriginalAndTheSitePage() throws Exception {
        waitFor(() -> grid().getChildCount() > 0);
        ItemInfo first = LinksHolder.getInstance().getItemInfo(0, 0);
        grid().getOnItemLongClickListener().onItemLongClick(grid(), child(grid(), 0), 0, 0);
        // The action-mode menu appears only after the main looper runs, so the test waits for its
        // site item.
        waitFor(() -> activity.getWindow().getDecorView().findViewById(R.id.menu_site) != null);
        clickActionItem(R.id.menu_site);
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals(first.url_site, site.getDataString());
        clickActionItem(R.id.menu_fav);
        // Favourite stores the long-pressed item's thumbnail URL in the favourites table.
        assertEquals(first.url_small, DataBaseSqlite.getInstance().getFromFav().get(0).url_small);
        clickActionItem(R.id.menu_original);
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        // Confirming the size dialog starts a download that posts a notification.
        press(sizes, AlertDialog.BUTTON_POSITIVE);
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(nm).getAllNotifications().isEmpty());
        // the download ends before the test does, so its last message does not reach the next test
        String saved = activity.getString(R.string.fia_saved);
        // Waits for the toast that starts with fia_saved, so the download is over before the test
        // ends.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(saved));
    }

    @Test
    public void appliedAndFavouriteListsComeFromTheDatabaseAndOpenTheSite() throws Exception {
        ItemInfo ii = new ItemInfo(10, 10);
        ii.url_small = "http://st.goodfon.ru/wallpaper/previews/1001-n.jpg";
        ii.url_site = "http://www.goodfon.ru/wallpaper/1001.html";
        ii.filename_original = "goodfon_1001.jpg";
        // Stored under index 0; the asserts below expect it once in the applied list (entry 3) and
        // once in favourites (entry 4).
        DataBaseSqlite.getInstance().addItem(ii, 0);
        DataBaseSqlite.getInstance().addApplyLast();
        DataBaseSqlite.getInstance().addFavLast();
        navigate(3);
        assertEquals(1, grid().getCount());
        navigate(4);
        GridView favs = grid();
        assertEquals(1, favs.getCount());
        favs.getOnItemLongClickListener().onItemLongClick(favs, child(favs, 0), 0, 0);
        idle();
        clickActionItem(R.id.menu_site);
        assertEquals(ii.url_site, shadowOf(activity).getNextStartedActivity().getDataString());
        clickActionItem(R.id.actionmode_delete);
        // Deleting from favourites leaves the applied list untouched.
        assertTrue(DataBaseSqlite.getInstance().getFromFav().isEmpty());
        assertEquals(1, DataBaseSqlite.getInstance().getFromApply().size());
    }

    @Test
    public void theAutoChangerMenuOpensItsDialog() {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.set_auto_change));
        // The dialog is identified by its site spinner view.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_auto_spinner_site));
    }
}
