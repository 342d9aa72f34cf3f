package com.braneno.goodfonandroid;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWallpaperManager;

/**
 * The wallpaper service of a device whose launcher asks for width x height wallpapers (Robolectric's answers
 * 0x0), keeping a copy of what is set, since the app recycles its bitmap right after setting it.
 */
@Implements(WallpaperManager.class)
public class TestWallpaper extends ShadowWallpaperManager {
    public static int width;
    public static int height;
    public static Bitmap set;

    @Implementation
    protected int getDesiredMinimumWidth() {
        return width;
    }

    @Implementation
    protected int getDesiredMinimumHeight() {
        return height;
    }

    @Implementation
    protected int setBitmap(Bitmap b, Rect crop, boolean backup, int which) {
        set = b.copy(Bitmap.Config.ARGB_8888, false);
        return super.setBitmap(b, crop, backup, which);
    }
}
