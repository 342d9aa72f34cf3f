package com.braneno.goodfonandroid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import standin.SiteServer;

/**
 * The start: opens the app as a user does, with the site stand-in serving, waits for the first page
 * of wallpapers and their thumbnails, and saves the screen to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartTest {

    /** Lets the background loads run and their results reach the main thread, for at most 20 s. */
    static void settle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() throws Exception {
        SiteServer.start();
        GoodFonActivityMain activity = Robolectric.buildActivity(GoodFonActivityMain.class).setup().get();
        for (int i = 0; i < 400 && LinksHolder.getInstance().getSize(0) == 0; i++) {
            settle(50);
        }
        settle(3000);
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        GridView grid = (GridView) activity.findViewById(R.id.grid_view);
        assertTrue(grid.getChildCount() > 0);
    }
}
