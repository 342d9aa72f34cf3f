package com.braneno.bigimageview;

import android.content.Context;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.IOException;

/**
 * Shows a large image file without loading it whole: BitmapRenderer decodes the visible region,
 * TouchHandler pans, zooms and flings it. In select mode a frame with the requested wallpaper's aspect
 * is drawn in the middle, and getSelectionRect gives the part of the image under it.
 */
public class BigSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private final BitmapRenderer renderer;
    private final TouchHandler touchHandler;
    private File file;
    private int blur;

    public BigSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        renderer = new BitmapRenderer(getHolder());
        touchHandler = new TouchHandler(context, renderer);
        getHolder().addCallback(this);
    }

    public void setSelectionRequestedSizes(int width, int height) {
        renderer.setSelectionSizes(width, height);
    }

    /** Blur radius for the wallpaper made from the selection. */
    public void setBlur(int blur) {
        this.blur = blur;
    }

    public int getBlur() {
        return blur;
    }

    public void setBitmapFile(File file) throws IOException {
        renderer.setDecoder(BitmapRegionDecoder.newInstance(file.getAbsolutePath(), false));
        this.file = file;
    }

    /** The shown file, null until one is loaded. */
    public File getFile() {
        return file;
    }

    public void setSelectEnabled(boolean enabled) {
        renderer.setSelectEnabled(enabled);
    }

    public void scaleToSelection() {
        renderer.scaleToSelection();
    }

    public Rect getSelectionRect() {
        return renderer.getSelectionRect();
    }

    /** Lends out the decoder: the view draws only its low-resolution copy until resumeFromPause. */
    public BitmapRegionDecoder pauseAndGetDecoder() {
        renderer.suspend(true);
        return renderer.getDecoder();
    }

    public void resumeFromPause() {
        renderer.suspend(false);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return touchHandler.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        renderer.setViewSize(w, h);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        touchHandler.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        touchHandler.stop();
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        renderer.setViewSize(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
