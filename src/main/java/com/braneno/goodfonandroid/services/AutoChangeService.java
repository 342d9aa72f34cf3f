/*
 * Changes the wallpaper in the background each time its intent arrives. onCreate initializes
 * shared singletons (link resources, preferences, database, file cache) and prepares a partial
 * wake lock. onHandleIntent holds that lock while it logs in to the configured site if credentials
 * are stored, asks a StateBundle for the next image file with up to ten attempts, and scales and
 * optionally blurs that image into the wallpaper. It then stamps the change time, which
 * AlarmScheduledReceiver.checkScheduleNext compares against, and refreshes the widget. onDestroy
 * closes the database and releases the lock if it is still held.
 */
package com.braneno.goodfonandroid.services;

import android.app.IntentService;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.PowerManager;

import com.braneno.bigimageview.BlurImage;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.fragments.FragmentNavigationManager;
import com.braneno.goodfonandroid.services.autobundle.StateBundle;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.LoginTask;
import com.braneno.goodfonandroid.utils.BitmapUtils;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.Utils;
import com.braneno.goodfonandroid.widget.AutoChangerWidgetProvider;

import java.io.File;
import java.io.IOException;

import org.apache.http.NameValuePair;

public class AutoChangeService extends IntentService {
    private static final String SERVICE_NAME = AutoChangeService.class.getSimpleName();

    private PowerManager.WakeLock wakeLock;
    public AutoChangeService() {
        super(SERVICE_NAME);
    }

    /**
     * Builds a StateBundle from the stored download options, calls its reInit and saves it, so the
     * next onHandleIntent starts from the saved result.
     */
    public static void reInit(Context con) {
        AutoChangeService.DownloadOptions dopts = PreferencesMan.readDownloadOptions(con);
        StateBundle sb =StateBundle.create(con, dopts);
        sb.reInit();
        sb.save();
    }

    /*Returns true if successful */
    private static boolean applyRescaledBitmap(File file, WallpaperManager wm, int rad) {
        // Loads the file scaled to the wallpaper manager's desired minimum size, blurs it into a
        // new ARGB_8888 bitmap when rad is positive, and sets the result as the wallpaper. res
        // becomes true whenever no OutOfMemoryError or IOException is thrown, including when the
        // loader returns null and nothing is set.
        boolean res  = false;
        Bitmap bmp = null;
        try {
            int desiredHeight = wm.getDesiredMinimumHeight();
            int desiredWidth = wm.getDesiredMinimumWidth();
            bmp = BitmapUtils.loadScaledBitmap(file, desiredWidth, desiredHeight);
            if (rad > 0 && bmp != null) {
                Bitmap output = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(),
                        Bitmap.Config.ARGB_8888);
                BlurImage.getInstance().blurBitmapRs(bmp, output, rad);
                // The unblurred source is recycled at once and replaced by the blurred copy, so
                // only one full-size bitmap is held when setBitmap runs.
                bmp.recycle();
                bmp = output;
            }
            if (bmp != null) {
                wm.setBitmap(bmp);
            }
            res = true;
        } catch(OutOfMemoryError ex) {
            Utils.log("could not load wallpaper, out of memory");
            if (bmp != null) {
                bmp.recycle();
                bmp = null;
                // After an out-of-memory failure the bitmap is freed and a collection is
                // requested; res stays false.
                Utils.gc();
            }
        } catch (IOException ex)       {
            Utils.logEx("could not apply bitmap ", ex);
        } finally {
            // Recycles whatever bitmap is still held, whether setBitmap succeeded or an
            // IOException was thrown.
            if (bmp != null) {
                bmp.recycle();
                bmp = null;
            }
        }
        return res;
    }

    @Override
    public void onDestroy()  {
        Utils.log("service on destroy");
        DataBaseSqlite.getInstance().close();
        super.onDestroy();
        // The lock is checked first because onHandleIntent normally releases it already.
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    @Override
    public void onCreate() {
        PowerManager powManager =(PowerManager)getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off, covering the login,
        // fetching and decoding work.
        wakeLock = powManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, AutoChangeService.class.getName());
        Utils.log("service on create");
        Context c = getApplicationContext();
        LinksHolder.getInstance().readResources(c);
        PreferencesMan.init(c);
        DataBaseSqlite.init(c);
        FileCache.init(c);
        // The singletons are set up before super.onCreate, so they exist before any intent is
        // handled.
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Acquired only if it is not already held, and released at the end of this method.
        if (!wakeLock.isHeld()) {
            wakeLock.acquire();
        }
        Utils.log("auto changer intent come");
        Context c = getApplicationContext();
        BlurImage.initInstance(c);

        Boolean isAutoEnabled =  PreferencesMan.getIsAutoEnabled(c);
        if (isAutoEnabled) {
            DownloadOptions dopts = PreferencesMan.readDownloadOptions(c);
            StateBundle sb = StateBundle.create(c, dopts);
            SitesManager.Site site = dopts.site;
            NameValuePair pair = PreferencesMan.getUserPass(site, c);
            if (pair != null) {
                // The login runnable runs synchronously on this worker thread, so the login step
                // finishes before any item is fetched.
                Runnable login = LoginTask.newLoginRunnable(site, pair.getName(), pair.getValue(), null);
                login.run();
            }
            File resultFile = null;
            final int numRetries = 10;
            boolean isOffline = false;
            // Each attempt advances and saves the position even when it fails, so a failed item is
            // not tried again and the next alarm resumes after it. Example: if the first two items
            // return null while the device is online, the third call gets the next position; if
            // the network is down, the loop stops at once.
            for (int i=0; i < numRetries; ++i) {
                resultFile = sb.getItem();
                sb.nextPosition();
                sb.save();
                if (resultFile != null) {
                    break;
                } else {
                    Utils.log("could not get item  bundle: " + sb.printFields());
                    if (NetworkUtils.isInternetDisconnected(c)) {
                        isOffline = true;
                        break;
                    }
                }
            }
            // the wallpaper is skipped only when retrying stopped because the network is down
            if (!isOffline) {
                int radius = PreferencesMan.getBlurRadius(c);
                WallpaperManager wm = WallpaperManager.getInstance(c);
                applyRescaledBitmap(resultFile, wm, radius);
            }
        }
        // The change time is recorded even when auto change is disabled or the device was offline,
        // and checkScheduleNext measures elapsed time from this value.
        PreferencesMan.setLastTimeChanged(c);
        AutoChangerWidgetProvider.callUpdateWidget(c);
        if (wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    /**
     * Immutable snapshot of the auto-change source settings read from preferences; ordinal must be
     * a valid index into NavigationItem.values(), from which menuPosition is resolved.
     */
    public static final class DownloadOptions{
        public final int catalog;
        public final int isort;
        public final SitesManager.Site site;
        public final String filter;
        public final boolean isNsfwEnabled;
        public final String fileName;
        public final FragmentNavigationManager.NavigationItem menuPosition;

        public DownloadOptions(int catalog, int isort, SitesManager.Site site, String filter,
                               boolean isNsfwEnabled, int ordinal, String fileName) {
            this.catalog = catalog;
            this.isort = isort;
            this.site = site;
            this.filter = filter;
            this.isNsfwEnabled = isNsfwEnabled;
            this.fileName = fileName;
            this.menuPosition = FragmentNavigationManager.NavigationItem.values()[ordinal];
        }
    }
}
