/*
 * Returns an item's small thumbnail. It checks the in-memory cache by url_small first, then
 * decodes the file-cache copy and stores it in memory. The result is null when neither source
 * yields a bitmap.
 */
package com.braneno.goodfonandroid.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;

import java.io.File;

public final class Cache {
  
  public static Bitmap getSmallBitmap(ItemInfo ii) {
    Bitmap bmp_small = MemoryCache.getInstance().get(ii.url_small);
    if (bmp_small == null) {
      File f_small = FileCache.getInstance().get(ii, ItemLoadState.small_thumb);
      if (f_small.exists()) {
        bmp_small = BitmapFactory.decodeFile(f_small.getAbsolutePath());
        if (bmp_small != null) {
          MemoryCache.getInstance().put(ii.url_small, bmp_small);
        }
      }
    }
    return bmp_small;
  }
  
}
