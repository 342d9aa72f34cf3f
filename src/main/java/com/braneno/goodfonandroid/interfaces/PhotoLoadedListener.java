/*
 * Single callback run when a photo load finishes; SdLoaderListener uses it to take the URL out of
 * its in-progress set.
 */
package com.braneno.goodfonandroid.interfaces;

public interface PhotoLoadedListener {

    void onFinished();

}
