/*
 * Routes each touch event from the view through a scale detector and a gesture detector, which
 * call back into this listener to pan, pinch-zoom or start a fling on the shared renderer. A down
 * event suspends the renderer and an up or cancel resumes it; the renderer counts suspends, so
 * each down must be matched by one of those. The state field keeps pans and flings from acting
 * during a pinch. Flings need start to have run first, because onFling does nothing while
 * flingThread is null.
 */
package com.braneno.bigimageview;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.Scroller;

/**
 * Turns touches into pans, pinch zooms and flings of the renderer. While a finger is down the renderer
 * draws from its low-resolution copy; a fling is run by FlingComputeThread.
 */
final class TouchHandler extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Volatile because it is written on the UI thread and may be read or set from another thread,
     * such as the fling thread, which is handed this handler.
     */
    private volatile TouchState state = TouchState.NO_TOUCH;
    private final BitmapRenderer renderer;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private final Scroller scroller;
    private FlingComputeThread flingThread;

    TouchHandler(Context context, BitmapRenderer renderer) {
        this.renderer = renderer;
        this.gestureDetector = new GestureDetector(context, this);
        this.scaleDetector = new ScaleGestureDetector(context, this);
        this.scroller = new Scroller(context);
    }

    public TouchState getState() {
        return state;
    }

    public void setState(TouchState state) {
        this.state = state;
    }

    /** Starts the fling thread; the view calls it when attached to a window. */
    void start() {
        flingThread = new FlingComputeThread(renderer, scroller, this);
        flingThread.start();
    }

    /** Ends the fling thread; the view calls it when detached. */
    void stop() {
        if (flingThread != null) {
            flingThread.done();
            flingThread = null;
        }
    }

    boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            renderer.suspend(true);
        }
        // The scale detector runs first, so onScaleBegin can set ON_ZOOM before the gesture
        // detector's onScroll checks the state for the same event.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // The gesture detector above handles ACTION_UP, and onFling runs during it, so by now the
        // state is ON_FLING if a fling has started; only then is it kept.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (state != TouchState.ON_FLING) {
                state = TouchState.NO_TOUCH;
            }
            renderer.suspend(false);
        }
        // Consumes every event, including the first down, so the view keeps getting the moves and
        // the up of the gesture.
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // stops a running fling
        state = TouchState.ON_DRAG;
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Once a pinch sets ON_ZOOM, one-finger moves do not pan until the next down sets ON_DRAG.
        if (state != TouchState.ON_ZOOM) {
            renderer.moveBy(distanceX, distanceY);
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (state != TouchState.ON_ZOOM && flingThread != null) {
            // The renderer sets the scroller's start, velocity and clamped bounds before the
            // thread is told to begin.
            renderer.startFling(scroller, velocityX, velocityY);
            state = TouchState.ON_FLING;
            flingThread.beginFlingCalc();
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        state = TouchState.ON_ZOOM;
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The factor is relative to the previous scale event; for example 1.1 at scale 2 gives
        // 2.2, and the renderer caps the result at 4.
        renderer.zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }
}
