/*
 * Opens the full-image screen for a tapped grid item after an animation on its thumbnail. The
 * catalog index and the tapped position travel as the "page" and "position" extras. The activity
 * starts only when the animation ends. One Animation instance is shared by all clicks, and each
 * click replaces its listener.
 */
package com.braneno.goodfonandroid.listeners;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.FullImageActivity;

public final class OnGalleryItemClick implements AdapterView.OnItemClickListener {

    private final int icatalog;
    /**
     * Held strongly, unlike the weak references in the other listeners, and used directly to start
     * the activity.
     */
    private final Activity context;
    private final Animation animation;

    public OnGalleryItemClick(int icatalog, Activity context) {
        this.icatalog = icatalog;
        this.context = context;
        this.animation = AnimationUtils.loadAnimation(context, R.animator.grid_a);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Assumes each grid cell contains a view with id image; otherwise the cast or
        // startAnimation fails.
        final ImageView iView = (ImageView) v.findViewById(R.id.image);
        final Intent intent = new Intent(context, FullImageActivity.class);
        intent.putExtra("page", icatalog);
        intent.putExtra("position", position);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {

            }

            @Override
            public final void onAnimationEnd(Animation animation) {
                // Starting the intent here makes the thumbnail animation finish before the new
                // screen appears.
                context.startActivity(intent);
            }

            @Override
            public final void onAnimationRepeat(Animation animation) {

            }
        });
        iView.startAnimation(animation);
    }

}
