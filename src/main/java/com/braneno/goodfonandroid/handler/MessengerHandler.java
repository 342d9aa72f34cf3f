/*
 * Base Handler whose incoming messages are routed by a MessageDispatcher to the subclass's
 * DownloadingHandling methods.
 */
package com.braneno.goodfonandroid.handler;

import android.os.Handler;
import android.os.Message;

import com.braneno.goodfonandroid.interfaces.DownloadingHandling;

public abstract class MessengerHandler extends Handler implements DownloadingHandling {
	private final MessageDispatcher md;
	
	public MessengerHandler(){
		// Passing this lets the dispatcher call the subclass's overrides.
		md = new MessageDispatcher(this);
	}
	
	@Override
	public void handleMessage(Message msg) {
		md.dispatch(msg);
		super.handleMessage(msg);
	}
	
}
