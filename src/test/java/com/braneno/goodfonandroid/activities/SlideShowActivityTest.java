/*
 * Runs the slideshow activity under Robolectric after loading two catalogs from SiteServer, then
 * watches which cached bitmap the image view holds. The slideshow's worker and scroller threads
 * run on real time, so the helpers pump the main looper in step with the wall clock. Each test
 * calls start before using the activity, and the @After method tears down whatever controller is
 * left. Thread helpers scan live stack traces to tell whether the worker, scroller or Timer
 * threads are still running.
 */
package com.braneno.goodfonandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.TestWallpaper;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.interfaces.LinksDownloadedListenerInterface;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.threads.LinksDownloaderAsync;
import com.braneno.goodfonandroid.threads.SlideShowScroller;
import com.braneno.goodfonandroid.threads.SlideShowWorker;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The slideshow, opened as the main screen's menu opens it, against the site stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestWallpaper.class)
public class SlideShowActivityTest {
    private ActivityController<SlideShowActivity> controller;
    private SlideShowActivity activity;
    private List<ItemInfo> items;
    /**
     * Static, so only the first test in the JVM builds the throwaway activity.
     */
    private static boolean warm;

    /** What the main screen does before its menu opens the slideshow: caches, grids of catalog 0 and search "sunset". */
    private void start(String interval, String effect, boolean fullscreen) throws Exception {
        standin.SiteServer.start();
        Application app = RuntimeEnvironment.getApplication();
        MainScreenTest.resetApp();
        // Screen sizes read through the TestWallpaper shadow that the config installs.
        TestWallpaper.width = 720;
        TestWallpaper.height = 1280;
        MemoryCache.init(app);
        LinksHolder.getInstance().readResources(app);
        PreferencesMan.init(app);
        DataBaseSqlite.init(app);
        FileCache.init(app);
        // These are written before the activity is built, so its creation sees the chosen
        // interval, effect and fullscreen setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_slideshow_interval", interval)
                .putString("pref_slideshow_effect", effect).putBoolean("pref_slideshow_fullscreen", fullscreen).commit();
        // The search filter that the activity's title is later checked against.
        LinksHolder.getInstance().setFilter("sunset");
        // Loads page 1 of catalogs 0 and 1 in turn, blocking on get() so the pages are in
        // LinksHolder before the activity starts. The listener records the last page for that
        // catalog.
        for (final int catalog : new int[] {0, 1}) {
            LinksHolder.getInstance().setCatalog(catalog);
            new LinksDownloaderAsync(new LinksDownloadedListenerInterface() {
                public void failedDownload() {}
                public void successDownloaded(int last) {
                    LinksHolder.getInstance().setLastPageLoadedCatalog(catalog, last);
                }
            }, catalog, 1).execute().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The items stored under key 1, the last catalog loaded, are the ones expected to be shown
        // in order. The steps below need more than three.
        items = LinksHolder.getInstance().getPages().get(1);
        assertTrue(items.size() > 3);
        // the first activity of a JVM takes seconds to show, while the slides already run: pay that first
        if (!warm) Robolectric.buildActivity(SlideShowActivity.class).create().visible().destroy();
        warm = true;
        controller = Robolectric.buildActivity(SlideShowActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() {
        // Pausing, stopping and destroying lets the slideshow's threads end between tests. Setting
        // controller to null makes a second call, from a test or from @After, do nothing.
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    private ImageView imageView() {
        return (ImageView) activity.findViewById(R.id.slideshowImageView);
    }

    private Bitmap shown() {
        BitmapDrawable d = (BitmapDrawable) imageView().getDrawable();
        // null until the first slide has been set.
        return d == null ? null : d.getBitmap();
    }

    private Bitmap item(int i) {
        // The bitmap cached under the item's big URL, or null while it is not loaded. Shown slides
        // are compared by identity against this object.
        return MemoryCache.getInstance().get(items.get(i).url_big);
    }

    /** Runs the UI (Robolectric's clock moves on with real time) until item i is shown; the real ms it took. */
    private long waitShown(int i, long maxMs) throws Exception {
        // Each round sleeps 20 ms of real time and advances the looper by 600 ms, so scheduled
        // slide changes come due. It returns the real time elapsed.
        long t0 = System.currentTimeMillis();
        while (System.currentTimeMillis() - t0 < maxMs) {
            if (shown() != null && shown() == item(i)) return System.currentTimeMillis() - t0;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        }
        throw new AssertionError("item " + i + " not shown in " + maxMs + " ms");
    }

    private void idleReal(long ms) throws Exception {
        // Advances the looper by 100 ms for every 20 ms of real sleep until ms real milliseconds
        // have passed.
        for (long t0 = System.currentTimeMillis(); System.currentTimeMillis() - t0 < ms; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private void click(int id) {
        shadowOf(activity).clickMenuItem(id);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String effect(Animation a) {
        // Fade is a bare AlphaAnimation, while slide and rotate are sets with a translate or a
        // rotate part; anything else gives "?".
        if (a instanceof AlphaAnimation) return "fade";
        for (Animation part : ((AnimationSet) a).getAnimations()) {
            if (part instanceof TranslateAnimation) return "slide";
            if (part instanceof RotateAnimation) return "rotate";
        }
        return "?";
    }

    @Test
    public void itemsOfTheLastCatalogChangeInOrderAtTheIntervalWithEachEffect() throws Exception {
        for (String effect : new String[] {"slide", "fade", "rotate", "random"}) {
            start("1", effect, false);
            assertEquals("sunset", activity.getSupportActionBar().getTitle());
            waitShown(0, 30000);
            // Two changes taking at least 1500 ms of real time shows the interval "1" is waited
            // out, rather than slides flipping as soon as they load.
            long took = waitShown(1, 10000) + waitShown(2, 10000);
            assertTrue(effect + " took " + took, took >= 1500);
            for (Animation a : shadowOf(imageView()).getAnimations()) {
                String used = effect(a);
                // random passes if every animation is one of the three named effects.
                assertTrue(effect + " gave " + used, effect.equals(used) || effect.equals("random") && !used.equals("?"));
            }
            stop();
        }
    }

    @Test
    public void nextAndPreviousStep() throws Exception {
        // Interval "60" keeps automatic changes from interfering with the next and previous steps.
        start("60", "fade", false);
        waitShown(0, 30000);
        click(R.id.menu_slideshow_next);
        waitShown(1, 10000);
        click(R.id.menu_slideshow_next);
        waitShown(2, 10000);
        click(R.id.menu_slideshow_prev);
        waitShown(1, 10000);
    }

    @Test
    public void pauseStopsAndResumeGoesOn() throws Exception {
        start("1", "slide", false);
        waitShown(0, 30000);
        click(R.id.menu_slideshow_pause);
        // 2.5 s of real time after the pause, the first item must still be shown.
        idleReal(2500);
        assertSame(item(0), shown());
        click(R.id.menu_slideshow_resume);
        waitShown(1, 10000);
    }

    @Test
    public void leavingDropsTheSlideWaitingToBeShown() throws Exception {
        // the next slide is loaded and waits out the interval, or waits for resume after a pause
        for (boolean paused : new boolean[] {false, true}) {
            // Unpaused, interval "60" keeps the loaded slide waiting. Paused, a short interval is
            // fine because the pause holds the slide anyway.
            start(paused ? "1" : "60", "fade", false);
            waitShown(0, 30000);
            if (paused) click(R.id.menu_slideshow_pause);
            // Waits up to 10 s until the second slide is cached, that is, loaded and waiting.
            for (long t0 = System.currentTimeMillis(); item(1) == null && System.currentTimeMillis() - t0 < 10000; ) idleReal(100);
            controller.pause();
            idleReal(1500);
            // After pause and 1.5 s more, the waiting slide must not have been put on screen.
            assertSame(item(0), shown());
            controller.stop().destroy();
            controller = null;
        }
    }

    @Test
    public void theScrollerStartedAgainKeepsPanning() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Threads already running scroller code are noted first, so only new ones are counted.
        Set<Thread> before = threads(SlideShowScroller.class);
        SlideShowScroller scroller = new SlideShowScroller(new ScrollView(app), new HorizontalScrollView(app), new ImageView(app));
        scroller.start();
        scroller.start();
        // past its 5 s wait between pans
        Thread.sleep(5500);
        Set<Thread> now = threads(SlideShowScroller.class);
        now.removeAll(before);
        // Calling start twice must leave exactly one new thread running scroller code.
        assertEquals(1, now.size());
        scroller.interrupt();
    }

    @Test
    public void fullScreenToggles() throws Exception {
        start("60", "fade", true);
        click(R.id.menu_slideshow_fullscreen);
        // The menu item sets FLAG_FULLSCREEN, and a second click clears it.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        click(R.id.menu_slideshow_fullscreen);
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // with pref_slideshow_fullscreen the action bar hides itself after 3 s, and a tap shows it
        idleReal(3500);
        assertFalse(activity.getSupportActionBar().isShowing());
        long now = SystemClock.uptimeMillis();
        // A single down event at (5, 5) on the image counts as the tap.
        imageView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idleReal(500);
        assertTrue(activity.getSupportActionBar().isShowing());
    }

    /** A thread runs code of the class (the worker's thread takes other names while it loads). */
    private static boolean running(Class<?> c) {
        // Looks for frames of the class in each thread's stack rather than at thread names.
        return !threads(c).isEmpty();
    }

    private static Set<Thread> threads(Class<?> c) {
        Set<Thread> threads = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            for (StackTraceElement e : t.getValue()) if (e.getClassName().equals(c.getName())) threads.add(t.getKey());
        return threads;
    }

    private static Set<Thread> timers() {
        Set<Thread> timers = new HashSet<>();
        // java.util.TimerThread is not a public class, so Timer threads are found by the class
        // name.
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getClass().getName().equals("java.util.TimerThread")) timers.add(t);
        return timers;
    }

    @Test
    public void homeEndsIt() throws Exception {
        // Timer threads that exist before the test are noted so the last check ignores them.
        Set<Thread> timersBefore = timers();
        start("1", "fade", false);
        // one left before its menu was made
        Robolectric.buildActivity(SlideShowActivity.class).create().start().resume().pause().stop().destroy();
        waitShown(0, 30000);
        assertTrue(running(SlideShowWorker.class) && running(SlideShowScroller.class));
        // The home item finishes the activity; the worker and scroller threads then get up to 8 s
        // to end.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
        for (long t0 = System.currentTimeMillis(); System.currentTimeMillis() - t0 < 8000
                && (running(SlideShowWorker.class) || running(SlideShowScroller.class)); ) idleReal(100);
        assertFalse(running(SlideShowWorker.class) || running(SlideShowScroller.class));
        // the action bar timers end with their activities
        stop();
        // Waits up to 3 s for every Timer thread started during the test to end.
        for (long t0 = System.currentTimeMillis(); System.currentTimeMillis() - t0 < 3000 && !timersBefore.containsAll(timers()); ) Thread.sleep(50);
        assertTrue(timersBefore.containsAll(timers()));
    }
}
