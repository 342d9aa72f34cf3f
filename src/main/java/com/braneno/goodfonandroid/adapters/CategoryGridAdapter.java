/*
 * Fills a category grid whose cells show a caption and a thumbnail. Captions come from the titles
 * array offset by two, and the cell count depends on whether NSFW content is enabled. A bitmap is
 * taken from MemoryCache by caption when present; otherwise the image is cleared and a
 * BitmapResourceLoader is queued on the shared SD-card executor with the view, the caption and a
 * weak reference to the activity.
 */
package com.braneno.goodfonandroid.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.threads.BitmapResourceLoader;
import com.braneno.goodfonandroid.utils.ImageLoader;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;

public final class CategoryGridAdapter extends BaseAdapter {

    private static final ExecutorService loadPool = ImageLoader.sdcardLoadExecutor;
    private final WeakReference<Activity> activityRef;
    private final LayoutInflater inflater;
    private final String captions[];
    private final Resources res;
    private final int count;

    public CategoryGridAdapter(Context con) {
        res = con.getResources();
        inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        captions = con.getApplicationContext().getResources().getStringArray(R.array.titles);
        // One fewer cell when NSFW is disabled, so the last category drops off the grid.
        count = LinksHolder.getInstance().isNsfwEnabled() ? BitmapResourceLoader.RES_SIZE : BitmapResourceLoader.RES_SIZE - 1;
        // The context must be an Activity, or this cast throws ClassCastException.
        activityRef = new WeakReference<>((Activity) con);
    }

    @Override
    public final int getCount() {
        return count;
    }

    /**
     * The grid uses only positions, so no item objects or ids are provided.
     */
    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convert, ViewGroup parent) {
        ItemHolder itemHolder;
        if (convert == null) {
            convert = inflater.inflate(R.layout.category_item, parent, false);
            TextView text = (TextView) convert.findViewById(R.id.categoryText);
            ImageView imgView = (ImageView) convert.findViewById(R.id.categoryImage);
            itemHolder = new ItemHolder();
            itemHolder.imageView = imgView;
            itemHolder.textView = text;
            convert.setTag(itemHolder);
        } else {
            itemHolder = (ItemHolder) convert.getTag();
        }
        // A recycled cell that already shows this position is left alone. The holder starts at -1,
        // so a new cell is always bound. Example: position 0 shows captions[2].
        if (position != itemHolder.position) {
            itemHolder.position = position;
            String caption = captions[itemHolder.position + 2]; // the first two titles are skipped

            Bitmap bitmap = MemoryCache.getInstance().get(caption);
            // The view is tagged with the caption it should show, and that caption is handed to
            // the loader together with the view.
            itemHolder.imageView.setTag(caption);
            itemHolder.textView.setText(caption);
            if (bitmap == null) {
                itemHolder.imageView.setImageDrawable(null); // clear the recycled image
                loadPool.submit(new BitmapResourceLoader(activityRef, caption,  res, itemHolder.position, itemHolder.imageView));
            } else {
                itemHolder.imageView.setImageBitmap(bitmap);
            }
        }
        return convert;
    }

    private static final class ItemHolder {
        public ImageView imageView;
        public TextView textView;
        /**
         * -1 matches no real position, which forces the first bind.
         */
        public int position = -1;
    }
}
