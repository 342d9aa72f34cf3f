/*
 * Stand-in for the RenderScript support library (not served by any package registry).
 * Robolectric has no RenderScript, so the scripts here compute on the pixels in plain Java.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    public static RenderScript create(Context context) {
        return new RenderScript();
    }
}
