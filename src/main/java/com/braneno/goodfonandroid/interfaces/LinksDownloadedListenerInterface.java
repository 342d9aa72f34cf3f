/*
 * Result callback for a links download, reporting failure or success with the last page number.
 */
package com.braneno.goodfonandroid.interfaces;

public interface LinksDownloadedListenerInterface {

    void failedDownload();

    void successDownloaded(int last);

}
