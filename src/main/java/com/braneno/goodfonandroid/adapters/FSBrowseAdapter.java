/*
 * Keeps one FileBrowser holding the current folder's listing and its chain of ancestors. Every
 * navigation sets the folder and then calls update, which lists again, refreshes this grid and the
 * folder strip, and tells the listener the strip position of the current folder. getView shows
 * folders with an icon and pictures with a cached thumbnail, and queues a ThumbLoader on a shared
 * executor when the memory cache misses. Each loader checks the image view's tag against its file
 * path, so a recycled view is not given another row's picture. stop makes queued loaders return
 * without loading.
 */
package com.braneno.goodfonandroid.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.utils.BitmapUtils;
import com.braneno.goodfonandroid.utils.ImageLoader;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Folders and images of one directory, starting in the save folder. A tap on a folder enters it,
 * a tap on an image opens it. The folder strip (getFolderListAdapter) shows the path from the top.
 */
public final class FSBrowseAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * Called on each update; the current folder is always the last strip entry.
     */
    public interface OnFolderChangeListener {
        /**
         * @param position the current folder's place in the folder strip
         */
        void update(int position);
    }

    /**
     * Held weakly so the adapter does not keep the activity; once it is gone, file taps and
     * finished thumbnails are skipped.
     */
    private final WeakReference<Activity> activityRef;
    private final LayoutInflater inflater;
    private final OnFolderChangeListener folderChangeListener;
    private final FileBrowser fileBrowser;
    private final FolderListAdapter folderListAdapter = new FolderListAdapter();
    /**
     * Volatile because it is set on the UI thread and read on the executor's threads.
     */
    private volatile boolean stopped;

    public FSBrowseAdapter(Activity activity, OnFolderChangeListener listener) {
        this.activityRef = new WeakReference<Activity>(activity);
        this.inflater = LayoutInflater.from(activity);
        this.folderChangeListener = listener;
        // The constructor lists at once and update calls the listener without a null check, so
        // listener must not be null.
        this.fileBrowser = new FileBrowser(FileCache.getInstance().getSaveDir());
        update();
    }

    public final FileBrowser getFileBrowser() {
        return fileBrowser;
    }

    public final FolderListAdapter getFolderListAdapter() {
        return folderListAdapter;
    }

    /**
     * Queued thumbnail loads of this adapter do nothing after this.
     */
    public final void stop() {
        stopped = true;
    }

    /**
     * @return false at the top of the file system
     */
    public final boolean goUp() {
        // getParentFile gives null at the top of the file system.
        File parent = fileBrowser.getCurrentDir().getParentFile();
        if (parent == null) {
            return false;
        }
        navigateTo(parent);
        return true;
    }

    /**
     * Positions index the listing, folders first and pictures after them.
     */
    public final File getFile(int position) {
        return fileBrowser.files.get(position);
    }

    /**
     * Tries every file even after a failure; each failed delete, such as a folder that is not
     * empty, is only logged.
     */
    public static void deleteFiles(List<File> files) {
        for (File file : files) {
            if (!file.delete()) {
                Utils.log("cant delete file " + file.getAbsolutePath());
            }
        }
    }

    /**
     * Lists the current folder again and shows it.
     */
    public final void update() {
        fileBrowser.list();
        notifyDataSetChanged();
        folderListAdapter.notifyDataSetChanged();
        // For /storage/emulated/0 the strip is [/, /storage, /storage/emulated,
        // /storage/emulated/0], so the listener gets 3.
        folderChangeListener.update(fileBrowser.folders.size() - 1);
    }

    private void navigateTo(File dir) {
        // Nothing checks that dir can be read; list then leaves the grid empty.
        fileBrowser.currentDir = dir;
        update();
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = getFile(position);
        // Decided from the file as it is at tap time.
        if (file.isDirectory()) {
            navigateTo(file);
        } else {
            Activity activity = activityRef.get();
            if (activity != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "image/*");
                activity.startActivity(intent);
            }
        }
    }

    @Override
    public final int getCount() {
        return fileBrowser.files.size();
    }

    @Override
    public final Object getItem(int position) {
        return getFile(position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convert, ViewGroup parent) {
        if (convert == null) {
            convert = inflater.inflate(R.layout.sd_item, parent, false);
        }
        final File file = getFile(position);
        final ImageView imageView = (ImageView) convert.findViewById(R.id.image);
        ((TextView) convert.findViewById(R.id.sd_item_text_view)).setText(file.getName());
        // Rows that LinksHolder reports as checked for this position are drawn faint, alpha 32 of
        // 255.
        imageView.setAlpha(LinksHolder.getInstance().isGalleryItemChecked(position, 0) ? 32 : 255);
        final String path = file.getAbsolutePath();
        // The tag names the file this view now shows; loaders compare it before and after work.
        imageView.setTag(path);
        if (file.isDirectory()) {
            imageView.setImageResource(R.drawable.folder);
        } else {
            Bitmap bitmap = MemoryCache.getInstance().get(path);
            // Set even when null, to clear the old thumbnail from a recycled view.
            imageView.setImageBitmap(bitmap);
            if (bitmap == null) {
                ImageLoader.sdcardLoadExecutor.execute(new ThumbLoader(file, imageView));
            }
        }
        return convert;
    }

    /**
     * Reads a small thumbnail of a picture file from the file cache, or makes and stores it there.
     */
    private final class ThumbLoader implements Runnable {
        private final File file;
        private final WeakReference<ImageView> imvRef;

        ThumbLoader(File file, ImageView imageView) {
            this.file = file;
            this.imvRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        public final void run() {
            final String path = file.getAbsolutePath();
            ImageView imv = imvRef.get();
            // Skips the work when the adapter is stopped, the view is gone, or the view was bound
            // to another file before the task ran.
            if (stopped || imv == null || !path.equals(imv.getTag())) {
                return;
            }
            // The file cache is tried first; otherwise the picture is decoded scaled down and
            // stored, and a failed store is only logged while the bitmap is still shown.
            Bitmap bmp = FileCache.getInstance().getSmallBitmapFromFile(path, ItemLoadState.small_thumb);
            if (bmp == null) {
                bmp = BitmapUtils.loadScaledBitmap(file);
                if (bmp == null) {
                    // A file that cannot be decoded leaves the view without an image.
                    return;
                }
                try {
                    FileCache.getInstance().putBitmap(bmp, path, ItemLoadState.small_thumb);
                } catch (IOException e) {
                    Utils.log("thumbnail not cached " + e.getMessage());
                }
            }
            // Stored in memory so the next getView for this path shows it at once.
            MemoryCache.getInstance().put(path, bmp);
            final Bitmap bitmap = bmp;
            Activity activity = activityRef.get();
            if (activity != null) {
                // The view is changed on the UI thread, and the tag is checked again because the
                // view may have been bound to another file during loading.
                Utils.runOnUI(activity, new Runnable() {
                    @Override
                    public final void run() {
                        ImageView view = imvRef.get();
                        if (view != null && path.equals(view.getTag())) {
                            view.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        }
    }

    /**
     * The current folder, its sub-folders and pictures (folders first, each by name), and the
     * folders from the top down to it.
     */
    public static final class FileBrowser {
        /**
         * Keeps folders that are not hidden and files whose name contains .jpg, .png or .jpeg
         * anywhere, matched by case: photo.jpg.txt passes, A.JPG does not.
         */
        private static final FilenameFilter FILTER = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                File file = new File(dir, filename);
                return file.isDirectory() ? !file.isHidden()
                        : filename.contains(".jpg") || filename.contains(".png") || filename.contains(".jpeg");
            }
        };

        /**
         * Changed by the outer adapter's navigateTo; list must run after each change.
         */
        private File currentDir;
        private final List<File> files = new ArrayList<File>();
        private final List<File> folders = new ArrayList<File>();

        FileBrowser(File startDir) {
            this.currentDir = startDir;
        }

        public final File getCurrentDir() {
            return currentDir;
        }

        /**
         * The listing is sorted once by path, then two passes put folders first, each group
         * keeping that order; if listFiles gives null the listing stays empty.
         */
        private void list() {
            files.clear();
            File[] listed = currentDir.listFiles(FILTER);
            if (listed != null) {
                Arrays.sort(listed);
                for (File file : listed) {
                    if (file.isDirectory()) files.add(file);
                }
                for (File file : listed) {
                    if (!file.isDirectory()) files.add(file);
                }
            }
            folders.clear();
            // The chain goes up to the top of the file system, not just to the start folder.
            for (File dir = currentDir; dir != null; dir = dir.getParentFile()) {
                folders.add(0, dir);
            }
        }
    }

    public final class FolderListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        @Override
        public final int getCount() {
            return fileBrowser.folders.size();
        }

        @Override
        public final Object getItem(int position) {
            return fileBrowser.folders.get(position);
        }

        @Override
        public final long getItemId(int position) {
            return position;
        }

        @Override
        public final View getView(int position, View convert, ViewGroup parent) {
            if (convert == null) {
                convert = inflater.inflate(R.layout.folder_list_item, parent, false);
            }
            // The top folder has an empty name, so its path is shown instead.
            File dir = fileBrowser.folders.get(position);
            ((TextView) convert.findViewById(R.id.folders_item_textView))
                    .setText(dir.getParentFile() == null ? dir.getPath() : dir.getName());
            return convert;
        }

        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap on the strip goes to that folder and lists it again.
            navigateTo(fileBrowser.folders.get(position));
        }
    }
}
