/*
 * Supplies colour swatches for a GoodFon colour-selection dialog and handles taps on them. Each
 * new swatch flies in from a random offset and rotation, fading in when its animation starts. A
 * tap turns the chosen hex code into a "color:" filter in LinksHolder, pushes it into the main
 * activity's shared SearchView when one exists, triggers a search and closes the dialog.
 */
package com.braneno.goodfonandroid.adapters;

import android.animation.Animator;
import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.actionbarsherlock.widget.SearchView;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.sites.goodfon.GoodfonColorSelectionDialog;
import com.braneno.goodfonandroid.utils.LinksHolder;

public final class ColorsAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private final GoodFonActivityMain activity;
    private final AlertDialog dialog;

    public ColorsAdapter(GoodFonActivityMain activity, AlertDialog dialog) {
        super();
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final int getCount() {
        return GoodfonColorSelectionDialog.GOODFON_COLORS.length;
    }

    @Override
    public final Object getItem(int position) {
        return position;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        Holder holder;
        if (convertView == null) {
            holder = new Holder();
            holder.view = (ImageView) activity.getLayoutInflater().inflate(R.layout.color_item, null);
            // Offsets fall in -650 to 650 px and rotation in -15 to 15 degrees. Alpha stays 0
            // until the animation starts, and only freshly inflated views animate, so recycled
            // swatches do not fly in again.
            holder.view.setTranslationX((float) ((Math.random() - 0.5) * 1300));
            holder.view.setTranslationY((float) ((Math.random() - 0.5) * 1300));
            holder.view.setRotation((float) (30 * (Math.random() - 0.5)));
            holder.view.setAlpha(0f);
            final Holder animatedHolder = holder;
            // All properties return to zero over 500 ms with deceleration. The listener only
            // reveals the view at the start.
            holder.view.animate().translationX(0)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public final void onAnimationStart(Animator animation) {
                            animatedHolder.view.setAlpha(1f);
                        }

                        @Override
                        public final void onAnimationRepeat(Animator animation) { }

                        @Override
                        public final void onAnimationEnd(Animator animation) { }

                        @Override
                        public final void onAnimationCancel(Animator animation) { }
                    })
                    .translationY(0).setDuration(500).rotation(0f).setInterpolator(new DecelerateInterpolator());

            convertView = holder.view;
            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }
        String color = GoodfonColorSelectionDialog.GOODFON_COLORS[position];
        // Holder.color remembers the swatch's current code, so the background is reparsed only
        // when the position's colour differs. Color.parseColor throws IllegalArgumentException if
        // "#" plus the code is not a valid colour.
        if (!color.equals(holder.color)) {
            holder.color = color;
            holder.view.setBackgroundColor(Color.parseColor("#" + holder.color));
        }
        return convertView;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Example: the code "ff0000" yields the filter "color:ff0000".
        String color = "color:" + GoodfonColorSelectionDialog.GOODFON_COLORS[position];
        LinksHolder.getInstance().setFilter(color);
        LinksHolder.getInstance().deletePage(1);
        // The SearchView is a static field of the main activity and may be null, so each use is
        // guarded.
        SearchView searchView = GoodFonActivityMain.searchView;
        if (searchView != null) {
            searchView.setQueryHint(color);
            searchView.setQuery(color, true);
        }
        activity.onSearchRequested();
        if (searchView != null) {
            // called twice on purpose
            searchView.setIconified(true);
            searchView.setIconified(true);
        }
        // Cancelling last closes the dialog only after the filter and search have been applied.
        dialog.cancel();
    }

    private static final class Holder {
        ImageView view;
        String color;
    }
}
