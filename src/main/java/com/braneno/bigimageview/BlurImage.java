/*
 * Blurs Android bitmaps with the RenderScript intrinsic blur through a lazily created singleton.
 * initInstance must run first: it creates the RenderScript context on the holder's instance and
 * releases the latch, and getInstance blocks until then. blurBitmapRs either blurs directly for
 * radii 1 to 25, or for larger radii blurs a downscaled copy and stretches it back into the output
 * bitmap with a shared Paint.
 */
package com.braneno.bigimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v8.renderscript.Allocation;
import android.support.v8.renderscript.Element;
import android.support.v8.renderscript.RenderScript;
import android.support.v8.renderscript.ScriptIntrinsicBlur;

import com.braneno.goodfonandroid.utils.Utils;

import java.util.concurrent.CountDownLatch;

public final class BlurImage {
    // released once initInstance has set up the RenderScript context
    private static final CountDownLatch INSTANCE_INITIALIZED = new CountDownLatch(1);

    /**
     * The holder class delays building the instance until first use and relies on class
     * initialization to publish it to all threads.
     */
    private static final class InstanceHolder {
        public static final BlurImage INSTANCE = new BlurImage();
    }

    /**
     * Shared by every large-radius blur when drawing the small blurred buffer back at full size;
     * bitmap filtering and dithering smooth that upscale.
     */
    private static final Paint drawBitmapPaint;

    static {
        drawBitmapPaint = new Paint();
        drawBitmapPaint.setFilterBitmap(true);
        drawBitmapPaint.setDither(true);
        drawBitmapPaint.setAntiAlias(true);
    }

    /**
     * Each call creates a fresh RenderScript context, replacing any earlier one; only the first
     * call lowers the latch count.
     */
    public static void initInstance(Context context) {
        InstanceHolder.INSTANCE.setRenderScript(context);
        if (INSTANCE_INITIALIZED.getCount() > 0)
            INSTANCE_INITIALIZED.countDown();
    }

    // blocks until initInstance has been called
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

    private RenderScript renderScript;

    private BlurImage() {

    }

    private void setRenderScript(Context context) {
        this.renderScript = RenderScript.create(context);
    }

    /**
     * Blurs in place by using the same bitmap as source and destination.
     */
    public final void blurBitmapRs(Bitmap bmp, int radius) {
        blurBitmapRs(bmp, bmp, radius);
    }

    /**
     * Does nothing when radius is zero or negative. On the direct path an allocation typed from
     * bmp is copied straight into bmpOut, so bmpOut must match bmp's size and configuration.
     */
    public final void blurBitmapRs(Bitmap bmp, Bitmap bmpOut, int radius) {
        if (radius > 25) {
            // the intrinsic blur is limited to radius 25, so blur a downscaled copy and scale it back up
            int width = bmpOut.getWidth();
            // The scale falls with the square of the radius: for radius 50 it is 60/2500 = 0.024,
            // so a 1000x800 output becomes a 24x19 buffer.
            double ds_factor = 60.0 / (radius * radius);
            // Math.max keeps each side at least one pixel, so createScaledBitmap gets a valid size
            // even for very large radii.
            int w = Math.max(1, (int) (width * ds_factor));
            int height = bmpOut.getHeight();
            int h = Math.max(1, (int) (height * ds_factor));
            Utils.log("blurBitmapRs radius=" + radius + " w=" + w + " h=" + h);
            Bitmap buffer = Bitmap.createScaledBitmap(bmp, w, h, false);
            Allocation input = Allocation.createFromBitmap(renderScript, buffer);
            Allocation output = Allocation.createTyped(renderScript, input.getType());
            ScriptIntrinsicBlur scriptIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            // The radius used on the small buffer is a fifteenth of its width, clamped to 5..25;
            // in the 24-pixel example 24/15 = 1, so it is raised to 5.
            scriptIntrinsic.setRadius(Math.max(5, Math.min(w / 15, 25)));
            scriptIntrinsic.setInput(input);
            scriptIntrinsic.forEach(output);
            // The blurred pixels go back into buffer so it can be drawn; the allocations and
            // script are destroyed right after to free their native resources.
            output.copyTo(buffer);
            input.destroy();
            output.destroy();
            scriptIntrinsic.destroy();

            Canvas canvas = new Canvas(bmpOut);
            Rect src = new Rect(0, 0, w, h);
            Rect dest = new Rect(0, 0, width, height);
            // Mapping the whole small buffer onto the full output rectangle stretches the blur to
            // bmpOut's size.
            canvas.drawBitmap(buffer, src, dest, drawBitmapPaint);
            buffer.recycle();

        } else if (radius > 0) {
            // Radii 1 to 25 fit the intrinsic directly, so the blur runs at full resolution; the
            // separate input and output allocations let bmp and bmpOut be the same bitmap.
            Allocation input = Allocation.createFromBitmap(renderScript, bmp);
            Allocation output = Allocation.createTyped(renderScript, input.getType());

            ScriptIntrinsicBlur scriptIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            scriptIntrinsic.setRadius(radius);
            scriptIntrinsic.setInput(input);
            scriptIntrinsic.forEach(output);
            output.copyTo(bmpOut);
            input.destroy();
            output.destroy();
            scriptIntrinsic.destroy();
        }

    }

}
