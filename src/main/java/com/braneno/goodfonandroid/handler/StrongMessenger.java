/*
 * WeakMessenger variant that also keeps a strong reference to its handler, so the handler cannot
 * be collected while this messenger is alive.
 */
package com.braneno.goodfonandroid.handler;

import android.os.Handler;

public final class StrongMessenger extends WeakMessenger {

	private final Handler handler;
	
	public StrongMessenger(Handler mHandler) {
		// Not silent; a null handler still ends up silent through the superclass constructor.
		this(mHandler, false);
	}
	
	private StrongMessenger(Handler mHandler, Boolean isSilent) {
		super(mHandler, isSilent);
		this.handler = mHandler;
	}
	
	@Override
	protected final Handler getHandler(){
		return handler;
	}

	
}
