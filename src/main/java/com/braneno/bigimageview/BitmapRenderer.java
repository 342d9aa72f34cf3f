package com.braneno.bigimageview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.widget.Scroller;

/**
 * Draws the visible part of a large image on the surface: the region decoded at the sample size the zoom
 * needs or, while suspended (finger down, fling, decoder lent out), a low-resolution copy of the whole
 * image. Positions are source pixels of the view's top left corner, scale is screen pixels per source
 * pixel. The selection frame has the requested wallpaper's aspect and sits in the middle of the view.
 */
final class BitmapRenderer {
    private static final float LOW_RES_SIZE = 1024f;
    private static final float MAX_SCALE = 4f;

    private final SurfaceHolder holder;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint framePaint = new Paint();
    private BitmapRegionDecoder decoder;
    private Bitmap lowRes;
    private int lowResSample;
    private int viewW, viewH;
    private int selectW, selectH;
    private boolean selectEnabled;
    private float x, y, scale;
    private int suspended;

    BitmapRenderer(SurfaceHolder holder) {
        this.holder = holder;
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3f);
        framePaint.setColor(Color.WHITE);
    }

    synchronized void setDecoder(BitmapRegionDecoder decoder) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize(LOW_RES_SIZE / Math.max(decoder.getWidth(), decoder.getHeight()));
        lowRes = decoder.decodeRegion(new Rect(0, 0, decoder.getWidth(), decoder.getHeight()), options);
        lowResSample = options.inSampleSize;
        this.decoder = decoder;
        scale = 0f;
        fit();
        draw();
    }

    synchronized BitmapRegionDecoder getDecoder() {
        return decoder;
    }

    synchronized void setViewSize(int width, int height) {
        viewW = width;
        viewH = height;
        fit();
        draw();
    }

    synchronized void setSelectionSizes(int width, int height) {
        selectW = width;
        selectH = height;
    }

    synchronized void setSelectEnabled(boolean enabled) {
        selectEnabled = enabled;
        clamp();
        draw();
    }

    /** Called while the decoder must not be touched; the last resume draws the sharp region again. */
    synchronized void suspend(boolean suspend) {
        suspended = Math.max(0, suspended + (suspend ? 1 : -1));
        if (suspended == 0) {
            draw();
        }
    }

    synchronized void setViewPosition(int x, int y) {
        this.x = x;
        this.y = y;
        clamp();
        draw();
    }

    /** Pans by a distance in screen pixels. */
    synchronized void moveBy(float dx, float dy) {
        if (scale > 0f) {
            setViewPosition(Math.round(x + dx / scale), Math.round(y + dy / scale));
        }
    }

    synchronized void startFling(Scroller scroller, float velocityX, float velocityY) {
        if (scale > 0f) {
            final float[] bx = bounds(decoder.getWidth(), frameSpan(true)), by = bounds(decoder.getHeight(), frameSpan(false));
            scroller.fling(Math.round(x), Math.round(y), Math.round(-velocityX / scale), Math.round(-velocityY / scale),
                    (int) bx[0], (int) bx[1], (int) by[0], (int) by[1]);
        }
    }

    /** Zooms around a point of the view, between the whole image in the frame and MAX_SCALE. */
    synchronized void zoomBy(float factor, float focusX, float focusY) {
        if (scale > 0f) {
            final RectF frame = frame();
            final float min = Math.min(frame.width() / decoder.getWidth(), frame.height() / decoder.getHeight());
            zoomTo(Math.max(min, Math.min(MAX_SCALE, scale * factor)), focusX, focusY);
        }
    }

    /** One source pixel for each wallpaper pixel inside the selection frame. */
    synchronized void scaleToSelection() {
        if (scale > 0f && selectW > 0) {
            final RectF frame = frame();
            zoomTo(frame.width() / selectW, frame.centerX(), frame.centerY());
        }
    }

    /** The part of the image under the selection frame in source pixels, null before an image is shown. */
    synchronized Rect getSelectionRect() {
        if (scale <= 0f) {
            return null;
        }
        final RectF frame = frame();
        return new Rect(Math.round(x + frame.left / scale), Math.round(y + frame.top / scale),
                Math.round(x + frame.right / scale), Math.round(y + frame.bottom / scale));
    }

    private void zoomTo(float newScale, float focusX, float focusY) {
        final float fx = x + focusX / scale, fy = y + focusY / scale;
        scale = newScale;
        x = fx - focusX / scale;
        y = fy - focusY / scale;
        clamp();
        draw();
    }

    /** The whole image fits the view once both the image and the view size are known. */
    private void fit() {
        if (decoder != null && viewW > 0 && viewH > 0 && scale == 0f) {
            scale = Math.min((float) viewW / decoder.getWidth(), (float) viewH / decoder.getHeight());
            clamp();
        }
    }

    /** The selection frame in view pixels: the requested aspect in 90% of the view. */
    private RectF frame() {
        float w = viewW * 0.9f, h = viewH * 0.9f;
        if (selectW > 0 && selectH > 0) {
            final float k = Math.min(w / selectW, h / selectH);
            w = selectW * k;
            h = selectH * k;
        }
        return new RectF((viewW - w) / 2, (viewH - h) / 2, (viewW + w) / 2, (viewH + h) / 2);
    }

    /** The view span (or the frame's when selecting) that must stay on the image along one axis. */
    private float[] frameSpan(boolean horizontal) {
        final RectF frame = frame();
        if (!selectEnabled) {
            return new float[]{0f, horizontal ? viewW : viewH};
        }
        return horizontal ? new float[]{frame.left, frame.right} : new float[]{frame.top, frame.bottom};
    }

    /** Lowest and highest position keeping the span on an image of this size; centred when it cannot. */
    private float[] bounds(int size, float[] span) {
        final float min = -span[0] / scale, max = size - span[1] / scale;
        return min > max ? new float[]{(min + max) / 2, (min + max) / 2} : new float[]{min, max};
    }

    private void clamp() {
        if (decoder != null && scale > 0f) {
            final float[] bx = bounds(decoder.getWidth(), frameSpan(true)), by = bounds(decoder.getHeight(), frameSpan(false));
            x = Math.max(bx[0], Math.min(bx[1], x));
            y = Math.max(by[0], Math.min(by[1], y));
        }
    }

    /** The power of two at or below 1/scale, at least 1. */
    private static int sampleSize(float scale) {
        return Integer.highestOneBit((int) Math.ceil(1 / scale));
    }

    private void draw() {
        if (decoder == null || scale <= 0f) {
            return;
        }
        final Canvas canvas = holder.lockCanvas();
        if (canvas == null) {
            return;
        }
        try {
            canvas.drawColor(Color.BLACK);
            final Rect src = new Rect((int) Math.floor(x), (int) Math.floor(y),
                    (int) Math.ceil(x + viewW / scale), (int) Math.ceil(y + viewH / scale));
            if (src.intersect(0, 0, decoder.getWidth(), decoder.getHeight())) {
                final RectF dst = new RectF((src.left - x) * scale, (src.top - y) * scale,
                        (src.right - x) * scale, (src.bottom - y) * scale);
                if (suspended > 0) {
                    canvas.drawBitmap(lowRes, new Rect(src.left / lowResSample, src.top / lowResSample,
                            src.right / lowResSample, src.bottom / lowResSample), dst, paint);
                } else {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = sampleSize(scale);
                    final Bitmap region = decoder.decodeRegion(src, options);
                    canvas.drawBitmap(region, null, dst, paint);
                    region.recycle();
                }
            }
            if (selectEnabled) {
                canvas.drawRect(frame(), framePaint);
            }
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
