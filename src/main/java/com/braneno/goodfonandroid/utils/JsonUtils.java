package com.braneno.goodfonandroid.utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
	/**
	 * @param jsonObject - object
	 * @param jsonObjectId - key to get string
	 * @param defaultString - default result if a JSONException occurs
	 * @return json[jsonObjectId] string if exists, else default string
	 * */
	public static String getStringSilently(final JSONObject jsonObject,
			final String jsonObjectId,
			final String defaultString) {
		// getString throws for a missing key, which gives defaultString. jsonObject itself must
		// not be null.
		String s = null;
		try {
			s = jsonObject.getString(jsonObjectId);
		} catch (final JSONException e) {
		}
		return s != null ? s : defaultString;
	}
}
