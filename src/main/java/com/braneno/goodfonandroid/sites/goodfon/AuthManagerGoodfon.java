/*
 * Keeps the request headers that authenticate this app against the goodfon API, and obtains a
 * session id when none is stored. A single instance, built on the first getInstance call, fills
 * the headers array from preferences and device data and copies it into the inherited authHeaders
 * map. When not yet authorized, doAuth sends those headers with a session id of -1 and derives a
 * new session id from the token in the reply. It then writes that id into the map and into
 * preferences.
 */
package com.braneno.goodfonandroid.sites.goodfon;

import android.os.Build;

import com.braneno.goodfonandroid.sites.AuthManager;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

import org.apache.http.message.BasicHeader;

public final class AuthManagerGoodfon extends AuthManager {
	private static final String[] headerNames = { "Session-Id", "Phone-Id", "Platform", "Platform-Version", "Phone-Name", "Phone-Resolution", "Accept", "Connection", "Content-Type", "Origin", "User-Agent" };
	/**
	 * Values match headerNames by position, so index 0 is the session id and index 1 the phone id,
	 * and both arrays must keep the same order.
	 */
	private final String[] headers = new String[headerNames.length];
	private static URL url;
	private static String uid;
	private static final Pattern QUOTES = Pattern.compile("\"");

	private static final class InstanceHolder {
		public static final AuthManagerGoodfon instance = new AuthManagerGoodfon();
	}

	public static AuthManagerGoodfon getInstance() {
		return InstanceHolder.instance;
	}

	private void fillHeaders() {
		for (int i = 0; i < headers.length; ++i) {
			authHeaders.put(headerNames[i], new BasicHeader(headerNames[i], headers[i]));
		}
	}

	private AuthManagerGoodfon() {
		if (uid == null) {
			uid = PreferencesMan.getInstance().getUniqueId();
		}
		String sessId = PreferencesMan.getInstance().getGoodFonSessionId();
		headers[0] = sessId;
		headers[1] = uid;
		headers[2] = "Android";
		headers[3] = String.valueOf(Build.VERSION.SDK_INT);
		headers[4] = Build.BRAND + " " + Build.DEVICE;
		headers[5] = LinksHolder.getInstance().getWallpaperSizes();
		headers[6] = "*/*";
		headers[7] = "keep-alive";
		headers[8] = "application/xml";
		headers[9] = "chrome-extension: //rest-console-id";
		headers[10] = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Ubuntu Chromium/28.0.1500.71 Chrome/28.0.1500.71 Safari/537.36";

		// A stored, non-empty session id counts as authorized, so doAuth then skips the network
		// call entirely.
		isAuthorized = sessId != null && !sessId.isEmpty();
		fillHeaders();
		try {
			url = new URL("http://api.goodfon.ru/Base/Get/?id=537896");
		} catch (MalformedURLException ignore) {
		}
	}

	@Override
	public final boolean doAuth() {
		if (!isAuthorized) {
			// The map is emptied before the request and refilled only on success, so after a
			// failed attempt it stays empty until a later call succeeds.
			authHeaders.clear();
			HttpURLConnection con = null;
			BufferedReader reader = null;
			try {
				con = (HttpURLConnection) url.openConnection();
				headers[0] = "-1";
				for (int i = 0; i < headers.length; ++i) {
					con.addRequestProperty(headerNames[i], headers[i]);
				}
				con.connect();
				int answer = con.getResponseCode();
				if (HttpURLConnection.HTTP_OK != answer) {
					Utils.log("Wrong goodfon API: server answer was: " + Integer.toString(answer));
					return !isNotAuthorized();
				}
				reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
				String line = reader.readLine();
				// Splitting on double quotes makes index 3 the text of the second quoted value;
				// for a reply line {"a":"tok"} the pieces are {, a, :, tok, } and chk[3] is tok.
				String[] chk = QUOTES.split(line);
				if (chk.length < 4) {
					Utils.log("failed to get goodfon auth api answer: ");
					Utils.log(line);
					while ((line = reader.readLine()) != null) {
						Utils.log(line);
					}
					return false;
				}
				// session id is derived from the token returned by the API
				headers[0] = Utils.md5("SALT_PLACEHOLDER" + chk[3]);
				fillHeaders();
				// Persisting the id lets a later construction read it back and start out
				// authorized without another request.
				PreferencesMan.getInstance().setGoodfonSessionId(headers[0]);
				isAuthorized = true;
			} catch (IOException ex) {
				Utils.logEx("Could not connect to goodfon API url: ", ex);
			} finally {
				StreamUtils.silentlyClose(reader, con);
			}
		}
		return !isNotAuthorized();
	}
}
