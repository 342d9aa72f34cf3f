/*
 * Shows the category menu as a grid and opens the tapped category through the main activity's
 * fragmentNavigationManager. onCreateView inflates the grid and keeps it only weakly.
 * onActivityCreated attaches a CategoryGridAdapter and the click listener. onResume sets the
 * column width from the shared LinksHolder thumbnail size.
 */
package com.braneno.goodfonandroid.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.adapters.CategoryGridAdapter;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Модуль главного меню "Categories"
 * Fragment
 */
public class CategoryGridFragment extends Fragment {

	public static final String TAG = CategoryGridFragment.class.getSimpleName();

	private WeakReference<GridView> gRef;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentActivity activity = getActivity();

	    GridView gridView = this.gRef.get();

	    if (gridView != null) {
		    // The cast requires the host to be GoodFonActivityMain; any other activity throws
		    // ClassCastException here.
		    GoodFonActivityMain gf = (GoodFonActivityMain) activity;

		    gridView.setAdapter(new CategoryGridAdapter(getActivity()));
		    gridView.setOnItemClickListener(new CategoryOnItemClickListener(gf));
	    }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.category_grid, container, false);

		GridView g = (GridView) v.findViewById(R.id.category_grid);

		this.gRef = new WeakReference<GridView>(g);

		return v;
	}

    @Override
    public void onResume()  {
        GridView g = this.gRef.get();

        if (g == null) {
            Utils.log("lost view");
        } else {
            // Keeps the category tiles the same width as the thumbnails in the other grids,
            // re-read from LinksHolder on every resume.
            g.setColumnWidth(LinksHolder.getInstance().getThumbSize());

            super.onResume();
        }

    }

	/**
	 * Static, so it holds only the activity it is given and not the fragment.
	 */
	private static final class CategoryOnItemClickListener implements AdapterView.OnItemClickListener{
		private final GoodFonActivityMain gf;

		public CategoryOnItemClickListener(GoodFonActivityMain gf) {
			this.gf = gf;
		}

		@Override
		public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The grid position is shifted by 2 before it is passed on: position 0 is requested as
			// 2 and position 3 as 5. The other two arguments are the same for every category.
			this.gf.fragmentNavigationManager.showFragment(0, position + 2, false);
		}
	}
}
