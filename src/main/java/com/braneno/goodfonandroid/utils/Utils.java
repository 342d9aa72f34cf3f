/*
 * Shared static helpers: MD5 hex digests of a string or a file, long toasts, and error-level
 * logging under the tag "oops" with a stack frame prefixed to the message. Also gives progress
 * bars and view backgrounds a random hue and runs code on the UI thread. The two tint methods
 * share one colour array, so each call overwrites the hue set by the last one.
 */
package com.braneno.goodfonandroid.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.braneno.goodfonandroid.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

public final class Utils {
	/**
	 * Saturation and value stay at 0.8; each tint call writes a random hue into slot 0 before
	 * converting it to a colour.
	 */
	private final static float[] lightHsv = { 0, 0.8f, 0.8f };

	/**
	 * Encodes the string with the platform default charset. BigInteger drops leading zero digits,
	 * so the loop pads on the left to 32; a digest that starts with byte 0x0a gives 31 digits and
	 * gets one '0'. Returns an empty string if MD5 is unavailable.
	 */
	public static String md5(String mds) {
		byte[] bytes = mds.getBytes();
		StringBuilder result = new StringBuilder(32);
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			byte[] digest = messageDigest.digest(bytes);
			result.append(new BigInteger(1, digest).toString(16));
			while (result.length() < 32) {
				result.insert(0, '0');
			}
		} catch (NoSuchAlgorithmException ignore) {

		}
		return result.toString();
	}

	/**
	 * The MD5 of a file's bytes, as 32 hex digits; empty when MD5 is unavailable.
	 */
	public static String md5(File file) throws IOException {
		try {
			final MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			final InputStream in = new FileInputStream(file);
			try {
				final byte[] buffer = new byte[8192];
				for (int read; (read = in.read(buffer)) != -1;) {
					messageDigest.update(buffer, 0, read);
				}
			} finally {
				StreamUtils.silentlyClose(in);
			}
			return String.format("%032x", new BigInteger(1, messageDigest.digest()));
		} catch (NoSuchAlgorithmException ignore) {
			return "";
		}
	}

	public static void alert(Context ctx, String mes) {
		Toast toast = Toast.makeText(ctx, mes, Toast.LENGTH_LONG);
		toast.show();
	}

	public static void alert(Context ctx, int resId) {
		Toast toast = Toast.makeText(ctx, resId, Toast.LENGTH_LONG);
		toast.show();
	}

	public static void alert(Activity ctx, String mes) {
		Toast toast = Toast.makeText(ctx, mes, Toast.LENGTH_LONG);
		toast.show();
	}

	public static void gc() {
		System.gc();
	}

	/**
	 * Takes a fixed depth in the current thread's stack, so which frame gets logged depends on how
	 * many calls lie between this method and the code that logged. An extra wrapper method shifts
	 * it.
	 */
	private static StackTraceElement getCallerMethod() {
		return Thread.currentThread().getStackTrace()[5];
	}
	
	public static void log(String mess) {
		Log.e("oops", getCallerMethod() + " " + mess);
	}

	public static void runOnUI(final Activity act, final Runnable runn) {
		act.runOnUiThread(runn);
	}

	/**
	 * The progress drawable must be a LayerDrawable whose progressshape layer is a ClipDrawable,
	 * or the casts throw. The hue is a random value from 0 to 359, and SRC paints the layer in
	 * that flat colour.
	 */
	public static void setProgressBarColor(ProgressBar pgb, Random rColor) {
		LayerDrawable layerDrawable = (LayerDrawable) pgb.getProgressDrawable();
		ClipDrawable d1 = (ClipDrawable) layerDrawable.findDrawableByLayerId(R.id.progressshape);
		lightHsv[0] = rColor.nextInt(360);
	   	d1.setColorFilter(Color.HSVToColor(lightHsv), PorterDuff.Mode.SRC);
	}
	
	/**
	 * Does nothing for a view without a background; SRC_ATOP keeps the background's alpha, so only
	 * its visible areas take the hue.
	 */
	public static void setViewColor(View imV, Random rColor) {
		Drawable background = imV.getBackground();
		if (background != null) {
			lightHsv[0] = rColor.nextInt(360);
			background.setColorFilter(Color.HSVToColor(lightHsv), PorterDuff.Mode.SRC_ATOP);
		}
	}

	/**
	 * Appends both the exception's toString and its message after the caller frame and the given
	 * text.
	 */
	public static void logEx(String log, Exception e) {
		Log.e("oops", getCallerMethod() + " " + log + " : " + e.toString() + " : "
				+ e.getMessage());
	}

	public static void logm(String log) {
		Log.e("oops", getCallerMethod() + " " + log);
	}

}
