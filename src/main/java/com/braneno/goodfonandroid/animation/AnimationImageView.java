package com.braneno.goodfonandroid.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

/**
 * Both animations are single instances shared by every view. Each fadeIn or fadeOut call replaces
 * the listener, so only the view from the latest call gets its end alpha set.
 */
public final class AnimationImageView {
  private final Animation animFadeIn = new AlphaAnimation(0.126f, 1.0f);
  private final Animation animFadeOut = new AlphaAnimation(1.0f, 0.126f);
  
  public AnimationImageView() {
    animFadeIn.setDuration(300);
    animFadeOut.setDuration(300);
  }

  /**
   * Плавное появление ImageView из alpha 0.126 до alpha 1.0
   * @param im - imageView, к которой применим эффект
   */
  public final void fadeIn(final ImageView im) {
    animFadeIn.setAnimationListener(new AnimationFadeInListener(im));
    im.startAnimation(animFadeIn);
  }

  /**
   * Плавное исчезновение ImageView из alpha 1.0 до alpha 0.126
   * @param im - imageView, к которой применим эффект
   */
  public final void fadeOut(final ImageView im) {
    animFadeOut.setAnimationListener(new AnimationFadeOutListener(im));
    im.startAnimation(animFadeOut);
  }

  private static final class AnimationFadeOutListener implements Animation.AnimationListener {
    private final ImageView im;
    public AnimationFadeOutListener(ImageView im) {
      this.im = im;
    }
    @Override
    public final void onAnimationStart(Animation animation) {
      
    }
    @Override
    public final void onAnimationRepeat(Animation animation) {
      
    }
    @Override
    public final void onAnimationEnd(Animation animation) {
      // The animation has no fillAfter, so the view snaps back when it ends. The end alpha is set
      // here instead: 32 of 255 is about 0.125, close to the animation's 0.126.
      im.setAlpha(32);
    }
  }
  
  private static final class AnimationFadeInListener implements Animation.AnimationListener {
    private final ImageView im;
    public AnimationFadeInListener(ImageView im) {
      this.im = im;
    }
    @Override
    public final void onAnimationStart(Animation animation) {
      // an earlier fade-out left the image at 32, which the animation's alpha would multiply
      im.setAlpha(255);
    }
    @Override
    public final void onAnimationRepeat(Animation animation) {
      
    }
    @Override
    public final void onAnimationEnd(Animation animation) {
      // 255 is fully opaque, matching the fade-in end value of 1.0.
      im.setAlpha(255);
    }
  }
}
