/*
 * Builds 300 ms alpha animations and pairs each with a view, so a caller can create a fade first
 * and run it later with start(). Fades go between full and half opacity, in either direction.
 */
package com.braneno.goodfonandroid.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public final class AnimatorView {
  private static Animation newAlpha(float fromOpacity, float toOpacity) {
    AlphaAnimation animation = new AlphaAnimation(fromOpacity, toOpacity);
    // Fill-after keeps the end opacity once the animation stops, so a faded-out view stays at half
    // opacity instead of snapping back.
    animation.setFillAfter(true);
    animation.setDuration(300);
    return animation;
  }

  public static AnimatedView newFadeIn(View view) {
    return new AnimatedView(view, newAlpha(0.5f, 1f));
  }

  public static AnimatedView newFadeOut(View view) {
    return new AnimatedView(view, newAlpha(1f, 0.5f));
  }

  public static final class AnimatedView {
    private final View view;
    private final Animation
        animation;

    public AnimatedView(View view, Animation animation) {
      this.view = view;
      this.animation = animation;
    }

    public final void start() {
      view.startAnimation(animation);
    }
  }
}
