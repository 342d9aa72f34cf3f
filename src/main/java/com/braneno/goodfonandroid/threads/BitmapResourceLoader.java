/*
 * Decodes one of the bundled category drawables, chosen by index, and stores it in the shared
 * memory cache under its label. It then posts the bitmap to the ImageView on the UI thread. The
 * view's tag is checked against the label both before decoding and again on the UI thread, so a
 * view reused for another category is left alone. On failure the whole cache is emptied and the
 * load is tried once more.
 */
package com.braneno.goodfonandroid.threads;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * load category resources like "music,games,landscapes"
 * 
 */
public class BitmapResourceLoader implements Runnable {
	/**
	 * Lookup table indexed by id, so callers must pass ids in this order. The last drawable
	 * appears twice, so the last two indexes show the same picture.
	 */
	private static final int[] images = new int[] {
			R.drawable.hitech,
			R.drawable.abstravct,
			R.drawable.aviation,
			R.drawable.anime,
			R.drawable.town,
			R.drawable.woman,
			R.drawable.food,
			R.drawable.art,
			R.drawable.animals,
			R.drawable.games,
			R.drawable.interior,
			R.drawable.space,
			R.drawable.cats,
			R.drawable.macro,
			R.drawable.cars,
			R.drawable.minimalism,
			R.drawable.mans,
			R.drawable.music,
			R.drawable.mood,
			R.drawable.newyear,
			R.drawable.weapons,
			R.drawable.landscapes,
			R.drawable.holidays,
			R.drawable.nature,
			R.drawable.misc,
			R.drawable.rendering,
			R.drawable.situations,
			R.drawable.dog,
			R.drawable.sport,
			R.drawable.style,
			R.drawable.textures,
			R.drawable.fantasy,
			R.drawable.films,
			R.drawable.flowers,
			R.drawable.flowers
	};
	
	/**
	 * Number of table entries, 35 here, counting the repeated last one; valid ids are 0 to
	 * RES_SIZE - 1.
	 */
	public static final int RES_SIZE = images.length;
	
	private final String threadName = BitmapResourceLoader.class.getSimpleName();
	private final WeakReference<ImageView> imgViewRef;
	private final WeakReference<Activity> activityRef;
	private final String label;
	private final int id;
	private final Resources res;
	/**
	 * Set on the first failure, so the recursive retry in the catch block happens at most once per
	 * instance.
	 */
	private boolean isRetried;

	public BitmapResourceLoader(WeakReference<Activity> activityRef, String label, Resources res, int id, ImageView imgView) {
		this.res = res;
		this.id = id;
		this.label = label;
		this.imgViewRef = new WeakReference<ImageView>(imgView);
		this.activityRef = activityRef;
	}

	@Override
	public void run() {
		Thread.currentThread().setName(threadName);
		final ImageView imgView = imgViewRef.get();
		if (imgView == null || !label.equals(imgView.getTag()))
			return;
				
		try{
		// An id outside 0..RES_SIZE-1 throws here; it is caught below, retried once, and then
		// dropped.
		final Bitmap bmp = BitmapFactory.decodeResource(res, images[id]);
		MemoryCache.getInstance().put(label, bmp);
		
		Activity a = activityRef.get();
		if (a != null)
			Utils.runOnUI(a, new Runnable() {			
				@Override
				public final void run() {
					// The tag is checked again because the view may have been rebound between the
					// decode and this posted step.
					if (label.equals(imgView.getTag()))
						imgView.setImageBitmap(bmp);
				}
			});
		
		} catch (Exception exc) {
			// On the first failure the whole memory cache is evicted and the load starts once more
			// from the top, including the tag check.
			Utils.log("BitmapResourceLoader error");
			MemoryCache.getInstance().evictAll();
			Utils.gc();
			if (!isRetried) {
				isRetried = true;
				this.run();
			}
		} 
		
	}

}
