/*
 * Contract for showing an image, with a ProgressBar passed in on each call.
 */
package com.braneno.goodfonandroid.interfaces;

import android.widget.ProgressBar;

public interface ImageDisplayer {

    void displayImage(ProgressBar pgb);

}
