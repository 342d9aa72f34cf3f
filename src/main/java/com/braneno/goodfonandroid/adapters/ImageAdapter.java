package com.braneno.goodfonandroid.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.utils.ImageLoader;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.lang.ref.WeakReference;

/**
 * Grid of one catalog's items as LinksHolder holds them; thumbnails come through one ImageLoader.
 */
public final class ImageAdapter extends BaseAdapter {

    private final int icatalog;
    private final LayoutInflater inflater;
    private final ImageLoader imageLoader;

    public ImageAdapter(int icatalog, Activity activity) {
        this.icatalog = icatalog;
        this.inflater = LayoutInflater.from(activity);
        this.imageLoader = new ImageLoader(new WeakReference<Activity>(activity));
    }

    /**
     * Called when LinksHolder's page for this catalog has changed.
     */
    public final void notifyItemsChanged() {
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return LinksHolder.getInstance().getSize(icatalog);
    }

    @Override
    public final ItemInfo getItem(int position) {
        return LinksHolder.getInstance().getItemInfo(icatalog, position);
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convert, ViewGroup parent) {
        if (convert == null) {
            convert = inflater.inflate(R.layout.item, parent, false);
        }
        ImageView imageView = (ImageView) convert.findViewById(R.id.image);
        ProgressBar pgb = (ProgressBar) convert.findViewById(R.id.pg);
        ItemInfo ii = getItem(position);
        // The tags tell the loaders which url the recycled views show now; the time lets
        // BitmapDisplayer skip the fade for a bitmap that comes at once.
        imageView.setImageDrawable(null);
        imageView.setTag(ii.url_small);
        pgb.setTag(ii.url_small);
        imageView.setTag(R.id.content, Long.valueOf(System.currentTimeMillis()));
        imageView.setAlpha(LinksHolder.getInstance().isGalleryItemChecked(position, icatalog) ? 32 : 255);
        imageLoader.displayImage(imageView, ii, pgb);
        return convert;
    }
}
