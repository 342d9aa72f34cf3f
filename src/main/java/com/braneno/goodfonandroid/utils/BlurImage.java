/*
 * Lazily holds a single blurrer built around a RenderScript context. initInstance must run once
 * with a Context before use: it creates the RenderScript and releases the latch. Until then,
 * getInstance blocks every caller. blurBitmapRs then blurs a bitmap in place.
 */
package com.braneno.goodfonandroid.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import java.util.concurrent.CountDownLatch;

public final class BlurImage {
	private RenderScript renderScript;
	private static final Paint drawBitmapPaint = new Paint();
	private static final CountDownLatch INSTANCE_INITIALIZED = new CountDownLatch(1);

	private BlurImage() {
		// The paint is static and is set up when the holder creates the one instance.
		drawBitmapPaint.setFilterBitmap(true);
		drawBitmapPaint.setDither(true);
		drawBitmapPaint.setAntiAlias(true);
	}

	public static void initInstance(final Context context) {
		InstanceHolder.INSTANCE.renderScript = RenderScript.create(context);
		// The count check makes repeat calls harmless for the latch, though each call still
		// replaces the RenderScript.
		if (INSTANCE_INITIALIZED.getCount() > 0l) {
			INSTANCE_INITIALIZED.countDown();
		}
	}

	public static BlurImage getInstance() {
		try {
			INSTANCE_INITIALIZED.await();
		} catch (InterruptedException e) {
			// An interrupted wait still waits for initInstance, and the interrupt is kept.
			final BlurImage instance = getInstance();
			Thread.currentThread().interrupt();
			return instance;
		}
		return InstanceHolder.INSTANCE;
	}

	public final void blurBitmapRs(final Bitmap bmp) {
		final Allocation input = Allocation.createFromBitmap(renderScript, bmp);
		final Allocation output = Allocation.createTyped(renderScript, input.getType());

		// Load up an instance of the specific script that we want to use.
		final ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
		// U8_4 means four 8-bit channels per pixel, matching ARGB_8888 bitmaps. A radius of 10
		// lies within the 0 to 25 range the intrinsic accepts. The result is copied back into the
		// same bitmap, then all three RenderScript objects are destroyed.
		script.setRadius(10.f);
		script.setInput(input);
		script.forEach(output);
		output.copyTo(bmp);
		input.destroy();
		output.destroy();
		script.destroy();
	}

	/**
	 * Holds singleton instance;
	 * 
	 */
	private static final class InstanceHolder {

		public static final BlurImage INSTANCE = new BlurImage();
	}

}
