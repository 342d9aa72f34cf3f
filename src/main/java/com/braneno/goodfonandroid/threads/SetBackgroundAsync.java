/*
 * Sets the device wallpaper from the area selected in a BigSurfaceView, showing a non-cancelable
 * spinner dialog from onPreExecute until onPostExecute. In the background the view is paused so
 * its region decoder can be used. The selection is clamped to the image bounds and that region is
 * decoded, subsampled toward the requested wallpaper size. The result may be blurred and is then
 * passed to WallpaperManager; the view is resumed in finally. When the selection reaches past the
 * image, the decoded part is drawn at its offset onto a bitmap of exactly the wallpaper size;
 * otherwise the decoded region is used at its decoded size.
 */
package com.braneno.goodfonandroid.threads;

import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;

import com.braneno.bigimageview.BigSurfaceView;
import com.braneno.bigimageview.BlurImage;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.utils.BitmapUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

public final class SetBackgroundAsync extends AsyncTask {

	private final ProgressDialog prgrsDialog;
	private final WeakReference<BigSurfaceView> weakSurfaceRef;
	private final WallpaperManager mWM;
	private final int wallW;
	private final int wallH;

	@Override
	protected final Object doInBackground(final Object[] params) {
		Thread.currentThread().setName(getClass().getSimpleName());

		// The view is held weakly, so it may already be collected when the task runs.
		BigSurfaceView lSurface = weakSurfaceRef.get();
		if (lSurface==null) {
			Utils.log("setBg async lost surface ref : null surface");
			return null;
		}

		final Rect selectionRect = lSurface.getSelectionRect();

		if (selectionRect == null) {
			Utils.log("setBg async null selection rect");
			return null;
		}

		Utils.log("getting decoder and pausing");
		// From here the view is paused. The early return for a null decoder is inside the try, so
		// the finally still resumes the view on every path.
		BitmapRegionDecoder decoder = lSurface.pauseAndGetDecoder();
		Utils.gc();

		try {
			if (decoder == null) {
				Utils.log("SetBackgroundAsync lost decoder weak ref decoder is null");
				return null;
			}

			// A copy is clamped, so selectionRect keeps its original edges for the offset and
			// scale computed later.
			Rect decodeRect = new Rect(selectionRect);
			boolean isOutOfBound = false;
			int max_decode_bmp_size = decoder.getWidth();
			int max_decode_bmp_size_y = decoder.getHeight();

			// откинем undef маленькие и большие числа

			if (decodeRect.left < 0) { decodeRect.left = 0; isOutOfBound = true; } 
			else if (decodeRect.left > max_decode_bmp_size)	{ decodeRect.left = max_decode_bmp_size - 1; isOutOfBound = true; } 

			// Each edge is clamped to the image. A negative right or bottom becomes 1, so the rect
			// keeps at least one pixel from a 0 edge. For example, with an image 2000 wide, a
			// selection from -200 to 1800 decodes 0 to 1800 and marks isOutOfBound.
			if (decodeRect.right < 0) { decodeRect.right = 1; isOutOfBound = true; }
			else if (decodeRect.right > max_decode_bmp_size) { decodeRect.right = max_decode_bmp_size; isOutOfBound = true; } 

			if (decodeRect.top < 0) { decodeRect.top = 0; isOutOfBound = true; } 
			else if (decodeRect.top > max_decode_bmp_size_y) { decodeRect.top = max_decode_bmp_size_y - 1; isOutOfBound = true; } 

			if (decodeRect.bottom < 0) { decodeRect.bottom = 1; isOutOfBound = true; } 
			else if (decodeRect.bottom > max_decode_bmp_size_y) { decodeRect.bottom = max_decode_bmp_size_y; isOutOfBound = true; } 


			BitmapFactory.Options options = new BitmapFactory.Options();
			int selectionWidth = selectionRect.width();
			int selectionHeight = selectionRect.height();

			Utils.log("requestedwall width = "+wallW);
			Utils.log("requestedwall height = "+wallH);
			Utils.log("selection width = "+selectionWidth);
			Utils.log("selection height= "+selectionHeight);

			// The smaller ratio makes the whole selection fit the wallpaper. With a 1080x1920
			// wallpaper and a 2160x3000 selection, min(0.5, 0.64) gives 0.5.
			float scale = Math.min((float)wallW/selectionWidth, (float)wallH/selectionHeight);

			Utils.log("scale = "+scale);

			// BitmapUtils turns the scale into the inSampleSize. The decoder shrinks each
			// dimension of the region by that factor.
			int inSample = BitmapUtils.calcInSamplePow2(scale);

			Utils.log("inSample = "+inSample);

			options.inSampleSize = inSample;
			options.inDither=true;
			options.inPreferredConfig=Bitmap.Config.ARGB_8888;
			options.inPreferQualityOverSpeed = true;

			Bitmap bitmap = decoder.decodeRegion(decodeRect, options);
			int blurR = lSurface.getBlur();

			if (isOutOfBound) {

				// The canvas is exactly the wallpaper size, and the decoded part covers only the
				// share of the selection that lay inside the image.
				final Bitmap backgroundBitmap = Bitmap.createBitmap(wallW, wallH, bitmap.getConfig());
				Canvas canvas = new Canvas(backgroundBitmap);

				final Paint mPaint = new Paint();
				mPaint.setAntiAlias(true);
				mPaint.setDither(true);
				mPaint.setFilterBitmap(true);
				Matrix matrix = new Matrix();
				// матрица для смещения и растягивания второго битмапа

				float left = (decodeRect.left - selectionRect.left)/options.inSampleSize;
				float top = (decodeRect.top - selectionRect.top)/options.inSampleSize;
				// The offset is how far the clamped edge moved inward, in subsampled pixels, using
				// integer division. For example, a selection left of -200 clamped to 0 with
				// inSampleSize 2 gives 100. The postScale that follows scales this offset too.
				matrix.postTranslate(left, top);

				// This is scale times inSampleSize, which maps decoded pixels back to wallpaper
				// pixels; a scale of 0.5 with inSampleSize 2 draws the region 1:1.
				float factorX =  Math.min((float)wallW/selectionRect.width(), (float) wallH/selectionRect.height());
				factorX *= (options.inSampleSize);

				matrix.postScale(factorX, factorX);

				canvas.drawBitmap(bitmap, matrix, mPaint);
				bitmap.recycle();

				if (blurR > 0) {
					// The composed background is blurred in place, after drawing and before it is
					// set.
					BlurImage.getInstance().blurBitmapRs(backgroundBitmap, blurR);
				}							

				mWM.setBitmap(backgroundBitmap);
				backgroundBitmap.recycle();							

			} 
			else {		
				if (blurR > 0) {
					// Here the blur writes into a new bitmap of the same size, which then replaces
					// the decoded one.
					final Bitmap blured = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
					BlurImage.getInstance().blurBitmapRs(bitmap, blured, blurR);
					bitmap.recycle();
					bitmap = blured;
				}				

				mWM.setBitmap(bitmap);
				bitmap.recycle();
			}

			publishProgress(100);
		} catch (Exception ex) {
			// Errors are only logged; the finally still resumes the view and onPostExecute still
			// closes the dialog.
			Log.e("oops", "Could not set wallpaper. "+ex.getMessage());
		} finally {

			lSurface.resumeFromPause();

		}

		return null;
	}

	@Override
	protected final void onPostExecute(final Object result) {
		try { 	
			// Any exception from updating or dismissing the dialog is ignored.
			prgrsDialog.setIndeterminate(false);
			prgrsDialog.dismiss();
		} catch (final Exception e) {
		}
	}

	public SetBackgroundAsync(final Context _context, final BigSurfaceView lSurface, int requestedWallWidth, int requestedWallHeight) {
		weakSurfaceRef = new WeakReference<BigSurfaceView>(lSurface);
		wallW = requestedWallWidth;
		wallH = requestedWallHeight;		
		mWM = WallpaperManager.getInstance(_context);
		prgrsDialog = new ProgressDialog(_context);
		prgrsDialog.setTitle("GoodFon");
		prgrsDialog.setMessage(_context.getString(R.string.applying));
		prgrsDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);			
		prgrsDialog.setIndeterminate(true);
		prgrsDialog.setCancelable(false);
	}

	@Override
	protected final void onPreExecute() {		
		prgrsDialog.show();
	}
}
