/*
 * Keeps downloaded images as files under a cache directory and a save directory, and tracks how
 * many kilobytes the cache holds. init builds the single instance and getInstance returns it,
 * throwing if init has not run. get maps an item and load state to a file; putBitmap and
 * copyToFileCache write files and then call put, which adds the size on a pool thread and starts
 * clear once the total passes maxSize. fileMap, totalSize and isClearing are shared by callers,
 * the pool and the clearing task. clear resets the counters at once, and onClearEnded, called back
 * by ClearingRunnable, drops the database records and allows the next clear.
 */
package com.braneno.goodfonandroid.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.threads.ClearingRunnable;
import com.braneno.goodfonandroid.utils.AppUtils;
import com.braneno.goodfonandroid.utils.BitmapUtils;
import com.braneno.goodfonandroid.utils.FileUtils;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class FileCache implements ClearingRunnable.OnClearEndedListener {
    private final File cacheDir, saveDir;
    /**
     * Both are in kilobytes, the unit of file length >> 10; totalSize is changed under
     * totalSizeLock.
     */
    private int maxSize, totalSize;
    private boolean isClearing;
    /**
     * clearThreadLock guards isClearing and totalSizeLock guards totalSize; clear takes
     * totalSizeLock first, then clearThreadLock.
     */
    private final Object clearThreadLock = new Object(), totalSizeLock = new Object();
    private static FileCache instance;
    /**
     * Runs both the size bookkeeping from put and the ClearingRunnable, so at most five of these
     * tasks run at once.
     */
    private final Executor threadsWorker = Executors.newFixedThreadPool(5);

    // read and written by the UI thread, the loaders and the clearing worker
    private final Map<String, File> fileMap = Collections.synchronizedMap(new HashMap<String, File>());

    private static final Object instanceLock = new Object();

    public static void init(final Context context) {
        synchronized (instanceLock) {
            // Checked inside instanceLock, so concurrent init calls build only one instance; later
            // calls keep the settings of the first context.
            if (instance == null) instance = new FileCache(context);
        }
    }

    public static FileCache getInstance() {
        if (instance == null) throw new RuntimeException("FileCache must be initialized first");
        return instance;
    }

    private FileCache(final Context context) {
        // Shifting left by 10 multiplies the preference by 1024, giving the same unit as the sizes
        // added by put; a setting of 50 gives 51200.
        maxSize = PreferencesMan.getFileCacheSize(context) << 10;
        // totalSize starts as the sum of the Integer keys of the stored record map, so the count
        // carries over without scanning the directory.
        for (final Integer size : DataBaseSqlite.getInstance().getFileCacheRecords().keySet())
            totalSize += size;

        String dirPathName = PreferencesMan.getSavePath(context);
        saveDir = FileUtils.getWritableDir(context, dirPathName);
        // The save path is written back to preferences only while external storage is mounted.
        if (saveDir != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            PreferencesMan.setSavePath(context, saveDir);
        if (saveDir != null) dirPathName = saveDir.getAbsolutePath();
        // The cache goes in ".cache/" under the save directory, or under the stored path when no
        // writable save directory was found.
        cacheDir = FileUtils.chkdir(context, dirPathName, ".cache/");
        Utils.log("FileCache created: saveDir: " + (saveDir != null ? saveDir.getAbsolutePath() : "null")
                + " cacheDir : " + (cacheDir != null ? cacheDir.getAbsolutePath() : "null"));
        // Without a cache directory nothing can be stored, so the app is finished with a message.
        if (cacheDir == null) {
            AppUtils.finishApp(context.getString(R.string.could_not_find_writable_storage), context);
        }
    }

    // cache file name is the hash of the url, or a random number when there is no url
    private String escapeFileName(final String fileName) {
        // For example "a" has hashCode 97, so its file is named "97"; a null or empty url gets a
        // random name, which a later lookup by name will not produce again.
        return fileName != null && !fileName.isEmpty() ? String.valueOf(fileName.hashCode()) : String
                .valueOf(random.nextInt(Integer.MAX_VALUE));
    }

    private final Random random = new Random();

    /**
     * True when no writable save directory was found at construction.
     */
    public final boolean haveNoSDCard() {
        return saveDir == null;
    }

    /**
     * totalSize and fileMap are reset at once, while the files are deleted later on a worker
     * thread. isClearing blocks a second clearing task until onClearEnded runs. totalSizeLock is
     * taken first, as in put, so the reset cannot interleave with an increment.
     */
    public final void clear(final ClearingRunnable.OnClearEndedListener listener) {
        synchronized (totalSizeLock) {
            synchronized (clearThreadLock) {
                // When the cache directory is missing, nothing is reset and no task is queued.
                if (!isClearing && cacheDir.isDirectory()) {
                    isClearing = true;
                    totalSize = 0;
                    fileMap.clear();
                    Utils.log("add clearing file cache task");
                    threadsWorker.execute(new ClearingRunnable(cacheDir, this, listener));
                }
            }
        }
    }

    public final Bitmap getBitmapFromFile(final ItemInfo ii, final ItemLoadState ils) {
        return BitmapUtils.getBitmapFromFile(get(ii, ils), ils);
    }

    public final void put(final File file, final Integer size) {
        // Sizes are in kilobytes; a negative one throws before anything is queued.
        if (size.intValue() < 0) throw new RuntimeException("size<0 " + size);
        // Only files registered in fileMap are counted: from get those are small_thumb and
        // big_thumb files, from putBitmap small thumbs, so wall_size and original_size files never
        // add to totalSize.
        if (fileMap.containsValue(file)) {
            final String absolutePath = file.getAbsolutePath();
            threadsWorker.execute(new Runnable() {
                @Override
                public void run() {
                    // With maxSize 51200 and totalSize 51190, a put of 20 gives 51210, which
                    // starts clear(null); clear takes totalSizeLock again, which Java's reentrant
                    // locks allow.
                    synchronized (totalSizeLock) {
                        totalSize += size.intValue();
                        Utils.log("checksize maxSize : " + totalSize + " >? " + maxSize);
                        if (totalSize > maxSize) {
                            clear(null);
                        }
                    }
                    // The record is written outside the lock, after the size check.
                    DataBaseSqlite.getInstance().addFileCacheRecord(absolutePath, size);
                }
            });
        }
    }

    public final boolean copyToFileCache(final File srcFileFromCache, final ItemInfo ii, final ItemLoadState ils) {
        boolean isSuccess = false;
        // The target is whatever get returns for this state, so for save states it lies in the
        // save directory.
        final File cacheFile = get(ii, ils);
        if (FileUtils.copyFile(srcFileFromCache, cacheFile)) {
            isSuccess = true;
            // The cast applies before the shift, giving the length in kilobytes; 5000 bytes gives
            // 4.
            put(cacheFile, (int) cacheFile.length() >> 10);
        }
        return isSuccess;
    }

    public final File getSavedFile(final String filename) {
        return new File(saveDir, filename);
    }

    public final File getSaveDir() {
        return saveDir;
    }

    public final Bitmap getSmallBitmapFromFile(final String fileUrl, final ItemLoadState ils) {
        // The hashed-name fallback is used only for small thumbs and is not registered in fileMap;
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
        File file = fileMap.get(fileUrl);
        if (file == null) {
            switch (ils) {
                case small_thumb:
                    file = new File(cacheDir, escapeFileName(fileUrl));
                    break;
                default:
                    throw new IllegalArgumentException("not realized");
            }
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    public final void putBitmap(final Bitmap bitmap, final String fileUrl, final ItemLoadState ils) throws IOException {
        File file = fileMap.get(fileUrl);
        if (file == null) {
            switch (ils) {
                case small_thumb:
                    file = new File(cacheDir, escapeFileName(fileUrl));
                    // Registered before writing, so the put below finds the file in fileMap and
                    // counts it.
                    fileMap.put(fileUrl, file);
                    break;
                default:
                    throw new IllegalArgumentException("not realized");
            }
        }
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
        } finally {
            StreamUtils.silentlyClose(null, outputStream);
            // Runs in finally, so the size is counted even if compress throws; the stream is
            // closed first so the length includes all written bytes.
            put(file, (int) (file.length() >> 10));
        }
    }

    // get or create if not exist
    public final File get(final ItemInfo ii, final ItemLoadState loadState) {
        if (ii == null) throw new IllegalStateException("ii is null");
        final String fileUrl;
        // The map key is the field for the state; an unknown state falls back to url_small here
        // but throws in the second switch.
        switch (loadState) {
            case small_thumb:
                fileUrl = ii.url_small;
                break;
            case wall_size:
                fileUrl = ii.url_big;
                break;
            case big_thumb:
                fileUrl = ii.url_thumb_big;
                break;
            case original_size:
                fileUrl = ii.url_original;
                break;
            case save_wall:
                fileUrl = ii.filename_wall;
                break;
            case save_original:
                fileUrl = ii.filename_original;
                break;
            default:
                fileUrl = ii.url_small;
                break;
        }
        File file = fileMap.get(fileUrl);
        if (file == null) {
            // Cache files are named by the hashed url and save files by the plain file name in
            // saveDir; only small_thumb and big_thumb entries are remembered in fileMap.
            switch (loadState) {
                case small_thumb:
                    file = new File(cacheDir, escapeFileName(ii.url_small));
                    fileMap.put(fileUrl, file);
                    break;
                case wall_size:
                    file = new File(cacheDir, escapeFileName(ii.url_big));
                    break;
                case big_thumb:
                    file = new File(cacheDir, escapeFileName(ii.url_thumb_big));
                    fileMap.put(fileUrl, file);
                    break;
                case original_size:
                    file = new File(cacheDir, escapeFileName(ii.url_original));
                    break;
                case save_wall:
                    file = new File(saveDir, ii.filename_wall);
                    break;
                case save_original:
                    file = new File(saveDir, ii.filename_original);
                    break;
                default:
                    throw new RuntimeException("not realized " + loadState);
            }
        }
        return file;
    }

    public final File getCacheDir() {
        return cacheDir;
    }

    /**
     * {@link ClearingRunnable.OnClearEndedListener}
     **/
    @Override
    public final void onClearEnded() {
        // Uses the lock of clear's isClearing check, so a new clear can start only after the
        // records are dropped.
        synchronized (clearThreadLock) {
            Utils.log("clear file cache ended");
            DataBaseSqlite.getInstance().clearFileCacheRecords();
            isClearing = false;
        }
    }

    public final void setCacheMaxSize(final int maxSize) {
        // Stored as given, without the shift the constructor applies, so callers pass kilobytes;
        // it takes effect on the next put.
        this.maxSize = maxSize;
    }

    public final int getCurrentCacheSize() {
        // Read without totalSizeLock.
        return totalSize;
    }
}
