/*
 * Shows one wallpaper item full screen. onCreate resolves the item from the launching intent, sets
 * up the app's caches and singletons, shows the small preview and a banner ad, and registers a
 * download handler with the dashboard. When the download service reports that the original
 * arrived, the ad is torn down, the big surface view gets the downloaded file, and the menu
 * switches from the single original entry to the apply, save, share and tags entries. The apply
 * action mode turns on crop selection and offers setting the wallpaper, fitting the selection and
 * a blur seek bar. Save and share both read the file held by the surface, so they only work once
 * the download has finished.
 */
package com.braneno.goodfonandroid.activities;

import android.animation.Animator;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.Window;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.braneno.bigimageview.BigSurfaceView;
import com.braneno.bigimageview.BlurImage;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.interfaces.ImageDisplayer;
import com.braneno.goodfonandroid.services.DownloadService;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.DownloadInNotification;
import com.braneno.goodfonandroid.threads.SetBackgroundAsync;
import com.braneno.goodfonandroid.utils.AppUtils;
import com.braneno.goodfonandroid.utils.FileUtils;
import com.braneno.goodfonandroid.utils.GoogleTracker;
import com.braneno.goodfonandroid.utils.ImageLoader;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.MyMediaConnectorClient;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class FullImageActivity extends SherlockActivity {
	/**
	 * Only used to pick the progress bar's colour through Utils.setProgressBarColor.
	 */
	private final Random rColor = new Random();

	/**
	 * Filled in onCreateOptionsMenu. All four entries are always shown or hidden together, and
	 * menusOriginal always takes the opposite state.
	 */
	private final MenuItem[] menus = new MenuItem[4];// 0 -apply, 1 -save, 2 -share, 3- tags
	private MenuItem menusOriginal;

	private String sizesOriginal;
	AdView adView;
	SeekBar seekBarBlur;
	BigSurfaceView surface;
	/**
	 * The wallpaper's desired minimum size from WallpaperManager. It sizes the surface's selection
	 * and is passed to SetBackgroundAsync when the wallpaper is applied.
	 */
	int requestedWallWidth, requestedWallHeight;

	/**
	 * Stays null when the intent has no page extra, or when this instance is only relaunching
	 * itself. In that case onCreate builds no UI.
	 */
	ItemInfo itemInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.log("on create");
		Intent intent = getIntent();
		// The bundle under "action" is the one placed by the relaunch branch below. The item
		// parcel sits inside it under the CLICK_ACTION key.
		if (intent.hasExtra("action")) {
			Utils.log("action on onCreate");
			Bundle b = intent.getBundleExtra("action");
			itemInfo = b.getParcelable("com.braneno.goodfonandroid.CLICK_ACTION");
		} else if (intent.hasExtra("com.braneno.goodfonandroid.CLICK_ACTION")) {
			Utils.log("click action in onCreate");
			setIntent(null);
			Bundle b = intent.getBundleExtra("com.braneno.goodfonandroid.CLICK_ACTION");
			Intent myintent = new Intent(this, FullImageActivity.class);
			myintent.putExtra("action", b);
			finish();
			startActivity(myintent);
			itemInfo = null;
		} else {
			// If getExtras() returns null, the exception is caught below and the activity finishes
			// without any UI.
			try {
				if (intent.getExtras().containsKey("page")) {
					int page = intent.getExtras().getInt("page");
					int position = intent.getExtras().getInt("position");
					itemInfo = LinksHolder.getInstance().getItemInfo(page, position);
				} else {
					itemInfo = null;
				}
			} catch (Exception ex) {
				Utils.log("Error while get intent params: " + ex.getMessage());
				finish();
				return;
			}
		}

		if (itemInfo!=null) {
			Utils.log("init");
			// The singletons are initialised here because later lines and menu actions call their
			// getInstance() methods.
			MemoryCache.init(this);
			Context context = getApplicationContext();
			LinksHolder.getInstance().readResources(context);
			PreferencesMan.init(context);
			DataBaseSqlite.init(context);
			FileCache.init(context);
			BlurImage.initInstance(context);

			//internal onCreateActivity
			GoogleTracker.initInstance(this, R.xml.analytics);
			GoogleTracker.getInstance().trackEvent("application", "started", "");
			// Window features must be requested before setContentView, or the framework throws.
			requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
			requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
			setContentView(R.layout.full_image);
			ActionBar bar = getSupportActionBar();
			bar.setDisplayHomeAsUpEnabled(true);
			bar.setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));
			AppUtils.setStyledActionBarTheme(this);

			SitesManager.setActionBarIcon(bar, LinksHolder.getInstance().getSite());
			bar.setTitle(itemInfo.sizes);

			GoogleTracker.initInstance(this, R.xml.analytics);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView = (AdView) findViewById(R.id.adView);
			adView.loadAd(adRequest);


			DataBaseSqlite.init(this);
			LinksHolder.getInstance().setSite(SitesManager.Site.values()[itemInfo.site_id]);
			Utils.log("applying itemInfo, showcomments=true");

			ProgressBar pgb;
			ImageView imageView;
			surface = (BigSurfaceView) findViewById(R.id.bigSurfaceView);

			requestedWallHeight = WallpaperManager.getInstance(this)
					.getDesiredMinimumHeight();
			requestedWallWidth = WallpaperManager.getInstance(this)
					.getDesiredMinimumWidth();
			// Stored in fields as well, because the apply action reuses the same size.
			surface.setSelectionRequestedSizes(requestedWallWidth,
					requestedWallHeight);
			seekBarBlur = (SeekBar) findViewById(R.id.seek_bar_blur);
			seekBarBlur.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override public final void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {
					// The seek bar's progress is forwarded unchanged as the blur amount. Its range
					// comes from the layout.
					surface.setBlur(progress);
				}
				@Override public final void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override public final void onStopTrackingTouch(SeekBar seekBar) {
				}
			});
			pgb = (ProgressBar) findViewById(R.id.pg);
			imageView = (ImageView) findViewById(R.id.backgroundImage);
			///set some extra data
			Utils.setProgressBarColor(pgb, rColor);
			pgb.setTag(itemInfo.url_small);
			sizesOriginal = itemInfo.sizes;

			// stats tracking
			DataBaseSqlite.getInstance().addItem(itemInfo, itemInfo.index);
			Utils.log("creating dashboard");
			itemInfo.showAdds = true;
			//end of internal onCreateActivity
			DashboardMediator dm = new DashboardMediator(this);
			dm.loadSmallImage(itemInfo, imageView);
			dm.setOnDownloadButtonListener(itemInfo, new ImageDisplayer() {
				@Override public final void displayImage(ProgressBar pgb) {
					Utils.log("dashboard click listener");
					// The progress handler below listens for url_original, the same URL this
					// request broadcasts. If the two differ, progress and completion would never
					// reach it.
					DownloadService.broadcastDownloadRequest(FullImageActivity.this, itemInfo.url_original, itemInfo.filename_original, itemInfo.site_id);
					new DownloadService.DownloadServiceProgressHandler(pgb, itemInfo.url_original, new DownloadService.DownloadServiceProgressHandler.Listener(){
						@Override
						public final void onSuccess() {
							try {
								// The ad is paused and destroyed before being hidden, so
								// onResume's visibility check later skips it.
								adView.pause();
								adView.destroy();
								adView.setVisibility(View.GONE);
								surface.setVisibility(View.VISIBLE);
								setMenusVisible(true);
								// The file is read from the cache directory under
								// filename_original, the same name the download request was given,
								// and copied to the original-size entry that the auto changer reads.
								File original = new File(FileCache.getInstance().getCacheDir(),
										itemInfo.filename_original);
								FileCache.getInstance().copyToFileCache(original, itemInfo, ItemLoadState.original_size);
								surface.setBitmapFile(original);
							} catch (IOException e) {
								Utils.logEx("could not apply bitmap from file", e);
							}
						}
						@Override
						public final void onError() {
							Utils.alert(FullImageActivity.this, "Download failed");
						}
					});
				}
			}, pgb);
		} else {
			//error
			Utils.log("null item info");

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Utils.log("onPause");
		// adView is null when onCreate took the no-item path.
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Utils.log("onResume");
		Intent intent = getIntent();
		if (intent.hasExtra("com.braneno.goodfonandroid.CLICK_ACTION")) {
			Utils.log("on resume catch intent");
			setIntent(null);
			Bundle b = intent.getBundleExtra("com.braneno.goodfonandroid.CLICK_ACTION");
			itemInfo = b.getParcelable("com.braneno.goodfonandroid.CLICK_ACTION");
			Intent myintent = new Intent(this, FullImageActivity.class);
			myintent.putExtra("action", b);
			finish();
			startActivity(myintent);
		} else {
			Utils.log("on resume");
			SharedPreferences pm = PreferenceManager
					.getDefaultSharedPreferences(this);
			for (SitesManager.Site site : SitesManager.Site.values()) {
				PreferencesMan.doLoginOnExecutor(pm, site,
						ImageLoader.downloaderExecutor);
			}

			// After a successful download the ad has been destroyed and is GONE, so it is only
			// resumed while still visible.
			if (adView != null && adView.getVisibility() == View.VISIBLE) {
				adView.resume();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.menu_full_image, menu);

		menus[0] = menu.findItem(R.id.menu_apply);
		menus[1] = menu.findItem(R.id.menu_save);
		menus[2] = menu.findItem(R.id.menu_share);
		menus[3] = menu.findItem(R.id.menu_tags);
		menusOriginal = menu.findItem(R.id.menu_original);
		setMenusVisible(false);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * The menus array and menusOriginal are only set once onCreateOptionsMenu has run.
	 */
	public final void setMenusVisible(final boolean visibility) {
		for (final MenuItem menu : menus) {
			menu.setVisible(visibility);
		}
		menusOriginal.setVisible(!visibility);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int itemId = item.getItemId();

		if (itemId == android.R.id.home) {
			finish();
		} else if (itemId == R.id.menu_apply) {
			startActionMode(new ActionMode.Callback() {
				@Override public final boolean onActionItemClicked(
						ActionMode mode, MenuItem item) {

					final int itemId = item.getItemId();
					if (itemId == R.id.menu_wall_apply) {
						// The apply is counted in the database before the async task starts, so it
						// is counted even if setting the wallpaper fails.
						DataBaseSqlite.getInstance().addApplyLast();
						new SetBackgroundAsync(FullImageActivity.this, surface,
								requestedWallWidth, requestedWallHeight)
								.execute();
					} else if (itemId == R.id.menu_wall_11) {
						surface.scaleToSelection();
					} else if (itemId == R.id.menu_blur) {
						// Toggles the seek bar: it shows when currently not VISIBLE, otherwise it
						// animates out.
						showSeekBar(seekBarBlur.getVisibility() != View.VISIBLE);
					}
					return true;
				}

				@Override
				public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
					getSupportMenuInflater().inflate(R.menu.full_image_select, menu);
					// Selection is enabled for the whole action mode, and onDestroyActionMode
					// turns it off again and hides the blur bar.
					surface.setSelectEnabled(true);
					getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));
					return true;
				}

				@Override
				public final void onDestroyActionMode(ActionMode mode) {
					surface.setSelectEnabled(false);
					showSeekBar(false);
				}

				@Override
				public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					// Returning false tells the action mode nothing changed in the menu built in
					// onCreateActionMode.
					return false;
				}
			});
		} else if (itemId == R.id.menu_save) {
			if (FileCache.getInstance().haveNoSDCard()) {
				Utils.alert(this, R.string.insert_sdcard);
			} else {
				File cacheFile;
				// getFile() stays null until the download callback has given the surface a file.
				File curFile = surface.getFile();
				if (curFile == null) {
					Utils.alert(this, getString(R.string.wait_for_download));
				} else {
					try {
						cacheFile = FileCache.getInstance().get(itemInfo, ItemLoadState.save_original);
						// A non-empty file already at the save path counts as saved, and nothing is
						// copied.
						if (cacheFile.length() > 0
								|| curFile.getAbsolutePath().equals(cacheFile.getAbsolutePath())) {
							Utils.log("same file");
							Utils.alert(this, getString(R.string.fia_saved) + " " + cacheFile.getAbsolutePath());
							DataBaseSqlite.getInstance().changeItem(itemInfo, 666);
						} else { // not exists
							// A missing target is created empty before copying. If the copy fails,
							// no alert is shown and the database is not updated.
							if (cacheFile.exists() || cacheFile.createNewFile()){
								if (FileUtils.copyFile(curFile, cacheFile)) {
									DataBaseSqlite.getInstance().changeItem(itemInfo, 666);
									Utils.alert(this, getString(R.string.fia_saved) + " " + cacheFile.getAbsolutePath());
									new MyMediaConnectorClient(this, cacheFile.getAbsolutePath());
								}
							} else {
								Utils.log("couldnt create file");
							}
						}
					} catch (Exception e) {
						Utils.logEx("Error saving: ", e);
					}
				}
			}
		} else if (itemId == R.id.menu_original) {
			// The original is fetched through a notification download only when the item has an
			// original URL. Otherwise the tap does nothing.
			if (itemInfo.url_original != null) {
				new DownloadInNotification(itemInfo, this).downloadWithDialog();
			}
		} else if (itemId == R.id.menu_site) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(itemInfo.url_site)));
		} else if (itemId == R.id.menu_fav) {
			DataBaseSqlite.getInstance().addFavLast();
			SitesManager.addFavStartTask(itemInfo);
		} else if (itemId == R.id.menu_share) {
			File curFile = surface.getFile();
			if (curFile == null) {
				Utils.alert(this, getString(R.string.wait_for_download));
			} else {
				// Both happen: the site page URL goes to the clipboard, and the image file is sent
				// as the stream of the share intent.
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("GoodFon",
						itemInfo.url_site);
				clipboard.setPrimaryClip(clip);
				Uri uri = Uri.fromFile(curFile);
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("image/jpeg");
				intent.putExtra(Intent.EXTRA_SUBJECT, "GoodFon Android");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				// NEW_TASK is set on the inner intent, and the chooser wrapping it is started from
				// this activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(Intent.createChooser(intent,
						getString(R.string.full_image_share_via)));
			}
		} else if (itemId == R.id.menu_tags) {
			if (itemInfo.tags != null && itemInfo.tags.length != 0) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Tag ids and names are taken as parallel arrays, so the clicked index `which`
				// picks the id at the same position as the shown name.
				final String[] tagIds = itemInfo.getTagsIds();
				builder.setItems(itemInfo.getTagsNames(), new DialogInterface.OnClickListener() {
					@Override public final void onClick(DialogInterface dialog, int which) {
						final String tag = tagIds[which];
						Intent intent = new Intent(FullImageActivity.this, GoodFonActivityMain.class);
						// CLEAR_TOP brings back an existing main activity with the tag and site
						// ordinal. This screen then finishes.
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("tag", tag);
						intent.putExtra("site", LinksHolder.getInstance().getSite().ordinal());
						startActivity(intent);
						finish();
					}
				}).setPositiveButton(R.string.changelog_ok_button, null).setTitle(R.string.find_by_tags);
				builder.create().show();
			} else {
				Utils.log("no tags in itemInfo");
			}
		} else if (itemId == R.id.menu_copyright) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Copyright");
			builder.setMessage(getResources().getStringArray(R.array.copyrights)[itemInfo.site_id]);
			builder.setCancelable(true);
			builder.create().show();
		}

		return true;
	}

	/**
	 * Showing starts 50 pixels above and overshoots down to 0. Hiding anticipates up to -50 and
	 * sets GONE only when the animation ends, so a cancelled hide leaves the bar visible.
	 */
	final void showSeekBar(boolean show) {
		if (show) {
			seekBarBlur.setVisibility(View.VISIBLE);
			seekBarBlur.setTranslationY(-50F);
			seekBarBlur.animate().translationY(0F)
					.setInterpolator(new OvershootInterpolator())
					.setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
						}
						@Override
						public void onAnimationRepeat(Animator animation) {
						}
						@Override
						public void onAnimationEnd(Animator animation) {
						}
						@Override
						public void onAnimationCancel(Animator animation) {
						}
					});
		} else {
			seekBarBlur.animate()
					.translationY(-50F)
					.setInterpolator(new AnticipateInterpolator())
					.setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
						}
						@Override
						public void onAnimationRepeat(Animator animation) {
						}
						@Override
						public void onAnimationEnd(Animator animation) {
							seekBarBlur.setVisibility(View.GONE);
						}
						@Override
						public void onAnimationCancel(Animator animation) {
						}
					});

		}
	}

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
		Utils.log("onDestroy");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Utils.log("onNewIntent " + intent);
	}
}
