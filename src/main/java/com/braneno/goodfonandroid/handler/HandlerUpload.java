/*
 * Mirrors upload events into one status-bar notification. Messages reach handleMessage and are
 * decoded by a MessageDispatcher, which calls back the send methods here. Each send edits the
 * shared builder and reposts it under the same id, so setParameters must be called before any
 * message arrives. sendStartDownloading stores the total and label suffix that later sendProgress
 * calls reuse.
 */
package com.braneno.goodfonandroid.handler;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.interfaces.DownloadingHandling;

public final class HandlerUpload extends Handler implements DownloadingHandling {

	private final CharSequence	sConnecting;
	private final CharSequence	sCouldNotUpload;
	private final CharSequence	sUploadedSuccessfully;
	/**
	 * Dispatch goes through composition rather than by extending MessengerHandler, since this
	 * class extends Handler directly.
	 */
	private final MessageDispatcher mDispatcher;
	private NotificationCompat.Builder				b;
	private NotificationManager nm;
	private int					mId;
	/**
	 * Zero until sendStartDownloading runs, so earlier progress events show a bar with no total.
	 */
	private int total;
	/**
	 * Suffix reused by sendProgress; it starts as plain " KB" and gains the total after
	 * sendStartDownloading.
	 */
	private String kb = " KB";
	
	public HandlerUpload(Context context){
		mDispatcher = new MessageDispatcher(this);
        sCouldNotUpload = context.getString(R.string.could_not_upload);
    	sConnecting = context.getString(R.string.connecting);
		sUploadedSuccessfully = context.getString(R.string.uploaded_successfully);
	}

	@Override
	public final void handleMessage(Message msg) {
		mDispatcher.dispatch(msg);
		super.handleMessage(msg);
	}
	
	@Override
	public final void sendConnecting() {
		b.setContentText(sConnecting);
		nm.notify(mId, b.build());
	}

	@Override
	public final void sendCustomAlert() {
		
	}

	@Override
	public final void sendError() {
		b.setContentText(sCouldNotUpload);
		nm.notify(mId, b.build());
	}

	@Override
	public final void sendFinish() {
		b.setContentText(sUploadedSuccessfully);
		nm.notify(mId, b.build());	}

	@Override
	public final void sendProgress(int progress) {
		// The shift by 10 divides by 1024: with total 2097152, progress 1048576 gives "1024 KB /
		// 2048 KB".
		b.setContentText(Integer.toString(progress>>10) + kb).setProgress(total, progress, false);
		nm.notify(mId, b.build());
	}

	@Override
	public final void sendStartDownloading(int filelength) {
		total = filelength;
		// For a length of 2097152 this builds " KB / 2048 KB".
		kb = " KB / " + Integer.toString(filelength>>10) + " KB";
		b.setProgress(filelength, 0, false).setContentText("0" + kb);
		nm.notify(mId, b.build());
	}

	/**
	 * Must run before the first message, because every send dereferences b and nm.
	 */
	public final void setParameters(int mId, NotificationCompat.Builder b, NotificationManager nm){
		this.b = b;
		this.nm = nm;
		this.mId = mId;
	}

	


}
