/*
 * Shows a decoded bitmap in an ImageView, but only while the view is still reachable and its tag
 * still equals the item's small URL, so a view rebound to another item keeps its current picture.
 * A fade animation plays unless the view's content tag holds a start time less than 300 ms old.
 */
package com.braneno.goodfonandroid.threads;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.utils.ItemInfo;

import java.lang.ref.WeakReference;

/**
 * show bitmap if url_small is right
 * 
 */
public final class BitmapDisplayer implements Runnable {
	private final Bitmap bitmap;
	private final WeakReference<ImageView> imvRef;
	private final ItemInfo ii;
	private final Animation animation;

	public BitmapDisplayer(Bitmap bitmap, ImageView imv,ItemInfo ii, Context context) {
		this.bitmap = bitmap;
		if (bitmap == null) throw new IllegalArgumentException("null bitmap passed");
		
		this.imvRef = new WeakReference<ImageView>(imv);
		this.ii = ii;
		this.animation = AnimationUtils.loadAnimation(context, R.animator.alpha);
	}

	@Override
	public final void run() {
		ImageView imv = imvRef.get();
		if(imv != null && bitmap != null && ii.url_small.equals(imv.getTag())){
			Object obj = imv.getTag(R.id.content);
			long minTimeForFade = 300;
			if(obj != null){
				// The content tag is read as a Long millisecond timestamp; for example, 120 ms
				// elapsed gives no fade, and 450 ms gives a fade.
				long timeBeforeStart = System.currentTimeMillis() - (Long)obj;
				if(timeBeforeStart > minTimeForFade){
					imv.startAnimation(animation);
				}
			} else {
				imv.startAnimation(animation);
			}
			imv.setImageBitmap(bitmap);
		}
	}
}
