/*
 * Builds and drives the info panel shown over a full-size image: an inflated layout with a preview
 * picture or an animated GIF page, a strip of tags, a title and a metadata line, placed as the
 * first row of a list whose other rows are comments. loadSmallImage starts the preview and a
 * blurred background on executors, then fills the panel through onInfoLoaded.
 * setOnDownloadButtonListener starts a UrlParser whose result calls onInfoLoaded again and sets
 * isParsed. Tapping the preview slides the panel away, drops every view reference and the
 * activity, then shows the full image. After that tap, later calls to loadSmallImage and
 * setOnDownloadButtonListener return at once.
 */
package com.braneno.goodfonandroid.activities;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.braneno.bigimageview.BlurImage;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.Cache;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.interfaces.ImageDisplayer;
import com.braneno.goodfonandroid.threads.UrlParser;
import com.braneno.goodfonandroid.utils.Comments;
import com.braneno.goodfonandroid.utils.ImageLoader;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;

public final class DashboardMediator {
	FullImageActivity activity;
	Gallery tagGrid;
	ListView listDashboard;
	TextView textView;
	ProgressBar progressBar;
	LinearLayout dashboard;
	TextView textMisc;
	private ItemInfo itemInfo;
	/**
	 * Becomes true only when an ItemInfo with comments has filled the panel; after that,
	 * onInfoLoaded only updates the title.
	 */
	private boolean isShowed;
	/**
	 * Set by the preview tap; later loads and listener setup return early instead of touching
	 * views that have been released.
	 */
	private boolean isDashboardDisappeared;
	WebView webView;
	ImageView imageView;
	/**
	 * True once url_original is known or the parser has finished; the preview tap then displays
	 * the image directly instead of parsing first.
	 */
	boolean isParsed;

	public DashboardMediator(FullImageActivity activity) {
		LayoutInflater inflater = activity.getLayoutInflater();
		dashboard = (LinearLayout) inflater.inflate(R.layout.dashboard, null);
		tagGrid = (Gallery) dashboard.findViewById(R.id.tag_grid);
		textView = (TextView) dashboard.findViewById(R.id.fullTextView);
		progressBar = (ProgressBar) dashboard.findViewById(R.id.smallProgressBar);
		// listDashboard comes from the activity's own layout, while the other views come from the
		// inflated dashboard, which is not attached here and only appears as row 0 of
		// DashboardListAdapter.
		listDashboard = (ListView) activity.findViewById(R.id.listDashboard);
		textMisc = (TextView) dashboard.findViewById(R.id.dashboardMisc);
		webView = (WebView) dashboard.findViewById(R.id.webView);
		imageView = (ImageView) dashboard.findViewById(R.id.imageView);

		this.activity = activity;
	}

	/**
	 * position indexes tagIds, which must line up with the names given to TagsAdapter; the array
	 * is copied so later changes to the caller's array cannot shift the mapping.
	 */
	private final static class TagOnItemClickListener implements AdapterView.OnItemClickListener {
		private final Activity activity;
		private final String[] tagIds;

		public TagOnItemClickListener(Activity activity, String[] tagIds) {
			this.tagIds = new String[tagIds.length];
			System.arraycopy(tagIds, 0, this.tagIds, 0, tagIds.length);
			this.activity = activity;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			Utils.log("on tag grid item click");
			String tag = tagIds[position];
			try {
				final Intent intent = new Intent(activity, GoodFonActivityMain.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("tag", tag);
				intent.putExtra("site", LinksHolder.getInstance().getSite().ordinal());

				// The new screen starts and this one finishes only when the tilt animation ends;
				// any exception while building the intent is swallowed, so a failed tap does
				// nothing.
				view.animate().rotationY(-10)
						.setInterpolator(new DecelerateInterpolator())
						.setListener(new Animator.AnimatorListener() {
							@Override
							public void onAnimationStart(Animator animation) {
							}

							@Override
							public void onAnimationEnd(Animator animation) {
								activity.startActivity(intent);
								activity.finish();
							}

							@Override
							public void onAnimationCancel(Animator animation) {
							}

							@Override
							public void onAnimationRepeat(Animator animation) {
							}
						});
			} catch (Exception e) {

			}
		}
	}

	public final void loadSmallImage(final ItemInfo ii, final ImageView background) {
		// Nothing is shown when showAdds is false, because that mode has no dashboard, or after
		// the panel was dismissed.
		if (!ii.showAdds || isDashboardDisappeared) {
			Utils.log("dashboard loadSmallImage aborting");
			Utils.log("ii.showAdds = " + ii.showAdds);
			Utils.log("isDashboardDisappeared = " + isDashboardDisappeared);
			return;
		}
		listDashboard.setVisibility(View.VISIBLE);
		if (ItemInfo.ImageType.gif == ii.imageType) {
			try {
				webView.setVisibility(View.VISIBLE);
				webView.getSettings().setAllowFileAccess(true);
				webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
				webView.getSettings().setLoadWithOverviewMode(true);
				webView.getSettings().setUseWideViewPort(true);
				webView.setBackgroundColor(Color.argb(1, 255, 255, 255));
				webView.setFocusable(false);
				webView.setClickable(false);
				// GIF thumbnails are shown in the web view through a small HTML page that centres
				// url_thumb_big at full height; the nearly transparent background lets the blurred
				// image show through.
				String html = "<html><head></head><body style=\"text-align:center; margin: 0px;\n" +
						"   padding: 0px;\"><img src=\"" +
						ii.url_thumb_big +
						"\" align=\"middle\" height = \"100%\" ></body></html>";
				Utils.log(html);
				webView.loadData(html, "text/html", "utf-8");
			} catch (Exception e) {
				Utils.logEx("Could not load to webview", e);
			}
		} else {
			imageView.setVisibility(View.VISIBLE);
			imageView.setTag(ii.url_small);
			// The preview loads off the UI thread and holds the activity and view only through
			// weak references, so a pending download does not keep them alive.
			ImageLoader.downloaderExecutor.execute(new FullImagePreviewLoaderRunnable(ii,
																							 new
																									 WeakReference<Activity>(
					activity),
																							 new
																									 WeakReference<ImageView>(
					imageView)));
		}

		ImageLoader.sdcardLoadExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bmp = Cache.getSmallBitmap(ii);
				if (bmp != null) {
					// The cached small bitmap is shrunk to 100 pixels wide, keeping its aspect
					// ratio, before blurring with radius 10; for example, 1920x1080 gives ratio
					// 0.5625 and a height of 56.
					double ratio = (double) bmp.getHeight() / bmp.getWidth();
					final int w = 100;
					final int h = (int) (w * ratio);

					final Bitmap scaledBmp = Bitmap.createScaledBitmap(bmp, w, h, false);
					BlurImage.getInstance().blurBitmapRs(scaledBmp, 10);
					background.post(new Runnable() {
						@Override
						public void run() {
							background.setImageBitmap(scaledBmp);
						}
					});
				}
			}
		});

		// Fills the panel right away with whatever the item already holds; the parser started in
		// setOnDownloadButtonListener calls onInfoLoaded again with fuller data.
		onInfoLoaded(ii);
	}

	final void onInfoLoaded(final ItemInfo ii) {
		Utils.log("on info loaded");
		if (activity == null) {
			return;
		}
		if (ii.url_original != null) {
			isParsed = true;
		}
		itemInfo = ii;
		if (null != ii.sizes) {
			// The title is updated even when the panel itself will not be filled below.
			activity.getSupportActionBar().setTitle(ii.sizes);
		}
		// A first call without comments fills the panel using an empty Comments object and leaves
		// isShowed false, so a later call that carries comments rebuilds it once.
		if (!ii.showAdds || isShowed || isDashboardDisappeared) {
			Utils.log(String.format("showAdds %b isShowed %b isDashboardDisappeared %b", ii.showAdds,
					isShowed, isDashboardDisappeared));
			return;
		}

		if (itemInfo.tags != null && itemInfo.tags.length != 0) {
			String[] tagIds = itemInfo.getTagsIds();
			String[] tagsName = itemInfo.getTagsNames();
			tagGrid.setAdapter(new TagsAdapter(activity, tagsName));
			Utils.log("setting taggrid item click listener");
			tagGrid.setOnItemClickListener(new TagOnItemClickListener(activity, tagIds));
		}
		Comments c = ii.comments;
		if (c == null) {
			c = new Comments();
		} else {
			isShowed = true;
		}

		listDashboard.setAdapter(new DashboardListAdapter(c.newCommentsAdapter(activity), dashboard));
		textView.setText(ii.catalog_name);
		// Present fields are joined with " / "; user "a", date "d" and votes "5" give "a / d / 5",
		// and when votes is null the text ends with " / ".
		StringBuilder misc = new StringBuilder();
		if (ii.user != null) {
			misc.append(ii.user).append(" / ");
		}
		if (ii.date != null) {
			misc.append(ii.date).append(" / ");
		}
		if (ii.favs != null) {
			misc.append(ii.favs).append(" / ");
		}
		if (ii.votes != null) {
			misc.append(ii.votes);
		}
		textMisc.setText(misc.toString());

	}

	public final void setOnDownloadButtonListener(final ItemInfo itemInfo,
												  final ImageDisplayer surfaceLoader,
												  final ProgressBar pgb) {
		if (isDashboardDisappeared) {
			return;
		}
		if (!itemInfo.showAdds) {
			// there is no dashboard to show, so call parser and exit
			listDashboard.setVisibility(View.GONE);
			// this will simulate parse click if dashboard disabled
			new UrlParser(itemInfo, surfaceLoader, pgb).execute();
		} else {
			// When parsing finishes, the panel is refilled and isParsed is set, so a later tap on
			// the preview displays the image without parsing again.
			new UrlParser(itemInfo, new UrlParser.OnTaskEndListener() {
				@Override
				public void onTaskEnd(ItemInfo ii) {
					onInfoLoaded(ii);
					isParsed = true;
				}
			}).execute();
			// GIF previews get no click listener, so tapping the web view does not dismiss the
			// panel.
			if (itemInfo.imageType != ItemInfo.ImageType.gif) {
				imageView.setOnClickListener(new ImageClickListener(surfaceLoader, itemInfo, pgb));
			}

			Utils.log("set on click listener");
		}
	}

	/**
	 * Inner, not static, because the tap changes the mediator's own fields and views.
	 */
	final class ImageClickListener implements View.OnClickListener {
		private final ImageDisplayer surfaceLoader;
		private final ItemInfo itemInfo;
		private final ProgressBar pgb;

		public ImageClickListener(ImageDisplayer surfaceLoader, ItemInfo itemInfo, ProgressBar pgb) {
			this.surfaceLoader = surfaceLoader;
			this.itemInfo = itemInfo;
			this.pgb = pgb;
		}

		@Override
		public void onClick(View v) {
			// Set before anything else so callbacks that arrive during or after the animation stop
			// early.
			isDashboardDisappeared = true;
			dashboard.animate().translationY(-300).setInterpolator(new AnticipateInterpolator()).setListener(
					new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animator) {
							// Cleanup runs when the slide starts, so the panel is hidden and its
							// adapters released at once rather than after the motion.
							imageView.setOnClickListener(null);
							tagGrid.setAdapter(null);
							tagGrid.setOnItemClickListener(null);
							tagGrid.setVisibility(View.GONE);
							imageView.setVisibility(View.GONE);

							webView.clearCache(true);
							webView.clearView();
							webView.setVisibility(View.GONE);

							textView.setVisibility(View.GONE);
							progressBar.setVisibility(View.GONE);
							dashboard.setVisibility(View.GONE);
							listDashboard.setAdapter(null);
							listDashboard.setVisibility(View.GONE);

							activity.setMenusVisible(true);

							// With activity null, a late parser result reaching onInfoLoaded
							// returns at its null check.
							activity = null;
							textMisc = null;
							webView = null;
							imageView = null;
							tagGrid = null;
							textView = null;
							progressBar = null;
							dashboard = null;
							listDashboard = null;

						}

						@Override
						public void onAnimationEnd(Animator animator) {

						}

						@Override
						public void onAnimationCancel(Animator animator) {

						}

						@Override
						public void onAnimationRepeat(Animator animator) {

						}
					});

			// isParsed decides whether the full image can be shown now or must first be resolved
			// by UrlParser.
			if (isParsed) {
				surfaceLoader.displayImage(pgb);
			} else {
				new UrlParser(itemInfo, surfaceLoader, pgb).execute();
			}
		}
	}

	/**
	 * Shows one text cell per tag name; getItem returns only the position, and the click listener
	 * maps that position to a tag id.
	 */
	private final static class TagsAdapter extends BaseAdapter {

		private final String[] items;
		private final LayoutInflater inflater;

		private final static class Holder {
			TextView text;
		}

		public TagsAdapter(Activity activity, String[] strings) {
			this.items = new String[strings.length];
			System.arraycopy(strings, 0, items, 0, strings.length);
			inflater = activity.getLayoutInflater();
		}

		@Override
		public int getCount() {
			return items.length;
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			Holder holder = null;
			View retView = view;
			if (retView == null) {

				retView = inflater.inflate(R.layout.tag_gallery_item, null);

				holder = new Holder();
				holder.text = (TextView) retView.findViewById(R.id.tag_item_textView);
				retView.setTag(holder);

			}
			// Recycled views carry their Holder as the view tag, so a reused row skips
			// findViewById.
			Object tag = retView.getTag();
			if (tag != null) {
				holder = (Holder) tag;
			}
			if (holder != null) {
				// Text is replaced only when it differs; a null name leaves the recycled row's old
				// text.
				if (items[i] != null && !items[i].equals(holder.text.getText())) {
					holder.text.setText(items[i]);
				}
			}
			return retView;
		}

	}

	/**
	 * Row 0 is the dashboard view and row i is comment i-1; with 3 comments there are 4 rows, and
	 * row 2 shows comment 1.
	 */
	private final static class DashboardListAdapter extends BaseAdapter {

		private final BaseAdapter commentsAdapter;
		private final LinearLayout dashboard;

		public DashboardListAdapter(BaseAdapter commentsAdapter, LinearLayout dashboard) {
			this.commentsAdapter = commentsAdapter;

			this.dashboard = dashboard;
		}

		@Override
		public int getItemViewType(int position) {
			// Two view types keep the list from handing the dashboard view to the comments adapter
			// as a recycled row, or a comment row to row 0.
			return position == 0 ? 0 : 1;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			return commentsAdapter.getCount() + 1;
		}

		@Override
		public Object getItem(int i) {
			return i;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			View retView = view;
			// first row is the dashboard itself, the rest are comments
			switch (getItemViewType(i)) {
				case 0:
					retView = dashboard;
					break;
				case 1:
					retView = commentsAdapter.getView(i - 1, retView, viewGroup);
					break;
			}
			return retView;
		}
	}

	/**
	 * Picks a preview source in order: a cached big thumbnail from memory or file, otherwise the
	 * cached small one shown at once, then a downloaded big thumbnail, and only when that is
	 * missing or fails, a downloaded small one.
	 */
	public final static class FullImagePreviewLoaderRunnable implements Runnable {
		private final ItemInfo ii;
		private final WeakReference<Activity> activityRef;
		private final WeakReference<ImageView> imageViewRef;

		public FullImagePreviewLoaderRunnable(ItemInfo ii, WeakReference<Activity> activityRef,
											  WeakReference<ImageView> imageViewRef) {
			this.ii = ii;
			this.activityRef = activityRef;
			this.imageViewRef = imageViewRef;
		}

		@Override
		public void run() {
			try {
				Bitmap bmp = getCachedBitmapBig();
				if (bmp == null) {

					boolean gotBig = false;
					boolean gotSmall = false;
					Bitmap bmpSmall = Cache.getSmallBitmap(ii);
					if (bmpSmall != null) {
						applyBitmap(bmpSmall);
					}

					if (ii.url_thumb_big != null) {
						File file = FileCache.getInstance().get(ii, ItemLoadState.big_thumb);
						gotBig = NetworkUtils.downloadToFile(file, ii.url_thumb_big, ii);
						if (gotBig) {
							// size in kilobytes
							FileCache.getInstance().put(file, (int) file.length() >> 10);
						}
					}
					if (gotBig) {
						//decode bmp
						Bitmap newBmp = getCachedBitmapBig();
						if (newBmp != null) {

							applyBitmap(newBmp);
						}

					} else {
						File smallImage = FileCache.getInstance().get(ii, ItemLoadState.small_thumb);
						gotSmall = NetworkUtils.downloadToFile(smallImage, ii.url_small, ii);
						if (gotSmall) {
							FileCache.getInstance().put(smallImage, (int) smallImage.length() >> 10);
						}
						if (gotSmall) {
							Bitmap newBmp = Cache.getSmallBitmap(ii);
							if (newBmp != null) {
								applyBitmap(newBmp);
							}
						}
					}
				} else {
					applyBitmap(bmp);
				}
			} catch (Exception e) {
				Utils.gc();
				Utils.logEx("possible out of memory", e);
			}
		}

		/**
		 * Does nothing if either weak reference has been cleared; otherwise sets the bitmap on the
		 * UI thread and spins the view from -360 to 0 degrees.
		 */
		private void applyBitmap(final Bitmap bmp) {
			Activity activity = activityRef.get();
			final ImageView imageView = imageViewRef.get();
			if (activity == null || imageView == null) {
				return;
			}
			Utils.runOnUI(activity, new Runnable() {
				@Override
				public void run() {
					imageView.setImageBitmap(bmp);
					imageView.setRotationY(-360);
					imageView.animate().rotationY(0).setInterpolator(new DecelerateInterpolator());
				}
			});
		}

		/**
		 * Looks in the memory cache by url_thumb_big, then decodes the file cache entry and stores
		 * it in memory; returns null when there is no big URL, no file, or decoding fails.
		 */
		private Bitmap getCachedBitmapBig() {
			if (this.ii.url_thumb_big != null) {
				Bitmap bmp = MemoryCache.getInstance().get(this.ii.url_thumb_big);
				if (bmp == null) {
					File file = FileCache.getInstance().get(this.ii, ItemLoadState.big_thumb);
					if (file.exists()) {
						bmp = BitmapFactory.decodeFile(file.getAbsolutePath());
						if (bmp != null) {
							MemoryCache.getInstance().put(this.ii.url_thumb_big, bmp);
						}
					}
				}
				return bmp;
			}
			return null;
		}
	}

}
