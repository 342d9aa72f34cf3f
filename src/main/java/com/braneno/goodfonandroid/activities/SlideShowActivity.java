/*
 * Runs a slideshow over the image view: a SlideShowWorker is built with the current catalog and
 * its last loaded page from LinksHolder, and a SlideShowScroller is built over nested vertical and
 * horizontal scroll views and the image. onCreate builds both, onResume applies the preferences
 * and starts them, and onPause finishes the worker and interrupts the scroller, so both run only
 * while the activity is in the foreground. A Timer thread and the image's touch listener share the
 * isTouched flag to show the overlaid action bar and hide it again.
 */
package com.braneno.goodfonandroid.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.SlideShowScroller;
import com.braneno.goodfonandroid.threads.SlideShowWorker;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.util.Timer;
import java.util.TimerTask;

public class SlideShowActivity extends SherlockActivity {

    /**
     * Filled in onCreateOptionsMenu, so they stay null until the menu is built; menuPause and
     * menuResume check for that.
     */
    private MenuItem pauseMenuItem;
    private MenuItem resumeMenuItem;
    private SlideShowScroller scroller;
    private SlideShowWorker slideShow;
    /**
     * Mirrors whether FLAG_FULLSCREEN is set on the window, so the menu item can toggle it.
     */
    private boolean fullScreenMode;
    private Timer timer;
    /**
     * Overwritten in onResume from "pref_slideshow_fullscreen", default false, so auto-hiding
     * happens only when that preference is on.
     */
    boolean enableHideActionBar = true;

    /**
     * Written by the UI thread in the touch listener and by the Timer thread, hence volatile.
     */
    volatile boolean isTouched;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.activity_slideshow, menu);
        pauseMenuItem = menu.findItem(R.id.menu_slideshow_pause);
        resumeMenuItem = menu.findItem(R.id.menu_slideshow_resume);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();

        // Up navigation stops the worker and shuts the scroller down before the activity finishes.
        if (itemId == android.R.id.home) {
            slideShow.finish();
            scroller.shutdown();
            finish();
        } else if (itemId == R.id.menu_slideshow_fullscreen) {
            if (!fullScreenMode) {
                fullScreenMode = true;
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                // OR sets only the fullscreen bit; the else branch clears it with AND-NOT, leaving
                // the other window flags as they were.
                attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(attributes);
            } else {
                fullScreenMode = false;
                WindowManager.LayoutParams attributes = getWindow().getAttributes();
                attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindow().setAttributes(attributes);
            }
        } else if (itemId == R.id.menu_slideshow_next) {
            slideShow.goNext();
        } else if (itemId == R.id.menu_slideshow_prev) {
            slideShow.goPrev();
        } else if (itemId == R.id.menu_slideshow_pause) {
            // Pause and resume each flip the menu, the worker and the scroller together so the
            // visible item matches the running state.
            menuPause();
            slideShow.pause();
            scroller.pause();
        } else if (itemId == R.id.menu_slideshow_resume) {
            menuResume();
            slideShow.resume();
            scroller.resume();
        } else if (itemId == R.id.menu_settings) {
            startActivity(new Intent(this, PreferencesActivity.class));
        }
        return true;
    }

    private void menuPause() {
        // onPause calls this too, which can come before the menu exists.
        if (pauseMenuItem != null && resumeMenuItem != null) {
            pauseMenuItem.setVisible(false);
            resumeMenuItem.setVisible(true);
        }
    }

    private void menuResume() {
        if (pauseMenuItem != null && resumeMenuItem != null) {
            pauseMenuItem.setVisible(true);
            resumeMenuItem.setVisible(false);
        }
    }

    /**
     * Called from the Timer thread, so the hide is posted to the UI thread, where views must be
     * changed.
     */
    final void hideActionBar() {
        runOnUiThread(new Runnable() {

            @Override
            public final void run() {
                getSupportActionBar().hide();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.full_image);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));
        ab.setTitle("");
        SitesManager.setActionBarIcon(ab, LinksHolder.getInstance().getSite());

        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.slideshow, null);

        // Timer that auto-hides the action bar
        timer = new Timer();
        // The first tick comes 3000 ms after onCreate and then every 3000 ms. A tick that finds
        // isTouched set only clears it, so the bar survives one more tick. Example: a touch at 1 s
        // shows the bar, the 3 s tick clears the flag, and the 6 s tick hides the bar.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public final void run() {
                if (enableHideActionBar) {
                    if (isTouched) {
                        isTouched = false;
                    } else {
                        hideActionBar();
                    }
                }
            }

        }, 3000, 3000);

        // End Timer
        view.setKeepScreenOn(true);
        ScrollView vertScrollView = (ScrollView) view.findViewById(R.id.slideshowscrollViewVert);
        HorizontalScrollView horScrollView = (HorizontalScrollView) view.findViewById(R.id.slideshowscrollViewHor);

        ImageView imageView = (ImageView) view.findViewById(R.id.slideshowImageView);
        imageView.setOnTouchListener(new View.OnTouchListener() {

            // Each touch toggles the bar and the flag together. Returning false leaves the event
            // unconsumed, so it goes on to the view's own handling.
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                if (isTouched) {
                    getSupportActionBar().hide();
                    isTouched = false;
                } else {
                    getSupportActionBar().show();
                    isTouched = true;
                }
                return false;
            }
        });

        scroller = new SlideShowScroller(vertScrollView, horScrollView, imageView);

        setContentView(view);
        // Catalog 1 shows the filter as the title; other catalogs keep the empty title set above.
        int catalog = LinksHolder.getInstance().getCatalog();

        if (catalog == 1) {
            ab.setTitle(LinksHolder.getInstance().getFilter());
        }

        int page = LinksHolder.getInstance().getLastPageLoadedCatalog(catalog);

        slideShow = new SlideShowWorker(this, imageView, catalog, page);
    }

    @Override
    protected void onDestroy() {
        // The action bar timer ends with the activity.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Finishing the worker and interrupting the scroller here pairs with onResume starting them
     * again.
     */
    @Override
    protected void onPause() {
        menuPause();
        slideShow.finish();
        scroller.interrupt();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        menuResume();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The interval is stored as a string with default "15"; a value that is not a whole number
        // makes parseLong throw.
        long interval = Long.parseLong(sp.getString("pref_slideshow_interval", "15"));
        slideShow.setDownloadDelay(interval);
        enableHideActionBar = sp.getBoolean("pref_slideshow_fullscreen", false);
        String effect = sp.getString("pref_slideshow_effect", "slide");
        slideShow.setAnimation(effect);
        // Start actions
        slideShow.start();
        scroller.start();
    }
}
