/*
 * Builds the full-size image link, size string and file names for one ItemInfo by downloading its
 * page and scanning it line by line for a width/height check. It reads the subdomain from
 * filename_wall and the id from url_big, where LinksDownloaderBadfon.parse puts them, and then
 * overwrites both fields with real values. Once url_original is set, later calls return at once
 * without a request.
 */
package com.braneno.goodfonandroid.sites.badfon;

import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public final class ImageParserBadfon extends ImageParser {

	/**
	 * Matches a whole line holding a check such as "if (width>1920 || height>1080)", capturing
	 * "1920" and "1080".
	 */
	private static final Pattern P_SIZES = Pattern
			.compile(".*?if\\s+?\\(width>(\\d+?)\\s+?\\|\\|\\s+?height>(\\d+?)\\).*");

	public ImageParserBadfon(ItemInfo ii) {
		super(ii);
	}

	@Override
	public final ItemInfo parse() {

		// Also stops a second run, which would otherwise misread the overwritten filename_wall and
		// url_big as subdomain and id.
		if (ii.url_original != null)
			return ii;

		HttpClient info_client = new DefaultHttpClient();
		HttpGet info_request = new HttpGet(ii.url_site);

		InputStream in = null;
		BufferedReader infoReader = null;
		HttpEntity entity = null;
		try {
			HttpResponse resp = info_client.execute(info_request);
			entity = resp.getEntity();
			Header content_encoding = resp.getFirstHeader("Content-Encoding");
			// The body is unzipped only when the Content-Encoding header mentions gzip.
			if (content_encoding == null
					|| !content_encoding.getValue().contains("gzip")) {
				in = entity.getContent();
			} else {
				in = new GZIPInputStream(entity.getContent());
			}

			infoReader = new BufferedReader(new InputStreamReader(in, "utf-8"));
			String str = "";
			while ((str = infoReader.readLine()) != null) {
				Matcher m;
				if ((m = P_SIZES.matcher(str)).matches()) {
					ii.sizes = m.group(1) + "x" + m.group(2);
					String subdomain = ii.filename_wall;
					String id = ii.url_big;

					ii.url_original = "http://" + subdomain + ".badfon.ru/image/"
							+ id + "-" + ii.sizes + ".jpg";
					ii.url_big = ii.url_original;
					ii.filename_original = SitesManager.getFileNameForSize(ii,
							ii.sizes);
					ii.filename_wall = ii.filename_original;
					// Only the first matching line is used.
					break;
				}
			}
		} catch (IOException ex) {
			Utils.log("Cant parse goodfon: " + ex.toString() + "\n" + ex.getMessage());
		} finally {
			StreamUtils.silentlyClose(infoReader, entity);
		}
		// Runs after failure too, when url_original is still null and the item keeps its subdomain
		// and id.
		ii.comments = null;
		return ii;
	}

}
