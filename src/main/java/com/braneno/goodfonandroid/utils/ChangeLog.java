package com.braneno.goodfonandroid.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.braneno.goodfonandroid.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * What changed, from R.raw.changelog: a line "$ version" opens a version's part (newest first),
 * "* text" is one change. The version the user last confirmed is kept in the preferences.
 */
public final class ChangeLog {

	private static final String VERSION_KEY = "changelog_last_version";

	private final Context context;
	private final SharedPreferences prefs;
	private final String lastVersion;
	private String thisVersion;

	public ChangeLog(final Context context) {
		this.context = context;
		this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
		this.lastVersion = prefs.getString(VERSION_KEY, "");
		try {
			thisVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			thisVersion = "?";
		}
	}

	/**
	 * True when the stored version differs from the running one, so also on the very first start.
	 */
	public final boolean firstRun() {
		return !lastVersion.equals(thisVersion);
	}

	/**
	 * The changes since the stored version; OK stores the running version.
	 */
	public final AlertDialog getLogDialog() {
		return getDialog(false);
	}

	public final AlertDialog getFullLogDialog() {
		return getDialog(true);
	}

	private AlertDialog getDialog(final boolean full) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setTitle(full ? R.string.changelog_full_title : R.string.changelog_title)
				.setMessage(getLog(full))
				.setCancelable(false)
				.setPositiveButton(R.string.changelog_ok_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putString(VERSION_KEY, thisVersion).apply();
					}
				});
		if (!full) {
			builder.setNeutralButton(R.string.changelog_show_full, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getFullLogDialog().show();
				}
			});
		}
		return builder.create();
	}

	private String getLog(final boolean full) {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				context.getResources().openRawResource(R.raw.changelog)));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.startsWith("$")) {
					String version = line.substring(1).trim();
					// Parts of versions the user has already seen are left out.
					if (!full && version.equals(lastVersion)) {
						break;
					}
					sb.append(version).append('\n');
				} else if (line.startsWith("*")) {
					sb.append("\u2022 ").append(line.substring(1).trim()).append('\n');
				} else if (!line.isEmpty()) {
					sb.append(line).append('\n');
				}
			}
		} catch (IOException e) {
			Utils.log("changelog not read " + e.getMessage());
		} finally {
			StreamUtils.silentlyClose(reader);
		}
		return sb.toString();
	}
}
