/*
 * Decodes image files into bitmaps sized for display. Loading takes two passes: a bounds-only
 * decode fills a BitmapFactory.Options with the image size, then the same object is turned into a
 * subsampled decode. The sized variant can also center-crop the result. getBitmapFromFile chooses
 * between that wallpaper-sized load and a full decode, based on the load state.
 */
package com.braneno.goodfonandroid.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.util.regex.Pattern;

public final class BitmapUtils {
	private static final Pattern X = Pattern.compile("x");

	/**
	 * Calculates sample size for powers of 2 of the given scale
	 * 
	 * @param scale
	 *            original "scale" size to sample
	 * @return sample size in power of 2 to fit into "scale" size
	 */
	public static int calcInSamplePow2(final float scale) {
		// Rounds 1/scale up, then keeps the highest power of two not above it. Scale 0.3 gives
		// ceil(3.33)=4 and returns 4, while scale 0.2 gives 5 and also returns 4. Any scale of 1
		// or more returns 1.
		int inSampleTmp = (int) Math.ceil(1 / scale);
		int countBits = 0;
		while (inSampleTmp > 1) {
			inSampleTmp = inSampleTmp >> 1;
			countBits++;
		}
		return 1 << countBits;
	}

	public static BitmapFactory.Options getBitmapSizes(final File file) {
		BitmapFactory.Options optsReadSizes = new BitmapFactory.Options();
		// No pixels are allocated here; only outWidth and outHeight are filled. The returned
		// options object is reused later for the real decode.
		optsReadSizes.inJustDecodeBounds = true;
		optsReadSizes.inDither = false;
		optsReadSizes.inPurgeable = true;
		optsReadSizes.inInputShareable = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), optsReadSizes);
		return optsReadSizes;
	}

	private static BitmapFactory.Options getScaleDownOptions(final
	int defImgWidth, final int defImgHeight, final BitmapFactory.Options bitmapSizes) {
		// Mutates the passed options and returns them; clearing the bounds flag makes the next
		// decode produce pixels.
		bitmapSizes.inJustDecodeBounds = false;
		int height = bitmapSizes.outHeight;
		int width = bitmapSizes.outWidth;
		int inSampleSize = 1;

		if ((height > defImgHeight) || (width > defImgWidth)) {
			// For example, 1000x600 into 200x200 gives ratios 5 and 3, so the sample size is 3. A
			// ratio that rounds to 0 acts as 1, because BitmapFactory treats values of 1 or less
			// as 1.
			inSampleSize = Math.round((float) height / defImgHeight);
			int widthSample = Math.round((float) width / defImgWidth);

			// keep the smaller of the two ratios
			if (inSampleSize >= widthSample) {
				inSampleSize = widthSample;
			}
		}
		bitmapSizes.inSampleSize = inSampleSize;
		return bitmapSizes;
	}

	public static Bitmap loadScaledBitmap(final File file) {
		Bitmap bitmap = null;
		try {
			// Any failure, including a missing file, yields null.
			BitmapFactory.Options optsLoadScaledBitmap = getScaleDownOptions(200, 200, getBitmapSizes(file));
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), optsLoadScaledBitmap);
		}
		catch (Exception e) {
		}
		return bitmap;
	}

	public static Bitmap loadScaledBitmap(final File file, int requiredWidth, int requiredHeight) {
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options optsLoadScaledBitmap = getScaleDownOptions(requiredWidth, requiredHeight, getBitmapSizes(file));
			
			{// scaling bitmap
				Bitmap bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), optsLoadScaledBitmap);
				if (bmp == null) {
					bitmap = null;
				} else {
					// After a real decode these fields hold the sampled bitmap's size, not the
					// file's size.
					int width = optsLoadScaledBitmap.outWidth;
					int height = optsLoadScaledBitmap.outHeight;
					if (width != 0 && height != 0) {						
						
						// If either dimension is smaller than required, the image is only logged
						// and returned as decoded. A larger image is center-cropped: 480x800 with
						// 400x700 required gives crops of 80 and 100, so dx 40, dy 50 and a
						// 400x700 cut. An exact fit returns the decode unchanged.
						if (width < requiredWidth || height < requiredHeight) {
							Utils.log("should scale up image: " + Integer.toString(width) + "x" + Integer.toString(height));
						} else if (width > requiredWidth || height > requiredHeight) {
							int cropWidth = width - requiredWidth;
							int cropHeight = height - requiredHeight;
													
							int dx = Math.round(cropWidth / 2f);
							if (dx < 0) {
								dx = 0;
							}
							int dy = Math.round(cropHeight / 2f);
							if (dy < 0) {
								dy = 0;
							}
							bitmap = Bitmap.createBitmap(bmp, dx, dy, Math.min(width, requiredWidth), Math.min(height, requiredHeight));
							bmp.recycle();
							return bitmap;
						}
						bitmap = bmp;
					} else {
						Utils.log("BitmapUtils loadScaledBitmap : 0x0 bitmap from sd card");
						bitmap = null;
					}
				}
			}
		} catch (Exception e) {
			bitmap = null;
		}
		return bitmap;
	}
	
	public static Bitmap getBitmapFromFile(File file, ItemLoadState ils) {
		Bitmap bitmap = null;
		switch (ils) {
		// Wallpaper-size loads are cropped to the minimum wallpaper dimensions held by
		// LinksHolder; every other state decodes at full size.
		case wall_size:
			bitmap = loadScaledBitmap(file, LinksHolder.getInstance().getWallpaperMinWidth(),
						LinksHolder.getInstance().getWallpaperMinHeight());
			break;
		default:
			bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
		}
		return bitmap;
	}
}
