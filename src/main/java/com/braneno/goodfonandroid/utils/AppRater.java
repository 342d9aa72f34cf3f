/*
 * Builds and shows a cancelable three-button rating dialog whose title, text, icon and button
 * labels all come from the resource ids passed in. The rate and never buttons both set the
 * "dont_show_again" flag in the private "apprater" preferences. The rate button then opens the
 * store page for the given package. The later button only rewrites the stored "launch_count".
 */
package com.braneno.goodfonandroid.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public final class AppRater {

	public static void showRateDialog(final Context context, final int iconID,
			final int applicationNameID, final int rateDialogTextID,
			final int rateOkButtonID, final int rateLaterButtonID,
			final int neverRateButtonID, final String playStorePackageName) {
		new AlertDialog.Builder(context)
				.setCancelable(true)

				.setTitle(applicationNameID)
				.setMessage(rateDialogTextID)
				.setPositiveButton(rateOkButtonID,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								SharedPreferences.Editor editor = context
										.getSharedPreferences("apprater", Context.MODE_PRIVATE)
										.edit();
								editor.putBoolean("dont_show_again", true)
										.apply();
								// The market scheme URI is handled by whatever store app is
								// installed; with none, startActivity throws
								// ActivityNotFoundException after the flag has already been
								// applied.
								context.startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id="
												+ playStorePackageName)));
								dialog.dismiss();
							}
						})
				.setNeutralButton(rateLaterButtonID,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								SharedPreferences prefs = context
										.getSharedPreferences("apprater", Context.MODE_PRIVATE);

								// Reads the count, adds one, then stores that value minus ten, so
								// the saved value drops by nine. A stored 12 becomes 3, and a
								// missing key, read as 0, becomes -9.
								long launch_count = prefs.getLong(
										"launch_count", 0) + 1;
								SharedPreferences.Editor editor = prefs.edit();
								editor.putLong("launch_count", launch_count - 10)
										.apply();

								dialog.dismiss();
							}
						})
				.setNegativeButton(neverRateButtonID,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								SharedPreferences.Editor editor = context
										.getSharedPreferences("apprater", Context.MODE_PRIVATE)
										.edit();
								editor.putBoolean("dont_show_again", true)
										.apply();
								dialog.dismiss();
							}
						}).setIcon(iconID).create().show();
	}
}
