/*
 * Drives the auto changer the way the system does, using Robolectric with native graphics, the
 * local SiteServer and the TestWallpaper shadow, which holds the last bitmap set as wallpaper.
 * Most tests first pick a source with source(), which commits the auto_* preferences and calls
 * AutoChangeService.reInit. They then call alarm() one or more times and compare each returned
 * wallpaper's centre colour with the Catalogue entry of the item expected next. alarm() clears
 * TestWallpaper.set just before the intent is handled, so a null return means that alarm set
 * nothing. The other tests cover the boot broadcast re-arming the alarm, and the widget's view
 * factory and tap.
 */
package com.braneno.goodfonandroid.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.braneno.goodfonandroid.FullImageActivityTest;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestWallpaper;
import com.braneno.goodfonandroid.activities.FullImageActivity;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.receivers.AlarmScheduledReceiver;
import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.widget.AutoChangerRemoteViewsService;
import com.braneno.goodfonandroid.widget.AutoChangerWidgetProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import standin.Catalogue;
import standin.SiteServer;

/** The auto changer as the system drives it: the alarm's intent, the boot broadcast, the widget. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestWallpaper.class)
public class AutoChangerTest {
    /**
     * Values written to auto_menu_position for the local sources: saved, applied, favourites and a
     * folder of pictures; the tests use 0 for listing a site.
     */
    private static final int SAVED = 2, APPLIED = 3, FAV = 4, SDCARD = 5;
    private final Application c = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // The site lists and originals below are fetched from this server, so it must be up before
        // any of them.
        SiteServer.start();
        // Nulling each singleton's static instance before init gives every test its own
        // PreferencesMan, database and file cache objects rather than the previous test's.
        for (Class<?> k : new Class<?>[]{PreferencesMan.class, DataBaseSqlite.class, FileCache.class}) {
            ReflectionHelpers.setStaticField(k, "instance", null);
        }
        PreferencesMan.init(c);
        DataBaseSqlite.init(c);
        FileCache.init(c);
        // Clearing set here means a leftover bitmap from another test can never pass as this
        // test's wallpaper; 64x48 is also the size of the pictures the SD-card test draws.
        TestWallpaper.set = null;
        TestWallpaper.width = 64;
        TestWallpaper.height = 48;
        prefs = PreferenceManager.getDefaultSharedPreferences(c);
        // The interval of 30 comes back in the boot test as 30 * 60 * 1000 = 1,800,000 ms, so the
        // preference is in minutes.
        prefs.edit().putBoolean("auto_enabled", true).putInt("auto_changing_interval", 30).commit();
        // Tests start online; the offline test switches this off and back on in a finally block.
        online(true);
    }

    /**
     * Online installs a connected Wi-Fi NetworkInfo as the active network; offline sets no active
     * network at all.
     */
    private void online(boolean on) {
        shadowOf(c.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Every source uses goodfon; catalog, filter and isort only matter for position 0, and the
     * folder only for SDCARD.
     */
    private void source(int menuPosition, int catalog, String filter, int isort, String folder) {
        prefs.edit().putInt("auto_menu_position", menuPosition).putInt("auto_site", SitesManager.Site.goodfon.ordinal())
                .putInt("auto_catalog", catalog).putString("auto_filter", filter).putInt("auto_isort", isort)
                .putString("auto_foldername", folder).commit();
        // commit writes the values synchronously before reInit runs; the tests then expect the
        // next alarm to start from the new source's first item.
        AutoChangeService.reInit(c);
    }

    /** The alarm goes off: its PendingIntent's intent is handled by a fresh AutoChangeService, which then ends. */
    private Bitmap alarm() {
        // Rather than building an intent by hand, the test schedules the real repeating alarm and
        // takes the intent saved in its PendingIntent, so it checks what the system would deliver.
        AlarmScheduledReceiver.scheduleRepeat(c, true);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(c.getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // create() runs the service's own setup; onHandleIntent is then called directly on the
        // test thread, so the wallpaper is already set, or not, when it returns.
        ServiceController<AutoChangeService> sc = Robolectric.buildService(AutoChangeService.class, intent).create();
        TestWallpaper.set = null;
        sc.get().onHandleIntent(intent);
        sc.destroy();
        return TestWallpaper.set;
    }

    /**
     * The first page of goodfon for the same catalog, filter and sort as the source, which is the
     * list the service is expected to walk in order.
     */
    private static List<ItemInfo> site(int catalog, String filter, int isort) {
        return LinksDownloader.createLinksDownloader(SitesManager.Site.goodfon, 1, catalog, filter, isort, false).downloadLinks();
    }

    /**
     * The file the cache keeps for the item's original-size image; the saved-source test downloads
     * into these files itself.
     */
    private static File cached(ItemInfo ii) {
        return FileCache.getInstance().get(ii, ItemLoadState.original_size);
    }

    /**
     * Only the centre pixel is read; s takes 0, 8 and 16, comparing blue, green and red in turn
     * with a tolerance of 12 and ignoring alpha. For rgb 0xFF8000 the expected bytes are 0x00,
     * 0x80 and 0xFF.
     */
    private static void assertColour(int rgb, Bitmap b) {
        int p = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        for (int s = 0; s < 24; s += 8) assertEquals(rgb >> s & 255, p >> s & 255, 12);
    }

    /**
     * Passes only if the item's original is in the cache with some bytes and the wallpaper shows
     * the colour the Catalogue gives for the item's sid.
     */
    private static void assertItem(ItemInfo ii, Bitmap wallpaper) {
        assertTrue(cached(ii).length() > 0);
        assertColour(Catalogue.byId(ii.sid).rgb, wallpaper);
    }

    /** The fill-in intent the widget host merges into the click template. */
    private static Intent fillInIntent(RemoteViews rv, View v) throws Exception {
        // Reads the private action list of RemoteViews by reflection and takes the first action
        // whose class is SetOnClickResponse; getLaunchOptions(v).first is the fill-in intent. It
        // returns null when the views have no such action.
        Field actions = RemoteViews.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        for (Object a : (List<?>) actions.get(rv)) {
            if (a.getClass().getSimpleName().equals("SetOnClickResponse")) {
                Field r = a.getClass().getDeclaredField("mResponse");
                r.setAccessible(true);
                return ((RemoteViews.RemoteResponse) r.get(a)).getLaunchOptions(v).first;
            }
        }
        return null;
    }

    @Test
    public void internetSourceSetsTheSiteItemsOneAfterAnother() {
        source(0, 1, "sunset", 1, "");
        List<ItemInfo> list = site(1, "sunset", 1);
        // the first alarm after Set takes the first item of the site's first page
        assertItem(list.get(0), alarm());
        // The service must record when it changed the wallpaper; within the last minute counts as
        // this alarm.
        assertTrue(System.currentTimeMillis() - PreferencesMan.getLastTimeChanged(c) < 60000);
        // The next two alarms must take items 1 and 2 of the same page, in order.
        for (int k = 1; k <= 2; k++) assertItem(list.get(k), alarm());
    }

    @Test
    public void savedAppliedAndFavouriteSourcesGoRoundTheirItems() {
        List<ItemInfo> list = site(0, "", 0);
        DataBaseSqlite db = DataBaseSqlite.getInstance();
        // The originals of the first six items are downloaded into the cache first, since
        // assertItem needs each cached file to have bytes.
        for (ItemInfo ii : list.subList(0, 6)) assertTrue(NetworkUtils.downloadToFile(cached(ii), ii.url_original, ii));
        // Pairs of items go to each source: 0 and 1 added with 666, 2 and 3 added with 0 and then
        // applied, 4 and 5 put into favourites.
        db.addItem(list.get(0), 666);
        db.addItem(list.get(1), 666);
        for (int k = 2; k < 4; k++) {
            db.addItem(list.get(k), 0);
            db.addApplyLast();
        }
        db.putToFavs(list.subList(4, 6));
        // For source index s the pair is items 2s and 2s+1. Newest first gives 2s+1, then 2s, then
        // back round to 2s+1. For APPLIED (s = 1) that is items 3, 2, 3.
        int[] sources = {SAVED, APPLIED, FAV};
        for (int s = 0; s < 3; s++) {
            source(sources[s], 0, "", 0, "");
            // newest first
            assertItem(list.get(2 * s + 1), alarm());
            assertItem(list.get(2 * s), alarm());
            assertItem(list.get(2 * s + 1), alarm());
        }
    }

    @Test
    public void appliedAndSavedSourcesTakeTheOriginalLoadedOnTheFullImageScreen() throws Exception {
        // The full-image screen from FullImageActivityTest is reused to apply and then save the
        // item it shows, the way a user would.
        FullImageActivityTest screen = new FullImageActivityTest();
        screen.freshApp();
        FullImageActivity a = screen.open();
        screen.loadOriginal(a);
        FullImageActivityTest.startApplyMode(a).performIdentifierAction(R.id.menu_wall_apply, 0);
        // Saving starts only after the apply has set the wallpaper.
        FullImageActivityTest.until(() -> TestWallpaper.set != null);
        shadowOf(a).clickMenuItem(R.id.menu_save);
        // The newest applied item is the one shown on the screen; both the applied and the saved
        // source must then set its original.
        ItemInfo shown = DataBaseSqlite.getInstance().getFromApply().get(0);
        for (int s : new int[] {APPLIED, SAVED}) {
            source(s, 0, "", 0, "");
            assertItem(shown, alarm());
        }
    }

    @Test
    public void sdFolderSourceSetsEachPictureBlurredWhenAsked() throws Exception {
        File dir = new File(c.getFilesDir(), "pictures");
        dir.mkdirs();
        // Picture 0 is black with a white right half and picture 1 the reverse, each 64x48, with
        // the edge between halves at x = 32.
        for (int k = 0; k < 2; k++) {
            Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            b.eraseColor(k == 0 ? Color.BLACK : Color.WHITE);
            Paint p = new Paint();
            p.setColor(k == 0 ? Color.WHITE : Color.BLACK);
            new Canvas(b).drawRect(32, 0, 64, 48, p);
            try (FileOutputStream out = new FileOutputStream(new File(dir, k + ".png"))) {
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        source(SDCARD, 0, "", 0, dir.getAbsolutePath());
        prefs.edit().putInt("auto_blur", 10).commit();
        Bitmap a = alarm(), b = alarm();
        // Pixel (2, 24) lies well inside the left half, so different reds show that the two alarms
        // set different pictures.
        assertTrue(Color.red(a.getPixel(2, 24)) != Color.red(b.getPixel(2, 24)));
        for (Bitmap w : new Bitmap[] {a, b}) {
            // Pixel (31, 24) sits just left of the black-white edge; with blur 10 its red must be
            // mixed to between 20 and 235, not left near 0 or 255.
            int edge = Color.red(w.getPixel(31, 24));
            assertTrue("blurred edge " + edge, edge > 20 && edge < 235);
        }
        // the largest blur shrinks a picture this small to a pixel before blurring it
        prefs.edit().putInt("auto_blur", 100).commit();
        // This passes as long as the largest blur still gives a wallpaper.
        assertNotNull(alarm());
    }

    @Test
    public void offlineOrWithNothingToTakeTheServiceSetsNoWallpaper() throws Exception {
        prefs.edit().putInt("auto_blur", 10).commit();
        source(0, 1, "sunset", 1, "");
        // Offline with the server stopped, the internet source has nothing to fetch; the finally
        // block restores both so the later checks and tests can use them.
        online(false);
        SiteServer.stop();
        try {
            assertNull(alarm());
        } finally {
            SiteServer.start();
            online(true);
        }
        // No item has been saved in this test, so the saved source is empty.
        source(SAVED, 0, "", 0, "");
        assertNull(alarm());
        // A filter matching no item gives an empty list.
        source(0, 1, "no-such-word", 1, "");
        assertNull(alarm());
        File dir = new File(c.getFilesDir(), "unreadable");
        dir.mkdirs();
        // A folder whose only file is not an image leaves the folder source with nothing it can
        // decode.
        try (FileOutputStream out = new FileOutputStream(new File(dir, "broken.png"))) {
            out.write("not a picture".getBytes());
        }
        source(SDCARD, 0, "", 0, dir.getAbsolutePath());
        assertNull(alarm());
    }

    @Test
    public void bootReArmsTheAlarmWithTheStoredIntervalOnlyWhenEnabled() {
        ShadowAlarmManager am = shadowOf(c.getSystemService(AlarmManager.class));
        // The broadcast is queued on the main looper; idling it delivers the broadcast before the
        // alarm is checked.
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = am.peekNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        // 30 minutes from setUp: 30 * 60 * 1000 = 1,800,000 ms.
        assertEquals(30 * 60 * 1000, alarm.interval);
        assertEquals(AutoChangeService.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // Once disabled, a boot must leave no alarm at all, not merely a different one.
        prefs.edit().putBoolean("auto_enabled", false).commit();
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(am.getScheduledAlarms().isEmpty());
    }

    @Test
    public void widgetShowsViewedAndAutoChangedItemsAndATapOpensTheItem() throws Exception {
        AppWidgetManager awm = AppWidgetManager.getInstance(c);
        // The widget is created from the real provider and layout; its stack view must be present.
        int id = shadowOf(awm).createWidget(AutoChangerWidgetProvider.class, R.layout.widget_layout);
        assertNotNull(shadowOf(awm).getViewFor(id).findViewById(R.id.stackView));
        // Item 5 of the plain list is added with 0 as the viewed item, and one alarm on the sunset
        // source adds an auto-changed one.
        ItemInfo viewed = site(0, "", 0).get(5);
        DataBaseSqlite.getInstance().addItem(viewed, 0);
        source(0, 1, "sunset", 1, "");
        alarm();
        // The factory is built from the same bind intent the widget host would send, carrying the
        // widget id.
        Intent bind = new Intent(c, AutoChangerRemoteViewsService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        RemoteViewsService.RemoteViewsFactory f = Robolectric.setupService(AutoChangerRemoteViewsService.class)
                .onGetViewFactory(bind);
        f.onCreate();
        f.onDataSetChanged();
        // One row for the viewed item plus one for each auto-changed item.
        assertEquals(1 + DataBaseSqlite.getInstance().getFromAutoItems().size(), f.getCount());
        assertTrue(f.hasStableIds() && f.getItemId(0) != f.getItemId(1));
        RemoteViews rv = f.getViewAt(0);
        // Each row's views are applied to a throwaway parent so the image view can be checked for
        // a drawable.
        ImageView item = (ImageView) rv.apply(c, new FrameLayout(c)).findViewById(R.id.widget_image_view);
        assertNotNull(item.getDrawable());
        View stack = shadowOf(awm).getViewFor(id).findViewById(R.id.stackView);
        ((PendingIntent) stack.getTag()).send(c, 0, fillInIntent(rv, item));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(c).getNextStartedActivity();
        assertEquals(FullImageActivity.class.getName(), started.getComponent().getClassName());
        // The opened screen must get the viewed item, so row 0 is the viewed one.
        ItemInfo shown = started.getBundleExtra("com.braneno.goodfonandroid.CLICK_ACTION")
                .getParcelable("com.braneno.goodfonandroid.CLICK_ACTION");
        assertEquals(viewed.url_original, shown.url_original);
        f.onDestroy();
    }
}
