/*
 * Turns the integer code in a Message's arg1 into a call on a DownloadingHandling, passing arg2 as
 * the number for progress and start events. The codes match those set by WeakMessenger.
 */
package com.braneno.goodfonandroid.handler;

import android.os.Message;

import com.braneno.goodfonandroid.interfaces.DownloadingHandling;

public final class MessageDispatcher {

	private final DownloadingHandling downHandling;

	public MessageDispatcher(DownloadingHandling dh) {
		downHandling = dh;
	}


	public final void dispatch(Message msg) {
		// Codes outside 1 to 6 fall through the switch and are ignored.
		switch (msg.arg1) {
		case 1:
			downHandling.sendConnecting();
			break;
		case 2:
			downHandling.sendCustomAlert();
			break;
		case 3:
			downHandling.sendError();
			break;
		case 4:
			downHandling.sendFinish();
			break;
		case 5:
			downHandling.sendProgress(msg.arg2);
			break;
		case 6:
			downHandling.sendStartDownloading(msg.arg2);
			break;
		}
	}
}
