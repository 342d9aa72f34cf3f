/*
 * Drives the settings screen under Robolectric. Each test clicks a preference row the way the list
 * does, works the dialog that opens, then checks the stored SharedPreferences value, the singleton
 * that reads it, or the toast and alarm shadows. Setup clears and re-initialises the
 * PreferencesMan, DataBaseSqlite and FileCache singletons before each test, so every test builds
 * its own instances. SiteServer is started once for the class and answers the login and favourites
 * requests. The helpers drain the main looper after each UI action, and waitFor polls for results
 * that background work posts later.
 */
package com.braneno.goodfonandroid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SiteServer;

/**
 * The settings screen as the main menu opens it: each item clicked through the list as the framework
 * does, its dialog used as a user would, and the result looked up where the app reads it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PreferencesActivityTest {
    private Context context;
    /**
     * The default SharedPreferences of the application, where the assertions read each key the
     * screen writes.
     */
    private SharedPreferences prefs;
    private PreferencesActivity activity;

    @BeforeClass
    public static void startSites() {
        // Runs once before any setup, since the account tests log in and import favourites through
        // it.
        SiteServer.start();
    }

    /** What GoodFonActivityMain sets up at its start, then the settings screen as menu_settings opens it. */
    @Before
    public void open() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Setting each class's static instance field to null before its init call means each test
        // gets fresh instances instead of ones built for an earlier test's application.
        for (Class<?> c : new Class<?>[]{PreferencesMan.class, DataBaseSqlite.class, FileCache.class}) {
            ReflectionHelpers.setStaticField(c, "instance", null);
        }
        PreferencesMan.init(context);
        DataBaseSqlite.init(context);
        FileCache.init(context);
        // Every test starts with empty cookie lists for the three account sites.
        LinksHolder.getInstance().setGoodfonCookies(new ArrayList<>());
        LinksHolder.getInstance().setWallbaseCookies(new ArrayList<>());
        LinksHolder.getInstance().setDeviantArtCookies(new ArrayList<>());
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // setup() runs create, start and resume and makes the activity visible, so the list has
        // row views to click; isFull is passed as false.
        activity = Robolectric.buildActivity(PreferencesActivity.class,
                new Intent(context, PreferencesActivity.class).putExtra("isFull", false)).setup().get();
        idle();
    }

    private static void idle() {
        // Runs every task on the main looper that is due now; without it, work the dialogs post
        // would not have run when the assertions look.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the item of the key in the settings list; returns the dialog it opened, if any. */
    private AlertDialog click(String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        // Rows are matched by identity against findPreference, because the adapter's items are the
        // Preference objects themselves.
        for (int i = 0; i < adapter.getCount(); i++)
            if (adapter.getItem(i) == activity.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                idle();
                // If the click opened no dialog, this returns whatever dialog was opened last, or
                // null if none was.
                return ShadowAlertDialog.getLatestAlertDialog();
            }
        // fail throws, so the return below is only there for the compiler.
        fail("no item " + key);
        return null;
    }

    private static void press(AlertDialog dialog, int button) {
        // The looper is idled so that whatever the button's listener posts has run before the
        // caller checks.
        dialog.getButton(button).performClick();
        idle();
    }

    private static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
        // Polls up to 300 times with a 50 ms sleep, about 15 s in all, and idles each round so
        // callbacks from background threads get to run. The final assertion fails the test if the
        // condition never held.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void aboutShowsTheFullChangeLog() {
        AlertDialog dialog = click("pref_button_about");
        assertTrue(dialog.isShowing());
        assertEquals(context.getString(R.string.changelog_full_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void voteOpensTheMarketPage() {
        click("pref_button_vote");
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.braneno.goodfonandroid", market.getDataString());
    }

    /** Fills the login dialog of an account item and switches its toggle on. */
    private ToggleButton logIn(String key, String user, String password) {
        AlertDialog dialog = click(key);
        ((EditText) dialog.findViewById(R.id.acc_dialog_editLogin)).setText(user);
        ((EditText) dialog.findViewById(R.id.acc_dialog_editPass)).setText(password);
        ToggleButton toggle = (ToggleButton) dialog.findViewById(R.id.acc_dialog_buttonLogin);
        // The toggle's checked state afterwards shows whether the login was accepted.
        toggle.performClick();
        return toggle;
    }

    @Test
    public void accountsLogInAndGoodfonImportsItsFavourites() throws Exception {
        // Each pair is the preference key and the suffix that the prefs_login_ and prefs_username_
        // keys use for that account.
        String[][] accounts = {{"pref_button_goodfon_account", "GoodFon"}, {"pref_button_wallbase_account", "wallbase"},
            {"pref_button_deviantart_account", "deviantart"}};
        for (final String[] account : accounts) {
            ToggleButton toggle = logIn(account[0], "tester", "secret");
            // The login finishes asynchronously, so the test waits until the stored flag turns
            // true before checking the toggle and the stored user name.
            waitFor(() -> prefs.getBoolean("prefs_login_" + account[1], false));
            assertTrue(toggle.isChecked());
            assertEquals("tester", prefs.getString("prefs_username_" + account[1], ""));
        }
        // The first account's favourites reach the database in the background. The test waits
        // until the count matches the list SiteServer holds for the user.
        waitFor(() -> DataBaseSqlite.getInstance().getFromFav().size()
                == SiteServer.favourites("goodfon", "tester").size());
    }

    @Test
    public void loginRefusesEmptyFieldsAndAWrongPassword() throws Exception {
        // An empty password is refused at once: the toggle stays off and the toast asks for both
        // fields, with no request made.
        ToggleButton toggle = logIn("pref_button_goodfon_account", "tester", "");
        assertFalse(toggle.isChecked());
        assertEquals(context.getString(R.string.pref_dialog_login_enter_login_and_password),
                ShadowToast.getTextOfLatestToast());

        // A wrong password is refused by the server, so the could-not-login toast arrives
        // asynchronously; the toggle and the stored flag both stay off.
        final ToggleButton wrong = logIn("pref_button_wallbase_account", "tester", "wrong");
        waitFor(() -> context.getString(R.string.pref_dialog_login_could_not_login)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(wrong.isChecked());
        assertFalse(prefs.getBoolean("prefs_login_wallbase", false));
    }

    /** The row of the folder of that name in the chooser's list. */
    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((File) list.getAdapter().getItem(i)).getName()))
                return i;
        fail("no folder " + name);
        return -1;
    }

    @Test
    public void saveFolderIsChosenStoredAndShown() {
        File folder = new File(Environment.getExternalStorageDirectory(), "Wallpapers/Mine");
        // mkdirs returns false when the folder already exists, hence the isDirectory fallback.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        String before = prefs.getString("application_save_dir", "");

        AlertDialog dialog = click("application_save_dir");
        // Pressing OK with nothing checked only shows the no-directory toast and leaves the stored
        // path as it was.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(context.getString(R.string.no_directory_selected), ShadowToast.getTextOfLatestToast());
        assertEquals(before, prefs.getString("application_save_dir", ""));

        dialog = click("application_save_dir");
        ListView list = (ListView) dialog.findViewById(R.id.list);
        for (String name : new String[] {"Wallpapers", "Mine"}) {
            int i = row(list, name);
            // Clicking the rows in turn descends into Wallpapers and then into Mine.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        }
        Gallery parents = (Gallery) dialog.findViewById(R.id.parent_list);
        // The Gallery lists the path down to the folder now open, Mine. Position count minus two
        // is the entry above it, Wallpapers, which the text_dir check confirms.
        parents.performItemClick(null, parents.getCount() - 2, 0);
        assertEquals(folder.getParent(), ((TextView) dialog.findViewById(R.id.text_dir)).getText().toString());
        int i = row(list, "Mine");
        // Checking Mine's row box selects it without entering it. OK then stores its absolute
        // path, which the summary shows.
        list.getAdapter().getView(i, null, list).findViewById(R.id.file_check).performClick();
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(folder.getAbsolutePath(), PreferencesMan.getSavePath(context));
        assertEquals(folder.getAbsolutePath(), activity.findPreference("application_save_dir").getSummary());
    }

    @Test
    public void cacheSizeAndIntervalDialogsKeepBarAndFieldInStep() throws Exception {
        AlertDialog dialog = click("pref_filecache_size");
        SeekBar bar = (SeekBar) dialog.findViewById(R.id.choose_size_seekBar);
        EditText field = (EditText) dialog.findViewById(R.id.choose_size_EditText);
        // The cache-size field opens at 50.
        assertEquals("50", field.getText().toString());
        field.setText("2000");
        // The bar's progress is the value minus one: typing 2000 gives progress 1999, so progress
        // 0 stands for 1.
        assertEquals(1999, bar.getProgress());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2000, PreferencesMan.getFileCacheSize(context));
        assertEquals("2000 MB", activity.findPreference("pref_filecache_size").getSummary());
        Field maxSize = FileCache.class.getDeclaredField("maxSize");
        maxSize.setAccessible(true);
        // The private maxSize of the file cache is read by reflection; it must be 2000 shifted
        // left by ten, 2,048,000.
        assertEquals(2000 << 10, maxSize.get(FileCache.getInstance()));

        // Enabling the auto-changer first means that saving a new interval schedules an alarm,
        // which the last line checks.
        prefs.edit().putBoolean("auto_enabled", true).commit();
        dialog = click("auto_changing_interval");
        bar = (SeekBar) dialog.findViewById(R.id.choose_size_seekBar);
        field = (EditText) dialog.findViewById(R.id.choose_size_EditText);
        // Wrapping setProgress in start and stop tracking calls mimics a drag. Progress 29 shows
        // 30 in the field, following the same minus-one rule.
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(29);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals("30", field.getText().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(30, PreferencesMan.getAutoInterval(context));
        assertEquals("30 m", activity.findPreference("auto_changing_interval").getSummary());
        // 30 minutes is 1,800,000 ms between alarms.
        assertEquals(30 * 60 * 1000L, alarms().getNextScheduledAlarm().getIntervalMs());
    }

    private org.robolectric.shadows.ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** Picks the entry of a list item's dialog. */
    private void choose(String key, int index) {
        AlertDialog dialog = click(key);
        // Clicking an entry of the list dialog selects it, and idling lets the value be stored.
        dialog.getListView().performItemClick(null, index, index);
        idle();
    }

    /**
     * The slideshow keys are read by SlideShowActivity; the others by the main screen at its start,
     * whose menu then opens the auto-changer dialog.
     */
    @Test
    public void checkBoxesAndListsAreStoredAndReadBack() {
        // Each click flips a checkbox: nsfw goes from off to on, size from on to off, and
        // fullscreen from off to on.
        click("goodfon_nsfw");
        click("size");
        click("pref_slideshow_fullscreen");
        choose("application_source_on_start", 3);
        choose("pref_slideshow_effect", 1);
        choose("pref_slideshow_interval", 2);
        assertTrue(prefs.getBoolean("goodfon_nsfw", false));
        assertFalse(prefs.getBoolean("size", true));
        assertTrue(prefs.getBoolean("pref_slideshow_fullscreen", false));
        // The start source is stored as the entry's index in text, "3", and the summary shows
        // entry 3 of the servers array.
        assertEquals("3", prefs.getString("application_source_on_start", "0"));
        assertEquals(context.getResources().getStringArray(R.array.servers)[3],
                activity.findPreference("application_source_on_start").getSummary());
        // The effect key stores the animation's name string, and the interval key stores the
        // chosen entry's text itself.
        assertEquals(com.braneno.goodfonandroid.handler.SlideShowHandler.getSlideAnimationsStrings()[1],
                prefs.getString("pref_slideshow_effect", ""));
        assertEquals(context.getResources().getStringArray(R.array.slideshow_intervals)[2],
                prefs.getString("pref_slideshow_interval", ""));

        // A spinner tells its listener of a new selection at its next layout, as on a device, not
        // from within setSelection: the main screen's site spinner is set from the start source.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        GoodFonActivityMain main;
        try {
            main = Robolectric.buildActivity(GoodFonActivityMain.class).setup().get();
            idle();
        } finally {
            // Cleared in finally, so a failing start cannot leave real spinner selection on for
            // later tests.
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        assertTrue(LinksHolder.getInstance().isNsfwEnabled());
        assertEquals(3, LinksHolder.getInstance().getSite().ordinal());
        android.view.Display display = main.getWindowManager().getDefaultDisplay();
        // The thumb size is a quarter of the display's shorter side: for example, a 720 wide
        // screen gives 180.
        assertEquals(Math.min(display.getWidth(), display.getHeight()) >> 2, LinksHolder.getInstance().getThumbSize());

        // The main menu's auto-changer dialog starts from the site on screen.
        shadowOf(main).clickMenuItem(R.id.set_auto_change);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The site spinner opens on position 3, the start source, and OK writes that position to
        // auto_site.
        assertEquals(3, ((Spinner) dialog.findViewById(R.id.dialog_auto_spinner_site)).getSelectedItemPosition());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(3, prefs.getInt("auto_site", 0));
    }

    @Test
    public void autoChangerSetStoresTheChoicesAndStopCancels() {
        // Every control of the dialog is set before OK stores them together.
        AlertDialog dialog = click("auto_changing_settings");
        ((Spinner) dialog.findViewById(R.id.dialog_auto_spinner_site)).setSelection(2);
        ((Spinner) dialog.findViewById(R.id.dialog_auto_spinner_catalog)).setSelection(5);
        ((Spinner) dialog.findViewById(R.id.dialog_auto_spinner_sort)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.dialog_auto_position)).setSelection(3);
        ((EditText) dialog.findViewById(R.id.dialog_auto_folder)).setText("Wallpapers");
        ((EditText) dialog.findViewById(R.id.dialog_auto_filter)).setText("river");
        ((NumberPicker) dialog.findViewById(R.id.dialog_auto_blur)).setValue(7);
        ((NumberPicker) dialog.findViewById(R.id.dialog_auto_interval)).setValue(45);
        press(dialog, AlertDialog.BUTTON_POSITIVE);

        assertEquals(2, prefs.getInt("auto_site", 0));
        assertEquals(5, prefs.getInt("auto_catalog", 0));
        assertEquals(1, prefs.getInt("auto_isort", 0));
        assertEquals(3, prefs.getInt("auto_menu_position", 0));
        assertEquals("Wallpapers", prefs.getString("auto_foldername", ""));
        assertEquals("river", prefs.getString("auto_filter", ""));
        assertEquals(7, PreferencesMan.getBlurRadius(context));
        assertEquals(45, PreferencesMan.getAutoInterval(context));
        assertTrue(PreferencesMan.getIsAutoEnabled(context));
        // 45 minutes is 2,700,000 ms. peekNextScheduledAlarm leaves the alarm scheduled, unlike
        // the getNextScheduledAlarm call above.
        assertEquals(45 * 60 * 1000L, alarms().peekNextScheduledAlarm().getIntervalMs());

        dialog = click("auto_changing_settings");
        // Reopening the dialog shows the stored position 3, so the dialog fills itself from the
        // saved keys.
        assertEquals(3, ((Spinner) dialog.findViewById(R.id.dialog_auto_position)).getSelectedItemPosition());
        // The neutral button turns the changer off and removes the alarm, but leaves the other
        // auto keys stored.
        press(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(PreferencesMan.getIsAutoEnabled(context));
        assertNull(alarms().peekNextScheduledAlarm());
        assertNotNull(prefs.getString("auto_foldername", null));
    }
}
