/*
 * Callbacks a download uses to report its stages, progress and outcome.
 */
package com.braneno.goodfonandroid.interfaces;

public interface DownloadingHandling {

    void sendFinish();

    void sendStartDownloading(int max);

    void sendProgress(int number);

    void sendConnecting();

    void sendError();

    void sendCustomAlert();

}
