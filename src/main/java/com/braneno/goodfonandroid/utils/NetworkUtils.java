/*
 * Static network helpers. They download a URL into a file using the cookies stored for a site,
 * with or without progress reporting through a messenger. They also turn a cookie list into a
 * Cookie header or add it to a cookie store, and check whether the device has a connected network.
 */
package com.braneno.goodfonandroid.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.braneno.goodfonandroid.handler.WeakMessenger;
import com.braneno.goodfonandroid.interfaces.DownloadingHandling;
import com.braneno.goodfonandroid.sites.SitesManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;

public final class NetworkUtils {

	/**
	 * Sends the item's site cookies and writes the whole response body to the file. Any exception
	 * is logged and gives false; a file that was partly written is left in place.
	 */
	public static boolean downloadToFile(File file, String surl, ItemInfo ii) {
		boolean downloaded = false;
		OutputStream os = null;
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			URL url = new URL(surl);
			conn = (HttpURLConnection) url.openConnection();
			SitesManager.setCookies(ii.site_id, conn);
			conn.connect();
			is = conn.getInputStream();
			os = new FileOutputStream(file);
			StreamUtils.copyStreamEx(is, os);
			downloaded = true;
		} catch (Exception e) {
			Utils.logEx("Error download : " + surl, e);
		} finally {
			StreamUtils.silentlyCloseStreams(is, os, conn);
		}
		return downloaded;
	}

	public static boolean downloadFromUrlMessenger(String surl, WeakMessenger messenger, ItemInfo item, File dstFile) {
		return downloadFromUrlMessenger(surl, messenger, item.site_id, dstFile);
	}

	/**
	 * Reports to the messenger in this order: connecting, start with the length, progress during
	 * the copy, error on any failure, and finish in every case, including after an error. The
	 * messenger is called without a null check.
	 */
	public static boolean downloadFromUrlMessenger(String surl, DownloadingHandling messenger, int siteId, File dstFile) {
		boolean downloaded = false;
		OutputStream os = null;
		InputStream is = null;
		HttpURLConnection conn = null;
		try {
			messenger.sendConnecting();
			URL url = new URL(surl);
			conn = (HttpURLConnection) url.openConnection();
			SitesManager.setCookies(siteId, conn);
			conn.connect();
			// content length may be unavailable; report 0 then
			int len = 0;
			try {
				len = conn.getContentLength();
			} catch (Exception e) {
			}
			messenger.sendStartDownloading(len);
			is = conn.getInputStream();
			os = new FileOutputStream(dstFile);
			StreamUtils.copyStreamEx(is, os, messenger);
			downloaded = true;
		} catch (Exception e) {
			Utils.logEx("Error download : " + surl, e);
			messenger.sendError();
		} finally {
			StreamUtils.silentlyCloseStreams(is, os, conn);
			messenger.sendFinish();
		}
		return downloaded;
	}

	/**
	 * Builds one Cookie header from name=value pairs, each followed by "; ", so cookies a=1 and
	 * b=2 give "a=1; b=2; ". A null or empty list adds no header.
	 */
	public static void addCookiesToConnection(URLConnection connection, List<Cookie> cookies) {
		if (cookies != null) {
			final StringBuilder sb = new StringBuilder();
			if (!cookies.isEmpty()) {
				for (final Cookie cookie : cookies) {
					sb.append(cookie.getName()).append('=').append(cookie.getValue()).append("; ");
				}
				connection.addRequestProperty("Cookie", sb.toString());
			}
		}
	}

	public static void addCookiesToCookieStore(CookieStore cs, List<Cookie> cookies) {
		if (cookies != null) {
			for (Cookie oc : cookies) {
				cs.addCookie(oc);
			}
		}
	}

	/**
	 * True when there is no active network, or when the active one is not connected.
	 */
	public static boolean isInternetDisconnected(Context c) {
		NetworkInfo ni = ((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return (ni == null) || (!ni.isConnected());
	}
}
