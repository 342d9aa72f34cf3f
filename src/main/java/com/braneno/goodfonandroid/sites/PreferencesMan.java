/*
 * Reads and writes the app's settings in the default SharedPreferences: per-site credentials and
 * login switches, auto-change wallpaper options, save path, cache size, download dimensions and
 * on-close flags. Most members are static helpers that look up the preferences from a Context on
 * every call. The instance methods at the end work on a singleton that init must create before
 * getInstance is called. Logins chain isNeedLogin, then getUserPass, then a LoginTask runnable
 * started on an executor or a new thread. readPreferences is the startup path that pushes NSFW,
 * screen-size and thumbnail values into LinksHolder.
 */
package com.braneno.goodfonandroid.sites;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Display;

import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.services.AutoChangeService;
import com.braneno.goodfonandroid.services.autobundle.StateBundle;
import com.braneno.goodfonandroid.sites.SitesManager.Site;
import com.braneno.goodfonandroid.threads.LoginTask;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PreferencesMan {

    /**
     * Convenience overload that resolves the default preferences for the context and applies the
     * per-site credential lookup.
     */
    public static NameValuePair getUserPass(Site site, Context context) {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(context);
        return getUserPass(site, pm);
    }

    /**
     * Returns the stored username as the pair's name and the password as its value. goodfon and
     * badfon share the GoodFon keys. Sites without a case keep both strings empty and so yield
     * null, as does any site where either field was left blank.
     */
    private static NameValuePair getUserPass(Site site, final SharedPreferences pm) {
        String name = "";
        String pass = "";
        switch (site) {
            case goodfon:
            case badfon:
                name = pm.getString("prefs_username_GoodFon", "");
                pass = pm.getString("prefs_password_GoodFon", "");
                break;
            case wallbase:
                name = pm.getString("prefs_username_wallbase", "");
                pass = pm.getString("prefs_password_wallbase", "");
                break;
            case deviantart:
                name = pm.getString("prefs_username_deviantart", "");
                pass = pm.getString("prefs_password_deviantart", "");
                break;
        }
        return (!(name.isEmpty() || pass.isEmpty())) ? new BasicNameValuePair(name, pass) : null;
    }

    public static AutoChangeService.DownloadOptions readDownloadOptions(final Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        int catalog = pref.getInt("auto_catalog", 0);
        int isort = pref.getInt("auto_isort", 0);
        // The site is stored as its enum ordinal, so the order of Site decides which site a saved
        // value points to; the default 0 selects goodfon.
        Site site = Site.values()[pref.getInt("auto_site", 0)];
        final String filter = pref.getString("auto_filter", "");
        boolean isNsfwEnabled = pref.getBoolean("auto_nsfw_enabled", false);
        final int menuPosition = pref.getInt("auto_menu_position", 0);
        String folderName = pref.getString("auto_foldername", "");
        return new AutoChangeService.DownloadOptions(
                catalog,
                isort,
                site,
                filter,
                isNsfwEnabled,
                menuPosition,
                folderName);
    }
    /**
     * Defaults to 60 when never set; setAutoInterval on the singleton writes the same key.
     */
    public static int getAutoInterval(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt("auto_changing_interval", 60);
    }
    public static String getSavePath(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getString("application_save_dir", "");
    }
    /**
     * Stores the absolute path as a string; apply writes it in the background.
     */
    public static void setSavePath(Context context, File saveDir) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString("application_save_dir", saveDir.getAbsolutePath())
                .apply();
    }
    public static int getFileCacheSize(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getInt("pref_filecache_size", 50);
    }
    /**
     * Each flag goes under its own key (onClose0, onClose1 and so on), plus the count. commit
     * writes synchronously, and a false result is only logged. If a later array is shorter, the
     * extra keys stay stored, but getOnCloseOpts never reads them because it stops at the saved
     * count.
     */
    public static void setOnCloseOpts(SharedPreferences pm, boolean[] options) {
        SharedPreferences.Editor editor = pm.edit();
        for (int i = 0; i < options.length; i++) {
            editor.putBoolean("onClose"+i, options[i]);
        }
        editor.putInt("onCloseCount", options.length);
        if (!editor.commit()) {
            Utils.log("could not save options");
        }
    }
    /**
     * Returns null rather than an empty array when nothing was saved or the count is zero, so
     * callers must check for null. Example: after saving {true, false}, the count is 2 and the
     * result is {true, false}; a flag key that is missing reads as false.
     */
    public static boolean[] getOnCloseOpts(SharedPreferences pm) {
        boolean[] options = null;
        int count = pm.getInt("onCloseCount", 0);
        if (count > 0) {
            options = new boolean[count];
            for (int i = 0; i < count; i++) {
                options[i] = pm.getBoolean("onClose"+i, false);
            }
        }
        return options;
    }
    /**
     * Login is wanted only when LinksHolder reports the site as not logged in and the site's own
     * login switch is on. The one-element array starts false, so a logged-in site returns false,
     * as do badfon and any other site without a case; the default case also logs the site.
     */
    private static boolean isNeedLogin(Site site, final SharedPreferences pm) {
        boolean[] opt = new boolean[1];
        if (LinksHolder.getInstance().isNotLogined(site)) {
            switch (site) {
                case goodfon:
                    opt = new boolean[]{pm.getBoolean("prefs_login_GoodFon", false)};
                    break;
                case wallbase:
                    opt = new boolean[]{pm.getBoolean("prefs_login_wallbase", false)};
                    break;
                case deviantart:
                    opt[0] = pm.getBoolean("prefs_login_deviantart", false);
                    break;
                default:
                    Utils.log("no isLoginEnabled for " + site);
            }
        }
        return opt[0];
    }
    /**
     * Background variant used at startup: it queues a LoginTask with no listener. It does nothing
     * when login is not needed or the credentials are incomplete.
     */
    public static void doLoginOnExecutor(SharedPreferences pm, Site site, Executor executor) {
        if (isNeedLogin(site, pm)) {
            NameValuePair up = getUserPass(site, pm);
            if (up != null) {
                executor.execute(LoginTask.newLoginRunnable(site, up.getName(), up.getValue(), null));
            }
        }
    }
    /**
     * When login is not needed, the listener is told success at once on the caller's thread.
     * Otherwise the task runs on a fresh thread and reports through the listener. If the
     * credentials are incomplete, no thread starts and the listener is not called.
     */
    public static void doLogin(SharedPreferences pm, Site site, LoginTask.LoginTaskListener listener) {
        if (isNeedLogin(site, pm)) {
            NameValuePair up = getUserPass(site, pm);
            if (up != null) {
                new Thread(LoginTask.newLoginRunnable(site, up.getName(), up.getValue(), listener)).start();
            }
        } else {
            if (listener != null) {
                listener.onLoginEnd(true);
            }
        }
    }

    /**
     * Restores the auto-change paging state, with defaults of page 1 and position 0.
     * writeAutoOptions saves the same two keys.
     */
    public static void readAutoOptions(final StateBundle savedStateBundle, Context context) {
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(context);
        savedStateBundle.setLastPage(pm.getInt("auto_last_page", 1));
        savedStateBundle.setLastPosition(pm.getInt("auto_last_position", 0));
    }
    public static void writeAutoOptions(final StateBundle savedStateBundle, Context context) {
        final SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(context).edit();
        ed.putInt("auto_last_page", savedStateBundle.getPage());
        ed.putInt("auto_last_position", savedStateBundle.getPosition());
        ed.apply();
    }
    public static Boolean getIsAutoEnabled(Context context) {
        return PreferenceManager
                .getDefaultSharedPreferences(context)
                .getBoolean("auto_enabled", false);
    }
    public static void setAutoEnabled(Context c, Boolean checked) {
        PreferenceManager.getDefaultSharedPreferences(c)
                .edit()
                .putBoolean("auto_enabled", checked)
                .apply();
    }


    /**
     * Singleton holding one SharedPreferences reference for the instance methods below; it stays
     * null until init runs.
     */
    private static PreferencesMan instance;
    private SharedPreferences preferences;

    /**
     * Throws instead of creating the instance, because creating it needs a Context, which only
     * init receives.
     */
    public static PreferencesMan getInstance() {
        if (instance == null) {
            synchronized (PreferencesMan.class) {
                if (instance == null) {
                    throw new RuntimeException("call init first");
                }
            }
        }
        return instance;
    }

    /**
     * Only the first call has any effect; later calls keep the preferences fetched from the first
     * context.
     */
    public static void init(Context context) {
        synchronized (PreferencesMan.class) {
            if (instance == null) {
                instance = new PreferencesMan();
                instance.preferences = PreferenceManager.getDefaultSharedPreferences(context);
            }
        }
    }

    /**
     * Runs at startup. It sets the NSFW flag, queues logins for every site only when the activity
     * is in full mode, records the screen size as WIDTHxHEIGHT and picks a thumbnail size. It
     * returns the start source index parsed from a string preference, so a non-numeric stored
     * value throws NumberFormatException.
     */
    public static int readPreferences(GoodFonActivityMain activity, Executor executor) {
        Utils.log("readPreferences");

        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean optionsNsfw = pm.getBoolean("goodfon_nsfw", false);
        LinksHolder.getInstance().setIsNsfwEnabled(optionsNsfw);

        if (activity.isFull()) {
            for (Site site: Site.values()) {
                doLoginOnExecutor(pm, site, executor);
            }
        }

        Display display = activity.getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        // The shorter side sets the thumbnail size. Example: a 720x1280 display gives 720, so
        // thumbnails are 180 (720 >> 2) when the size option is off and 240 (720 / 3) when it is
        // on.
        int screenSize = Math.min(width, height);
        String screenSizeS = Integer.toString(width) + "x" + Integer.toString(height);
        LinksHolder.getInstance().setWallpaperSizes(screenSizeS);
        if (!pm.getBoolean("size", true)) {
            LinksHolder.getInstance().setThumbSize(screenSize >> 2);
        } else {
            LinksHolder.getInstance().setThumbSize(screenSize / 3);
        }

        return Integer.parseInt(pm.getString("application_source_on_start", "0"));
    }

    public static long getLastTimeChanged(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("autoLastTimeChanged", 0);
    }

    public static int getBlurRadius(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("auto_blur", 0);
    }

    public static void setLastTimeChanged(final Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong("autoLastTimeChanged", System.currentTimeMillis()).apply();
    }

    public static void setIsFull(final Context context) {
        // commit writes synchronously, so the flag is stored before the call returns.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("isFull", true).commit();
    }

    public static boolean isFull(final Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("isFull", false);
    }

    /**
     * The caller's value is returned when no height was saved; getDownloadWidth works the same
     * way.
     */
    public static Integer getDownloadHeight(Context context, Integer height) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("download_height", height);
    }

    public static Integer getDownloadWidth(Context context, Integer width) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("download_width", width);
    }

    public static void saveDownloadHeight(Context context, int height) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("download_height", height).commit();
    }

    public static void saveDownloadWidth(Context context, int width) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("download_width", width).commit();
    }


    public final void setAutoInterval(int interval) {
        preferences.edit().putInt("auto_changing_interval", interval).apply();
    }

    /**
     * Creates a random UUID on first use and saves it, so later calls return the same id; apply
     * writes it in the background.
     */
    public final String getUniqueId() {
        String s = preferences.getString("uid", "");
        if (s.isEmpty()) {
            s = UUID.randomUUID().toString();
            preferences.edit().putString("uid", s).apply();
        }
        return s;
    }

    public final String getGoodFonSessionId() {
        return preferences.getString("uid_goodfon_session", "");
    }

    /**
     * Only goodfon is handled; any other site throws RuntimeException.
     */
    public final String getUsername(Site site) {
        switch (site) {
            case goodfon:
                return preferences.getString("prefs_username_GoodFon", "");
            default:
                throw new RuntimeException("not realized "+site);
        }
    }

    public final void setGoodfonSessionId(String sess) {
        if (preferences != null) {
            preferences.edit().putString("uid_goodfon_session", sess).apply();
        }
    }

    public final SharedPreferences getPreferences() {
        return preferences;
    }
}
