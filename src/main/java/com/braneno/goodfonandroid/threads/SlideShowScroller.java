/*
 * Pans an image on its own thread by scrolling a horizontal and a vertical scroll view together,
 * one pixel at a time in a random direction. Each pan starts about delay ms after the previous one
 * ended. The scroll calls are posted to the views, so the worker thread only computes and sleeps.
 * pause and resume share lock with the loop. pauseActivated records whether the loop is really
 * parked in wait, so that resume and shutdown call notify only then.
 */
package com.braneno.goodfonandroid.threads;

import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;

public final class SlideShowScroller implements Runnable {

	private final Object lock = new Object();	
	private volatile Boolean isPaused = false;
	private volatile boolean pauseActivated;
	private Thread thread;
	private volatile boolean isWork;	
	private final WeakReference<ScrollView> vertScrollViewRef;
	private final WeakReference<HorizontalScrollView> horScrollViewRef;
	private final WeakReference<ImageView> imageViewRef;
	/**
	 * Times are in ms. A lastTime of -1 makes the first elapsed time huge, so the first pan starts
	 * at once.
	 */
	private long delay = -1;
	private long lastTime = -1;

	public SlideShowScroller(final ScrollView vertScrollView, final HorizontalScrollView horScrollView, final ImageView imageView) {
		vertScrollViewRef = new WeakReference<ScrollView>(vertScrollView);
		horScrollViewRef = new WeakReference<HorizontalScrollView>(horScrollView);
		imageViewRef = new WeakReference<ImageView>(imageView);
		delay = 5000;
	}

	/**
	 * Clears the flags without the lock and interrupts the thread. Any sleep or wait it cuts short
	 * calls shutdown, so the loop ends.
	 */
	public final void interrupt() {
		isWork = false;
		isPaused = false;
		pauseActivated = false;		
		if (thread!=null) thread.interrupt();
	}

	public final void pause() {
		synchronized (lock) {
			isPaused = true;
		}
	}

	public final void resume() {
		synchronized (lock) {
			isPaused = false;
			// notify is needed only when the loop is parked in wait, which pauseActivated records.
			if (pauseActivated)
				lock.notify();
		}
	}

	@Override
	public final void run() {
		Thread.currentThread().setName(SlideShowScroller.class.getSimpleName());
		while (isWork) {
			synchronized (lock) {
				// The loop rechecks isPaused after every wakeup. An interrupt calls shutdown,
				// which clears isPaused, so the wait loop ends.
				while (isPaused) {
					try {
						pauseActivated = true;
						lock.wait();						
					} catch (final InterruptedException e) {						
						shutdown();
					}
				}
				pauseActivated = false;
			}

			if (isWork) {
				final long whenWork = System.currentTimeMillis();
				// If the last pan ended 2000 ms ago and delay is 5000, the thread sleeps 3000 ms;
				// a negative rest means no sleep.
				long time_elapsed = whenWork-lastTime;
				final long sleep_time = delay - time_elapsed;
				if (sleep_time > 0) {
					try {
						Thread.sleep(sleep_time);
					} catch (final InterruptedException e) {						
						shutdown();
					}
				}
			}

			if (isWork) {

				final ScrollView vertScrollView = vertScrollViewRef.get();
				final HorizontalScrollView horScrollView = horScrollViewRef.get();
				final ImageView imageView = imageViewRef.get();

				if (vertScrollView!=null && horScrollView!=null && imageView!=null) {
					final int actualImageViewWidth = horScrollView.getWidth();
					final int sx = horScrollView.getScrollX();
					// random scroll direction: -1 or 1
					double dir = Math.signum(Math.random() - 0.5);
					// A direction of -1 moves by the scroll position sx, and 1 moves by the view
					// width minus sx. signum gives 0 only when random returns exactly 0.5, and
					// that case is treated as 1. For example, width 1080, sx 200 and direction 1
					// give 880 steps. A distance under 50 becomes a third of the width, here 360.
					int shift_x = sx;
					if (dir>0) shift_x = actualImageViewWidth - sx;
					else if (dir==0) dir=1;
					final int MIN_MOVE = 50;
					if (shift_x < MIN_MOVE) shift_x = actualImageViewWidth / 3;

					// Each step posts a one-pixel scroll to both views, in the same direction, and
					// sleeps 50 ms, so 880 steps take about 44 s.
					for (int i =0; i < Math.abs(shift_x); i++) {

						// The flags are checked on every step, so a pause or stop takes effect
						// within one step.
						if (isPaused || !isWork) {							
							break;
						}

						final int idir = (int) dir;

						horScrollView.post(new Runnable() {

							@Override
							public void run() {
								horScrollView.scrollBy(idir, 0);
								horScrollView.invalidate();
							}
						});

						vertScrollView.post(new Runnable() {

							@Override
							public void run() {
								vertScrollView.scrollBy(0, idir);
								vertScrollView.invalidate();
							}
						});

						if (imageView!=null) imageView.postInvalidate();


						try {
							Thread.sleep(50);
						} catch (final InterruptedException e) {							
							shutdown();
						}				
					}
				}
			}
			// This marks the end of the pan, or of a skipped pan when a view is gone; the next
			// delay counts from here.
			lastTime = System.currentTimeMillis();
		}//end of while
	}

	/**
	 * Stops the loop under the lock and wakes it if it is parked in the pause wait.
	 */
	public final void shutdown() {
		synchronized (lock) {
			isWork = false;
			isPaused = false;
			if (pauseActivated) {
				lock.notify();
				pauseActivated = false;				
			}			
		}
	}

	public final void start() {
		// Restarting interrupts any previous thread and waits for it to end before a new one is
		// created, so its interrupt handler cannot clear the flags of the new one.
		if (thread != null) {
			interrupt();
			try {
				thread.join();
			} catch (final InterruptedException ignore) {
			}
		}
		thread = new Thread(this, "Scroller");
		// The flag is set before the thread starts, because run's loop ends at once if it reads
		// false.
		isWork = true;
		isPaused = false;
		thread.start();
	}
}
