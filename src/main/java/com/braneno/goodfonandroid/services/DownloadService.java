/*
 * Downloads one image per intent into the file cache and reports progress by broadcast.
 * broadcastDownloadRequest starts the service with a url, file name and site id. onHandleIntent
 * either reports END at once for a file already in the cache directory or hands a DownloadHandler
 * to NetworkUtils.downloadFromUrlMessenger. DownloadHandler turns each network callback into a
 * broadcast whose action is a fixed prefix plus the url, with extras holding a ProgressState
 * ordinal and a percentage. DownloadServiceProgressHandler registers for that same action when
 * constructed, so it must exist before the request is sent to see the early broadcasts, and it
 * unregisters on END or ERROR.
 */
package com.braneno.goodfonandroid.services;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.interfaces.DownloadingHandling;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Service for downloading images in background and broadcasting the progress
 * The broadcasted messages being received by DownloadServiceProgressHandler
 *
 */
public class DownloadService extends IntentService {

    /**
     * Concatenating with an empty string turns null into the text null before logging.
     */
    private static void log(Object m) {
        Utils.logm(m + "");
    }

    /**
     * The no-argument constructor is the one the platform uses to instantiate the service.
     */
    public DownloadService() {
        super("download service");
    }

    public DownloadService(String name) {
        super(name);
    }

    public static void broadcastDownloadRequest(Context con,
                                         String url,
                                         String fileName,
                                         int siteId) {
        log("broadcast download request");
        // The extras keys to_download, filename and site_id are read back by onHandleIntent; the
        // explicit intent targets this class.
        Intent i = new Intent(con, DownloadService.class);
        i.putExtra("to_download", url);
        i.putExtra("filename", fileName);
        i.putExtra("site_id", siteId);
        con.startService(i);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        log("handle intent");
        Bundle b = intent.getExtras();
        String urlToDownload = b.getString("to_download");
        String filename = b.getString("filename");
        int siteId = b.getInt("site_id");
        DownloadHandler messenger = new DownloadHandler(this, urlToDownload);
        FileCache.init(this);
        // The cache is initialized before its directory is used, and the file name alone decides
        // whether a download is needed.
        File dirs = FileCache.getInstance().getCacheDir();
        File toWrite = new File(dirs, filename);
        // An existing file counts as already downloaded, so only END with progress 100 is
        // broadcast and no network request is made.
        if (toWrite.exists()) {
            log("file already existed");
            messenger.sendFinish();
        } else {
            log("executing download task url=" + urlToDownload + " filename=" + toWrite.getAbsolutePath());
            NetworkUtils.downloadFromUrlMessenger(urlToDownload,
                    messenger,
                    siteId,
                    toWrite
            );
        }
    }

    /*
        Class for receiving the broadcast messages by download service
        The broadcast messages might indicate downloading progress
        or error , finish etc.
         */
    public static class DownloadServiceProgressHandler extends BroadcastReceiver {
        /**
         * Held weakly so this receiver does not keep the bar and its views reachable; once the bar
         * is collected, the next matching broadcast unregisters the receiver.
         */
        private final WeakReference<ProgressBar> progressBarRef;
        private final Context context;
        private final String action;
        private final Listener listener;

        public interface Listener {
            void onError();
            void onSuccess();
        }

        public DownloadServiceProgressHandler(ProgressBar pbar, String url, Listener listener) {
            this.progressBarRef = new WeakReference<ProgressBar>(pbar);
            // The application context outlives the bar's activity, and the same context is used
            // both to register and to unregister.
            this.context = pbar.getContext().getApplicationContext();
            // Must match the action built in DownloadHandler.notifyProgress exactly, as the prefix
            // plus the same url, so each url gets its own channel.
            this.action = "com.braneno.goodfonandroid.ACTION_DOWNLOAD" + url;
            this.listener = listener;
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            context.registerReceiver(this, filter);
        }

        private void finish() {
            try {
                // unregisterReceiver throws if this receiver is no longer registered, for example
                // on a second call, so failures are only logged.
                context.unregisterReceiver(this);
                progressBarRef.clear();
            } catch (Exception ex) {
                Utils.logEx("could not unregister receiver", ex);
            }
        }

        @Override
        public void onReceive(Context con, Intent intent) {
            log("received intent");
            final String action = intent.getAction();
           /*
           Checking if broadcast message is actually for this instance
            */
            if (this.action.equals(action)) {
                final ProgressBar pbar = progressBarRef.get();
                if (pbar == null) {
                    log("*** progress bar == null ***");
                    finish();
                } else {
                    final Bundle extras = intent.getExtras();
                    final int progress = extras.getInt("progress");
                    // A missing state key reads as 0, which is CONNECTING.
                    final ProgressState state = ProgressState.read(extras);
                    log("received state " + state.name() + " progress=" + progress);
                    switch (state) {
                        // The maximum is set to 100 because DownloadHandler sends percentages; UI
                        // changes are posted to the bar's own message queue.
                        case CONNECTING:
                            pbar.post(new Runnable() {
                                public void run() {
                                    pbar.setVisibility(View.VISIBLE);
                                    pbar.setMax(100);
                                }
                            });
                            return;
                        case ERROR:
                        case END:
                            // Unregistering first means no later broadcast for this url reaches
                            // the receiver; the listener is then told success for END and error
                            // for ERROR.
                            finish();
                            pbar.post(new Runnable() {
                                public void run() {
                                    pbar.setVisibility(View.GONE);
                                }
                            });
                            if (listener != null) {
                                if (state == ProgressState.END) {
                                    listener.onSuccess();
                                } else {
                                    listener.onError();
                                }
                            }
                            return;
                        case DOWNLOADING:
                            // Zero is skipped, which includes the first DOWNLOADING broadcast sent
                            // by sendStartDownloading.
                            if (progress > 0) {
                                pbar.post(new Runnable() {
                                    public void run() {
                                        pbar.setProgress(progress);
                                    }
                                });
                            }
                            return;
                    }
                }
            }
        }
    }
    /**
     * The state travels as its ordinal under the key state, so the order of the constants is the
     * encoding that both read and write rely on.
     */
    enum ProgressState {
        CONNECTING,
        DOWNLOADING,
        ERROR,
        END;

        public static ProgressState read(Bundle bundle) {
            return values()[bundle.getInt("state")];
        }

        public static void write(Bundle b, ProgressState state, int progress) {
            b.putInt("state", state.ordinal());
            b.putInt("progress", progress);
        }

    }
    private static final class DownloadHandler implements DownloadingHandling {

        /**
         * Starts at 1 so the percentage division has a nonzero divisor before sendStartDownloading
         * sets the byte count.
         */
        private float total = 1f;
        private final String url;
        private final Context context;

        public DownloadHandler(Context con, String url) {
            this.context = con;
            this.url = url;
        }

        private void notifyProgress(String url, ProgressState state, int progress) {
            log("notify progress=" + progress + ", url=" + url);
            Intent intent = new Intent();
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // This is the same prefix-plus-url action that DownloadServiceProgressHandler filters
            // on, with the default category its filter adds.
            intent.setAction("com.braneno.goodfonandroid.ACTION_DOWNLOAD" + url);
            Bundle b = new Bundle();
            ProgressState.write(b, state, progress);
            intent.putExtras(b);
            context.sendBroadcast(intent);
        }

        @Override
        public final void sendStartDownloading(int totalbytes) {
            this.total = totalbytes;
            notifyProgress(url, ProgressState.DOWNLOADING, 0);
        }
        @Override
        public final void sendCustomAlert() {
            /*NOT USED*/
        }
        @Override
        public final void sendConnecting() {
            notifyProgress(url, ProgressState.CONNECTING, 0);
        }
        @Override
        public final void sendError() {
            notifyProgress(url, ProgressState.ERROR, 0);
        }
        @Override
        public final void sendFinish() {
            notifyProgress(url, ProgressState.END, 100);
        }
        @Override
        public final void sendProgress(int progress) {
            // Converts bytes to a percentage: with total 2,000,000 and progress 500,000,
            // 500,000*100L/2,000,000 gives 25. The long multiply keeps large byte counts from
            // overflowing int before the division.
            notifyProgress(
                    url,
                    ProgressState.DOWNLOADING,
                    (int)((progress*100L)/total)
            );
        }
    }
}
