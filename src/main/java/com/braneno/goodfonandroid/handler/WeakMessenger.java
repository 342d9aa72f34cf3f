/*
 * Each send method builds a new Message with a fixed arg1 code from 1 to 6 and posts it to the
 * handler; progress and start events add their number in arg2. getHandler is the one lookup every
 * send uses, so subclasses change where messages go by overriding it. A null handler or the silent
 * flag turns every send into a no-op.
 */
package com.braneno.goodfonandroid.handler;

import android.os.Handler;
import android.os.Message;

import com.braneno.goodfonandroid.interfaces.DownloadingHandling;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Sends download events as Messages whose arg1 code is decoded by MessageDispatcher. Once the
 * handler is collected, every send does nothing.
 */
public class WeakMessenger implements DownloadingHandling {
	private final WeakReference<Handler>	mHandlerRef;
	/**
	 * Set at construction and never changed here; true suppresses every message.
	 */
	private Boolean isSilent;

	public WeakMessenger(Handler mHandler) {
		this(mHandler, false);
	}
	
	WeakMessenger(Handler mHandler, Boolean isSilent) {
		if (mHandler != null) {
			mHandlerRef = new WeakReference<Handler>(mHandler);
			this.isSilent = isSilent;
		} else {
			Utils.log("Messenger null handler");
			mHandlerRef = null;
			// Forcing silence with a null reference makes each send skip before posting anything.
			this.isSilent = true;
		}
	}

	@Override
	public final void sendConnecting() {
		Handler mHandler = getHandler();
		if (mHandler != null && !isSilent) {
			Message msg = new Message();
			// Code 1 is decoded by MessageDispatcher as sendConnecting; codes 2 to 6 below follow
			// the same table.
			msg.arg1 = 1;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public final void sendCustomAlert() {
		Handler mHandler = getHandler();
		if (mHandler != null && !isSilent) {
			Message msg = new Message();
			msg.arg1 = 2;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public final void sendError() {
		Handler mHandler = getHandler();
		if (mHandler != null && !isSilent) {
			Message msg = new Message();
			msg.arg1 = 3;
			mHandler.sendMessage(msg);
		}
	}

	@Override
	public final void sendFinish() {
		Handler mHandler = getHandler();
		if (mHandler != null && !isSilent) {
			Message msg = new Message();
			msg.arg1 = 4;
			mHandler.sendMessage(msg);
		}
		
	}

	@Override
	public final void sendProgress(int progress) {
		Handler mHandler = getHandler();
		if (mHandler != null && !isSilent) {
			Message msg = new Message();
			msg.arg1 = 5;
			// The value travels as an int in arg2, so the receiver sees the same range the caller
			// passed.
			msg.arg2 = progress;
			mHandler.sendMessage(msg);
		}

	}

	@Override
	public final void sendStartDownloading(int filelength) {
		Handler mHandler = getHandler();
		if (mHandler != null && !isSilent) {
			Message msg = new Message();
			msg.arg1 = 6;
			msg.arg2 = filelength;
			mHandler.sendMessage(msg);
		}
	}
	
	Handler getHandler(){
		// Null either when built with a null handler or once the weak referent has been collected.
		return mHandlerRef == null? null : mHandlerRef.get();
	}
}
