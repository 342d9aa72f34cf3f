/*
 * Swaps the picture on an ImageView with an out-then-in animation each time a message carrying an
 * ItemInfo arrives. The bitmap is taken from MemoryCache by the item's wall-size url, so it must
 * be cached before the message is sent; a missing bitmap or a collected view ends the step
 * quietly. The animation pair lives in the shared animIn and animOut fields, set by setAnimation
 * or chosen again per message when the mode is random.
 */
package com.braneno.goodfonandroid.handler;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.PhotoToLoad;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class SlideShowHandler extends Handler {
	
	private final WeakReference<ImageView>	imageViewRef;
	private final ItemLoadState whatImageLoad = ItemLoadState.wall_size;
	/**
	 * Built once by getSlideAnimationsStrings and shared by every instance.
	 */
	private static CharSequence[] slideAnimationsStrings;
	public enum SlideShowAnimations {
		slide, fade, rotate, random
	}
	
	private SlideShowAnimations anim; 
	Animation animIn, animOut;
	/**
	 * All six are loaded once in the constructor and reused, so every message uses the same
	 * Animation objects.
	 */
	private final Animation slideOut, slideIn, fadeIn, fadeOut, rotateIn, rotateOut;

	public SlideShowHandler(ImageView view, Context context) {
		// Starting in random mode makes the first message pick a pair, so animOut is set before
		// use.
		anim = SlideShowAnimations.random;
		imageViewRef = new WeakReference<ImageView>(view);
		
		slideOut = AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
        slideIn = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
        
        slideOut.setDuration(550);
        slideOut.setInterpolator(new AccelerateInterpolator());
        slideIn.setDuration(550);
        slideIn.setInterpolator(new DecelerateInterpolator(3.f));
        
        fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        fadeIn.setDuration(550);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        fadeOut = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        fadeOut.setDuration(550);
        fadeOut.setInterpolator(new DecelerateInterpolator(3.f));
        
        rotateIn = AnimationUtils.loadAnimation(context, R.animator.rotate_in);
        rotateOut = AnimationUtils.loadAnimation(context, R.animator.rotate_out);
	}
	
	@Override
	public final void handleMessage(Message msg){
		super.handleMessage(msg);
		// The message must carry an ItemInfo in obj; any other type fails this cast.
		ItemInfo ii = (ItemInfo) msg.obj;
		final ImageView view = imageViewRef.get();
		if (view ==null) {
			Utils.log("lost imageView");
			return;
		}
		final Bitmap bitmap = MemoryCache.getInstance().get(PhotoToLoad.getUrlFromState(whatImageLoad, ii));
		if (bitmap == null) {
			Utils.log("SlideShowHandler setImageToImageView null bmp " + PhotoToLoad.getUrlFromState(whatImageLoad, ii));
			return;
		}
		
		// pick any concrete animation; the last value (random) is excluded
		if(anim == SlideShowAnimations.random){
			double randomDouble = Math.random();
			SlideShowAnimations[] animationsValues = SlideShowAnimations.values();
			// The mode stays random, so each message picks again: with 0.7, 0.7 times 3 is 2.1,
			// index 2, rotate.
			setAnimation(animationsValues[(int) (randomDouble * (animationsValues.length -1))]);
		}

		// Setting a listener replaces any earlier one on the same shared Animation, so a later
		// message's listener takes over.
		animOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public final void onAnimationStart(Animation animation) {
			}

			@Override
			public final void onAnimationRepeat(Animation animation) {
			}

			@Override
			public final void onAnimationEnd(Animation animation) {
				// The new bitmap is set only after the out animation ends, so the old picture is
				// what animates out.
				view.setImageBitmap(bitmap);
				view.startAnimation(animIn);
			}
		});
		view.startAnimation(animOut);
	}
	
	public final void setAnimation(String fadeEffect){
		// Throws IllegalArgumentException for a name that is not an enum constant; the names from
		// getSlideAnimationsStrings are valid.
		anim = SlideShowAnimations.valueOf(fadeEffect);
		setAnimation(anim);
	}
	private void setAnimation(SlideShowAnimations animLocal ){
		switch(animLocal){
		case fade:
			animIn = fadeIn;
			animOut = fadeOut;
			break;
		case rotate:
			animIn = rotateIn;
			animOut = rotateOut;
			break;
		case slide:
			animIn = slideIn;
			animOut = slideOut;
			break;
		// Random leaves the current pair alone; handleMessage picks a concrete pair each time.
		case random:
			break;
		default:
			throw new UnsupportedOperationException("SlideShowHandler setAnimation not realized ");
		}
	}

	/**
	 * Returns the enum names in declaration order: slide, fade, rotate, random.
	 */
	public final static CharSequence[] getSlideAnimationsStrings(){
		if (slideAnimationsStrings == null){
			List<String> names = new ArrayList<String>();
			for (SlideShowAnimations animP : SlideShowAnimations.values()) {
				names.add(animP.name());
			}
			slideAnimationsStrings = names.toArray(new CharSequence[names.size()]);
		}
		return slideAnimationsStrings;
	}
}
