/*
 * On each tap, toggles a grid item's checked state and mirrors the whole selection into
 * LinksHolder for the catalog. It fades the thumbnail out when the item is checked and back in
 * when unchecked. ActionModeSelectionCallback reads and resets this same array through
 * getSelection.
 */
package com.braneno.goodfonandroid.listeners;

import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.animation.AnimationImageView;
import com.braneno.goodfonandroid.utils.LinksHolder;

public final class GallerySelectionListener implements AdapterView.OnItemClickListener {

    private final AnimationImageView animImV = new AnimationImageView();
    private final int icatalog;
    /**
     * Unchecked positions stay in the array as false entries rather than being removed.
     */
    private final SparseBooleanArray selection = new SparseBooleanArray();

    public GallerySelectionListener(int icatalog) {
        this.icatalog = icatalog;
    }

    /**
     * Returns the live array, not a copy, so callers that change it change this listener's state.
     */
    public final SparseBooleanArray getSelection() {
        return selection;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        select(position, v);
    }

    public final void select(int position, View v) {
        boolean state;
        // A missing key reads as false, so the first tap on a position checks it.
        if (!selection.get(position)) {
            state = true;
        } else {
            state = false;
        }
        selection.put(position, state);
        LinksHolder.getInstance().setGalleryItemsChecked(selection, icatalog);
        ImageView iv = (ImageView) v.findViewById(R.id.image);
        if (state) {
            animImV.fadeOut(iv);
        } else {
            animImV.fadeIn(iv);
        }
    }

}
