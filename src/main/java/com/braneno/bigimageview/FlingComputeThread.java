/*
 * Runs fling animation on a thread of its own: it sleeps while the touch handler is not in the
 * fling state, and once woken it steps the Scroller and pushes each position to the renderer until
 * the scroll finishes, the state changes, or done is called. The thread's own monitor guards the
 * wait, so callers must set the fling state before calling beginFlingCalc, or the woken thread
 * goes straight back to sleep.
 */
package com.braneno.bigimageview;

import android.widget.Scroller;

final class FlingComputeThread extends Thread {
    private final TouchHandler touchHandler;
    private final Scroller scroller;
    private final BitmapRenderer renderer;
    private boolean isDone = false;
    private boolean isWaiting = false;

    public FlingComputeThread(BitmapRenderer renderer, Scroller scroller, TouchHandler touchHandler) {
        this.touchHandler = touchHandler;
        this.scroller = scroller;
        this.renderer = renderer;
        this.setName(getClass().getSimpleName());
    }

    /**
     * Only notifies when run is parked in wait; the woken loop rechecks the touch state itself.
     */
    public final void beginFlingCalc() {
        synchronized (this) {
            if (this.isWaiting)
                this.notifyAll();
        }
    }

    /**
     * Sets the stop flag under the lock so a waiting run loop wakes, sees it, and leaves both
     * loops.
     */
    public final void done() {
        synchronized (this) {
            this.isDone = true;
            if (this.isWaiting)
                this.notifyAll();
        }
    }

    @Override
    public final void run() {
        while (!this.isDone) {
            synchronized (this) {
                // sleep until a fling starts or the thread is stopped
                while (TouchState.ON_FLING != touchHandler.getState() && !this.isDone)
                    try {
                        // Stopping the scroller before each wait means a leftover animation is not
                        // resumed after waking.
                        scroller.forceFinished(true);
                        this.isWaiting = true;
                        this.wait();
                    } catch (InterruptedException e) {
                    }

            }

            this.isWaiting = false;
            // The renderer is suspended for the whole fling and resumed afterwards, whichever
            // condition ended the loop.
            renderer.suspend(true);
            // Steps the Scroller with no sleep between steps, setting the view position each time;
            // a state change from the touch handler cuts the fling short.
            while (!this.isDone && !scroller.isFinished() && TouchState.ON_FLING == this.touchHandler.getState()) {
                scroller.computeScrollOffset();
                final int x = scroller.getCurrX();
                final int y = scroller.getCurrY();
                renderer.setViewPosition(x, y);
            }
            renderer.suspend(false);
            // Resetting the state makes the next pass wait for a new fling; a touch that came
            // during the fling keeps its state.
            if (TouchState.ON_FLING == touchHandler.getState()) {
                touchHandler.setState(TouchState.NO_TOUCH);
            }
        }

    }
}
