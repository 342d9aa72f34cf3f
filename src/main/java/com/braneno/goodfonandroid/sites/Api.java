/*
 * Builds an https GET URL from a host-and-path and an ordered parameter list, each name and value
 * URL-encoded as UTF-8, and returns the whole response body read as UTF-8. The reader and
 * connection are closed through StreamUtils.silentlyClose whether reading ends or throws, and an
 * IOException from connecting or reading reaches the caller.
 */
package com.braneno.goodfonandroid.sites;

import com.braneno.goodfonandroid.utils.StreamUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Base of the sites' JSON APIs: a GET over https with URL-encoded parameters.
 */
public class Api {

    public static class Parameter {
        final String name;
        final Object value;

        /**
         * The value is turned into text with String.valueOf only when the URL is built, so a null
         * value is sent as the text null.
         */
        public Parameter(String name, Object value) {
            this.name = name;
            this.value = value;
        }
    }

    public Api() {
    }

    /**
     * GETs https://hostAndPath?name=value&... and returns the body.
     */
    public static String getLineHttps(String hostAndPath, List<Parameter> parameters) throws IOException {
        StringBuilder url = new StringBuilder("https://").append(hostAndPath);
        char separator = '?';
        for (Parameter parameter : parameters) {
            url.append(separator).append(URLEncoder.encode(parameter.name, "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(parameter.value), "UTF-8"));
            separator = '&';
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
            return body.toString();
        } finally {
            StreamUtils.silentlyClose(reader, connection);
        }
    }
}
