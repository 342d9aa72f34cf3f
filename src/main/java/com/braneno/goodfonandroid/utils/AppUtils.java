/*
 * Process-wide helpers for leaving the app and for styling ActionBarSherlock bars. finishApp
 * always ends the process, and the close dialog does so only when its kill option is checked. The
 * dialog shows the current cache size, restores the last choices through PreferencesMan, saves
 * them back on confirm, and starts cache clearing through the FileCache singleton. Both
 * setStyledActionBarTheme overloads fetch the support action bar and pass it to one shared helper.
 */
package com.braneno.goodfonandroid.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.threads.ClearingRunnable;

public final class AppUtils {

	private AppUtils() {
	}

	/**
	 * Shows the message only when both it and the context are non-null, then closes the database
	 * singleton and exits the VM with status 0, so nothing after this call runs.
	 */
	public static void finishApp(final String msgText, final Context context) {
		if ((msgText != null) && (context != null)) {
			Utils.alert(context, msgText);
		}
		DataBaseSqlite.getInstance().close();
		System.exit(0);
	}

	public static void showCloseDialog(final Activity activity) {
		int size = FileCache.getInstance().getCurrentCacheSize();
		final CharSequence[] items = {
		activity.getString(R.string.strclearcache) + " ( " + size
		+ " kBytes )", activity.getString(R.string.kill_process) };
		final SharedPreferences pm = PreferenceManager
		.getDefaultSharedPreferences(activity);
		boolean[] readedPreferences = PreferencesMan.getOnCloseOpts(pm);
		// A null result means no choice was saved, so both options start checked.
		if (readedPreferences == null) {
			readedPreferences = new boolean[] { true, true };
		}
		// This is the same array handed to setMultiChoiceItems, so the toggle listener and the OK
		// handler share the live checkbox state.
		final boolean[] itemsChecks = readedPreferences;
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.menu_exit)
		.setMultiChoiceItems(items, readedPreferences,
		new DialogInterface.OnMultiChoiceClickListener() {

			@Override
			public void onClick(final DialogInterface dialog,
					final int which, final boolean isChecked) {
				itemsChecks[which] = isChecked;
			}
		}).setNegativeButton(R.string.cancel, null)
		.setPositiveButton(R.string.changelog_ok_button,
		new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog,
					final int which) {
				PreferencesMan.setOnCloseOpts(pm, itemsChecks);
				if (itemsChecks[0]) {
					if (itemsChecks[1]) {
						// With both options set, the kill runs in the clearing listener, so the
						// process survives until the cache is cleared. Killing first would stop
						// the clearing.
						FileCache.getInstance().clear(
								new ClearingRunnable.OnClearEndedListener() {
									
									@Override
									public void onClearEnded() {
										Utils.log("killing...");
										android.os.Process
										.killProcess(android.os.Process
												.myPid());
									}
								});
					}
					else {
						FileCache.getInstance().clear(null);
					}
				}
				else {
					if (itemsChecks[1]) {
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				}
				activity.finish();
			}
		});
		builder.create().show();
	}

	public static void setStyledActionBarTheme(final SherlockActivity activity) {
		ActionBar ab = activity.getSupportActionBar();
		applyThemeToActionBar(activity, ab);
	}

	private static void applyThemeToActionBar(final Activity activity, final ActionBar ab) {
		// Before API 14 the bar gets a tiled striped bitmap background, and the cast requires that
		// drawable to be a plain bitmap. Home-as-up is enabled on every version.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			BitmapDrawable bg = (BitmapDrawable) activity.getResources()
			.getDrawable(R.drawable.bg_striped);
			assert bg != null;
			bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
			ab.setBackgroundDrawable(bg);
		}
		ab.setDisplayHomeAsUpEnabled(true);
	}

	public static void setStyledActionBarTheme(final
	 SherlockFragmentActivity activity) {
		ActionBar ab = activity.getSupportActionBar();
		applyThemeToActionBar(activity, ab);
	}
}
