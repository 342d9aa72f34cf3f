/*
 * Drives FullImageActivity under Robolectric with native graphics against a local SiteServer,
 * reached as the app reaches it: firstPage and open rebuild what the main screen and grid would
 * have left, namely the singletons, LinksHolder's page and item 0's thumbnail file, then launch
 * the activity with the tap's page and position extras. Each test works through the dashboard row,
 * the options menu or the apply action mode and waits with until, which steps the main looper and
 * clock while the app's worker threads finish. freshApp clears the static singletons before each
 * test, and TestWallpaper records the applied bitmap.
 */
package com.braneno.goodfonandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.braneno.bigimageview.BigSurfaceView;
import com.braneno.goodfonandroid.activities.FullImageActivity;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.services.DownloadService;
import com.braneno.goodfonandroid.sites.LinksDownloader;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.NetworkUtils;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Catalogue;
import standin.SiteServer;

/** The full-image screen, opened as a grid tap opens it, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = TestWallpaper.class)
public class FullImageActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The item under test: open sets it to the first goodfon item and the widget test to an imgur
     * one; the assertions compare the screen's output with its fields.
     */
    private ItemInfo item;

    @BeforeClass
    public static void server() {
        // Started once before any test in the class.
        SiteServer.start();
    }

    /** A fresh process: the app's singletons start empty, and the launcher asks for 640x480 wallpapers. */
    @Before
    public void freshApp() throws Exception {
        // Clearing the static instance fields drops the previous test's singletons, so no cache,
        // database or preferences object carries over.
        for (Class<?> c : new Class<?>[]{FileCache.class, DataBaseSqlite.class, PreferencesMan.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        // MemoryCache keeps its singleton in a field named INSTANCE, not instance.
        ReflectionHelpers.setStaticField(MemoryCache.class, "INSTANCE", null);
        // Cleared so the apply test can tell, by it turning non-null, when a wallpaper has been
        // set.
        TestWallpaper.set = null;
        TestWallpaper.width = 640;
        TestWallpaper.height = 480;
        // the native graphics' first file decode on a worker thread can abort the JVM: do one here first
        File warm = File.createTempFile("warm", ".png");
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(warm));
        BitmapRegionDecoder.newInstance(warm.getPath(), false);
        BitmapFactory.decodeFile(warm.getPath());
    }

    /** Runs the main looper (and the clock) until the condition holds; the app's workers run on their own threads. */
    public static void until(Callable<Boolean> condition) throws Exception {
        // Each round advances the looper clock 50 ms and then sleeps 50 ms of real time, so the
        // wait gives up after 400 rounds, about 20 s of each.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The condition is checked after idling, so results the workers posted to the main
            // thread have already run.
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** The main screen's part: its singletons and the first page of a site. */
    List<ItemInfo> firstPage(SitesManager.Site site) {
        // Initialises the singletons freshApp cleared and points LinksHolder at the site before
        // the first page is downloaded synchronously on the test thread.
        PreferencesMan.init(app);
        DataBaseSqlite.init(app);
        FileCache.init(app);
        LinksHolder.getInstance().setSite(site);
        return LinksDownloader.createLinksDownloader(site, 1, 0, "", 0, false).downloadLinks();
    }

    /** The grid's part: the first goodfon page in LinksHolder and item 0's thumbnail in the file cache; then the tap's intent. */
    public FullImageActivity open() {
        List<ItemInfo> links = firstPage(SitesManager.Site.goodfon);
        LinksHolder.getInstance().setItems(links, 0);
        item = links.get(0);
        // The thumbnail goes straight into the file cache's small_thumb file so the activity finds
        // it there; the assert fails the test if that download does.
        File small = FileCache.getInstance().get(item, ItemLoadState.small_thumb);
        assertTrue(NetworkUtils.downloadToFile(small, item.url_small, item));
        // The extras are the page and position a grid tap sends.
        Intent intent = new Intent().putExtra("page", 0).putExtra("position", 0);
        return Robolectric.buildActivity(FullImageActivity.class, intent).setup().get();
    }

    static View dashboard(FullImageActivity a) {
        // Asks the dashboard list's adapter for row 0 with no view to reuse and no parent; the
        // preview, tags and misc text are read from this row.
        return ((ListView) a.findViewById(R.id.listDashboard)).getAdapter().getView(0, null, null);
    }

    /** Taps the preview once the item is parsed, and runs the download service that the tap starts. */
    BigSurfaceView tapPreview(FullImageActivity a) throws Exception {
        final TextView misc = (TextView) dashboard(a).findViewById(R.id.dashboardMisc);
        until(() -> misc.getText().length() > 0);
        dashboard(a).findViewById(R.id.imageView).performClick();
        // The tap only starts DownloadService, and Robolectric runs no service by itself, so the
        // test builds it from the started intent and delivers one start command with flags 0 and
        // start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
        return (BigSurfaceView) a.findViewById(R.id.bigSurfaceView);
    }

    public BigSurfaceView loadOriginal(FullImageActivity a) throws Exception {
        final BigSurfaceView surface = tapPreview(a);
        // A file and a selection rectangle together mean the view holds the downloaded original
        // and has set up the part of it shown.
        until(() -> surface.getFile() != null && surface.getSelectionRect() != null);
        return surface;
    }

    public static Menu startApplyMode(FullImageActivity a) {
        shadowOf(a).clickMenuItem(R.id.menu_apply);
        // The apply action mode's menu is read by reflection from the action bar's mActionMode
        // field.
        return ((android.view.ActionMode) ReflectionHelpers.getField(a.getActionBar(), "mActionMode")).getMenu();
    }

    /** One or two fingers (x, y pairs) at a time after the gesture's start. */
    static MotionEvent touch(long down, long at, int action, float... xy) {
        // xy holds x, y pairs, so n is the finger count; pointer ids are 0 and 1 in order,
        // matching pointer index 1 in the POINTER_DOWN and POINTER_UP actions below.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // Event time is down + at, so at is milliseconds since the gesture began; meta and button
        // state 0, precision 1 on both axes, device, edge flags, source and flags 0.
        return MotionEvent.obtain(down, down + at, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    int itemColour() {
        // OR-ing in 0xFF000000 sets alpha to 255, as a pixel of an opaque decoded image has.
        return Catalogue.byId(item.sid).rgb | 0xFF000000;
    }

    static boolean near(int c1, int c2) {
        // Near means fully opaque and every channel within 11 of the other colour: red 100 against
        // 111 passes, against 112 fails.
        return Color.alpha(c1) == 255 && Math.abs(Color.red(c1) - Color.red(c2)) < 12
                && Math.abs(Color.green(c1) - Color.green(c2)) < 12 && Math.abs(Color.blue(c1) - Color.blue(c2)) < 12;
    }

    @Test
    public void openShowsPreviewBlurredBackgroundTagsAndInfo() throws Exception {
        final FullImageActivity a = open();
        final View d = dashboard(a);
        until(() -> ((ImageView) d.findViewById(R.id.imageView)).getDrawable() instanceof BitmapDrawable);
        final ImageView background = (ImageView) a.findViewById(R.id.backgroundImage);
        until(() -> background.getDrawable() instanceof BitmapDrawable);
        // The blurred background bitmap is expected at a width of 100 pixels.
        assertEquals(100, ((BitmapDrawable) background.getDrawable()).getBitmap().getWidth());
        final Gallery tags = (Gallery) d.findViewById(R.id.tag_grid);
        until(() -> tags.getAdapter() != null);
        // One tag view per tag of the item.
        assertEquals(item.tags.length, tags.getAdapter().getCount());
        String misc = ((TextView) d.findViewById(R.id.dashboardMisc)).getText().toString();
        assertTrue(misc, misc.startsWith(item.user + " / " + item.date));
        // a tag opens the main screen's search for it
        until(() -> tags.getChildCount() > 0);
        tags.performItemClick(tags.getChildAt(0), 0, 0);
        // A tag click finishes this screen and starts the main one with the tag's id in the tag
        // extra.
        until(() -> a.isFinishing());
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(GoodFonActivityMain.class.getName(), search.getComponent().getClassName());
        assertEquals(item.getTagsIds()[0], search.getStringExtra("tag"));
    }

    @Test
    public void widgetTapOpensItemWithItsComments() throws Exception {
        // Keeps the last first-page imgur item whose catalogue entry has exactly two comments; its
        // list then has three rows, with comment 0 at row 1.
        for (ItemInfo i : firstPage(SitesManager.Site.imgur)) {
            if (Catalogue.byId(i.sid).comments.size() == 2) item = i;
        }
        Bundle click = new Bundle();
        // The widget's click extra is a Bundle holding the item under the same key.
        click.putParcelable("com.braneno.goodfonandroid.CLICK_ACTION", item);
        Intent fromWidget = new Intent().putExtra("com.braneno.goodfonandroid.CLICK_ACTION", click);
        FullImageActivity first = Robolectric.buildActivity(FullImageActivity.class, fromWidget).create().get();
        // The first activity only forwards: it finishes and starts another, which the test builds
        // as a FullImageActivity from that intent.
        assertTrue(first.isFinishing());
        FullImageActivity a = Robolectric.buildActivity(FullImageActivity.class, shadowOf(first).getNextStartedActivity()).setup().get();
        final ListView list = (ListView) a.findViewById(R.id.listDashboard);
        until(() -> list.getAdapter().getCount() == 3);
        String text = ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.comment_text)).getText().toString();
        assertEquals(Catalogue.byId(item.sid).comments.get(0).text, text);
    }

    @Test
    public void tapPreviewDownloadsOriginalThatPansZoomsAndFlings() throws Exception {
        final FullImageActivity a = open();
        final BigSurfaceView surface = loadOriginal(a);
        assertEquals(View.VISIBLE, surface.getVisibility());
        // The ad place is hidden while the original is on screen; adPlaceAndHome shows it visible
        // before any download.
        assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
        assertEquals(item.filename_original, surface.getFile().getName());
        final Rect fit = surface.getSelectionRect();
        long t = SystemClock.uptimeMillis();
        // Pinch: the second finger lands at x=200, then the fingers spread from 80 px apart to 200
        // and then 280, so the view zooms in and the selection, the part of the image shown,
        // narrows below three quarters of its fitted width.
        surface.dispatchTouchEvent(touch(t, 0, MotionEvent.ACTION_DOWN, 120, 200));
        surface.dispatchTouchEvent(touch(t, 20, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120, 200, 200, 200));
        surface.dispatchTouchEvent(touch(t, 40, MotionEvent.ACTION_MOVE, 60, 200, 260, 200));
        surface.dispatchTouchEvent(touch(t, 60, MotionEvent.ACTION_MOVE, 20, 200, 300, 200));
        surface.dispatchTouchEvent(touch(t, 80, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 20, 200, 300, 200));
        surface.dispatchTouchEvent(touch(t, 100, MotionEvent.ACTION_UP, 20, 200));
        final Rect zoomed = surface.getSelectionRect();
        assertTrue(fit + " " + zoomed, zoomed.width() < fit.width() * 3 / 4);
        // A slow drag left by 100 px over 2 s pans without a fling; moving the finger left moves
        // the selection right while its top stays.
        t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(touch(t, 0, MotionEvent.ACTION_DOWN, 200, 200));
        surface.dispatchTouchEvent(touch(t, 500, MotionEvent.ACTION_MOVE, 150, 200));
        surface.dispatchTouchEvent(touch(t, 1000, MotionEvent.ACTION_MOVE, 100, 200));
        surface.dispatchTouchEvent(touch(t, 2000, MotionEvent.ACTION_UP, 100, 200));
        final Rect panned = surface.getSelectionRect();
        assertTrue(zoomed + " " + panned, panned.left > zoomed.left && panned.top == zoomed.top);
        // A fast drag right, 90 px in 30 ms, starts a fling: the selection keeps moving left after
        // release, so the test waits for it to pass 50 px beyond its position at release.
        t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(touch(t, 0, MotionEvent.ACTION_DOWN, 100, 200));
        surface.dispatchTouchEvent(touch(t, 10, MotionEvent.ACTION_MOVE, 130, 200));
        surface.dispatchTouchEvent(touch(t, 20, MotionEvent.ACTION_MOVE, 160, 200));
        surface.dispatchTouchEvent(touch(t, 30, MotionEvent.ACTION_UP, 190, 200));
        final Rect released = surface.getSelectionRect();
        until(() -> surface.getSelectionRect().left < released.left - 50);
    }

    @Test
    public void applySetsSelectionAsWallpaperWithBlurAndRecordsIt() throws Exception {
        final FullImageActivity a = open();
        final BigSurfaceView surface = loadOriginal(a);
        Menu mode = startApplyMode(a);
        // After menu_wall_11 the selection matches the 640x480 wallpaper size set in freshApp.
        mode.performIdentifierAction(R.id.menu_wall_11, 0);
        assertEquals(640, surface.getSelectionRect().width());
        assertEquals(480, surface.getSelectionRect().height());
        mode.performIdentifierAction(R.id.menu_wall_apply, 0);
        until(() -> TestWallpaper.set != null);
        assertEquals(640, TestWallpaper.set.getWidth());
        // The centre pixel 320,240 must carry the item's colour, so the applied wallpaper is the
        // picture and not a blank bitmap; the apply is also listed in the database.
        assertTrue(near(TestWallpaper.set.getPixel(320, 240), itemColour()));
        assertEquals(item.sid, DataBaseSqlite.getInstance().getFromApply().get(0).sid);
        // blur 1 from the bar still gives the picture, not a blank bitmap
        mode.performIdentifierAction(R.id.menu_blur, 0);
        SeekBar blur = (SeekBar) a.findViewById(R.id.seek_bar_blur);
        assertEquals(View.VISIBLE, blur.getVisibility());
        // The bar is set to 1, the smallest blur above 0.
        blur.setProgress(1);
        TestWallpaper.set = null;
        // the native graphics' first file decode on a worker thread can abort the JVM: do one here first
        File warm = File.createTempFile("warm", ".png");
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(warm));
        BitmapRegionDecoder.newInstance(warm.getPath(), false);
        BitmapFactory.decodeFile(warm.getPath());
        mode.performIdentifierAction(R.id.menu_wall_apply, 0);
        until(() -> TestWallpaper.set != null);
        assertTrue(near(TestWallpaper.set.getPixel(320, 240), itemColour()));
    }

    @Test
    public void saveCopiesOriginalToSaveFolderAndMarksIt() throws Exception {
        final FullImageActivity a = open();
        shadowOf(a).clickMenuItem(R.id.menu_save);
        // Before the original is downloaded, save only shows the wait toast.
        assertEquals(a.getString(R.string.wait_for_download), ShadowToast.getTextOfLatestToast());
        loadOriginal(a);
        shadowOf(a).clickMenuItem(R.id.menu_save);
        // The copy keeps the original's file name inside the cache's save folder.
        File saved = new File(FileCache.getInstance().getSaveDir(), item.filename_original);
        assertTrue(saved.length() > 0);
        assertEquals(a.getString(R.string.fia_saved) + " " + saved.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        // The save is recorded in the database under index 666.
        assertEquals(item.sid, DataBaseSqlite.getInstance().getFromIndex(666).get(0).sid);
    }

    @Test
    public void shareSendsFileAndPutsPageOnClipboard() throws Exception {
        final FullImageActivity a = open();
        final BigSurfaceView surface = loadOriginal(a);
        shadowOf(a).clickMenuItem(R.id.menu_share);
        ClipboardManager clip = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(item.url_site, clip.getPrimaryClip().getItemAt(0).getText().toString());
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(surface.getFile().getAbsolutePath(), ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    @Test
    public void tagsListSiteAndCopyrightMenus() throws Exception {
        final FullImageActivity a = open();
        loadOriginal(a);
        shadowOf(a).clickMenuItem(R.id.menu_tags);
        AlertDialog tags = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(item.tags.length, tags.getListView().getAdapter().getCount());
        shadowOf(tags).clickOnItem(1);
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(item.getTagsIds()[1], search.getStringExtra("tag"));
        shadowOf(a).clickMenuItem(R.id.menu_site);
        assertEquals(item.url_site, shadowOf(a).getNextStartedActivity().getDataString());
        shadowOf(a).clickMenuItem(R.id.menu_copyright);
        assertEquals(a.getResources().getStringArray(R.array.copyrights)[item.site_id],
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void favouriteIsRecorded() throws Exception {
        final FullImageActivity a = open();
        shadowOf(a).clickMenuItem(R.id.menu_fav);
        assertEquals(item.sid, DataBaseSqlite.getInstance().getFromFav().get(0).sid);
    }

    @Test
    public void originalAtChosenSizeDownloadsWithNotification() throws Exception {
        final FullImageActivity a = open();
        // sizes with no x still open the dialog
        final String sizes = item.sizes;
        item.sizes = "1920";
        shadowOf(a).clickMenuItem(R.id.menu_original);
        ShadowDialog.getLatestDialog().dismiss();
        item.sizes = sizes;
        shadowOf(a).clickMenuItem(R.id.menu_original);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The original-size box starts unchecked, so the size bars are shown and can be set.
        assertFalse(((CheckBox) dialog.findViewById(R.id.checkBox1)).isChecked());
        ((SeekBar) dialog.findViewById(R.id.download_dialog_width_seek)).setProgress(800);
        ((SeekBar) dialog.findViewById(R.id.download_dialog_height_seek)).setProgress(600);
        // OK remembers 800x600 in the preferences and starts the download under the file name
        // SitesManager gives that size.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final File file = FileCache.getInstance().getSavedFile(SitesManager.getFileNameForSize(item, "800x600"));
        final NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the file has data and the first notification's text is the file's path.
        until(() -> file.length() > 0 && !shadowOf(nm).getAllNotifications().isEmpty()
                && file.getAbsolutePath().equals(shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText()));
        assertEquals(a.getString(R.string.fia_saved) + " " + file.getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertEquals("800x600", PreferencesMan.getDownloadWidth(a, 0) + "x" + PreferencesMan.getDownloadHeight(a, 0));
    }

    @Test
    public void failedDownloadSaysSoAndShowsNothing() throws Exception {
        final FullImageActivity a = open();
        // Points the original URL at a different id, which the test expects the download to fail
        // for.
        item.url_original = item.url_original.replace(item.sid, "999999");
        final BigSurfaceView surface = tapPreview(a);
        until(() -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(surface.getFile());
        assertEquals(View.GONE, surface.getVisibility());
        // With no file, share shows the same wait toast as save does before a download.
        shadowOf(a).clickMenuItem(R.id.menu_share);
        assertEquals(a.getString(R.string.wait_for_download), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adPlaceAndHome() throws Exception {
        final FullImageActivity a = open();
        // The ad place is visible while no original has been shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
        // The home button finishes the screen.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(a.isFinishing());
    }
}
