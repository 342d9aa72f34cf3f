package com.braneno.goodfonandroid.utils;

import com.braneno.goodfonandroid.interfaces.DownloadingHandling;

import org.apache.http.HttpEntity;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Stream copying and quiet closing of streams, HTTP entities and connections.
 */
public final class StreamUtils {

    private static final int BUFFER_SIZE = 8192;

    private StreamUtils() {
    }

    /**
     * Closes each Closeable, consumes each HttpEntity and disconnects each HttpURLConnection;
     * nulls are skipped and errors swallowed.
     */
    public static void silentlyClose(final Object... resources) {
        for (final Object resource : resources) {
            try {
                if (resource instanceof Closeable) {
                    ((Closeable) resource).close();
                } else if (resource instanceof HttpEntity) {
                    ((HttpEntity) resource).consumeContent();
                } else if (resource instanceof HttpURLConnection) {
                    ((HttpURLConnection) resource).disconnect();
                }
            } catch (Exception e) {
                // closing quietly
            }
        }
    }

    public static void silentlyCloseStreams(final InputStream is, final OutputStream os, final HttpURLConnection conn) {
        silentlyClose(is, os, conn);
    }

    public static void copyStreamEx(final InputStream is, final OutputStream os) throws IOException {
        copyStreamEx(is, os, null);
    }

    /**
     * Copies the whole stream, reporting the bytes copied so far after each chunk when a handler is given.
     */
    public static void copyStreamEx(final InputStream is, final OutputStream os, final DownloadingHandling handling)
            throws IOException {
        final byte[] buffer = new byte[BUFFER_SIZE];
        int total = 0;
        int count;
        while ((count = is.read(buffer)) != -1) {
            os.write(buffer, 0, count);
            total += count;
            if (handling != null) {
                handling.sendProgress(total);
            }
        }
        os.flush();
    }
}
