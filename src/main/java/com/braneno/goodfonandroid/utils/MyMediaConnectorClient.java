/*
 * Asks the system media scanner to index one file path. The constructor connects, the connected
 * callback requests the scan with no MIME type, and the client disconnects once the scan reports
 * that same path.
 */
package com.braneno.goodfonandroid.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public final class MyMediaConnectorClient implements MediaScannerConnection.MediaScannerConnectionClient {
	private MediaScannerConnection mediaScanConn;
	private final String fisier;

	public MyMediaConnectorClient(final Context ctx, final String nume) {
		this.fisier = nume;
		mediaScanConn = new MediaScannerConnection(ctx, this);
		mediaScanConn.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		mediaScanConn.scanFile(fisier, null);
	}

	@Override
	public void onScanCompleted(final String path, final Uri uri) {
		if (path.equals(fisier)) {
			mediaScanConn.disconnect();
		}
	}
}
