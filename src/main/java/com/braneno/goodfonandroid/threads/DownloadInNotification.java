/*
 * Downloads one or more items as full images, with each one shown in its own status-bar
 * notification. downloadWithDialog asks for a size through a DialogBox. On confirm, each item gets
 * a target file, a notification builder with its thumbnail, a fresh id and a HandlerFullImage. A
 * file that already exists skips the network and goes straight to the finish step. Otherwise
 * DownloadFileFromURL fetches it in the background and reports through a StrongMessenger to the
 * handler, whose dispatcher calls start, progress, error, alert or finish methods that update or
 * cancel that notification. The Activity is held weakly, and each step that needs it gives up once
 * it is gone.
 */
package com.braneno.goodfonandroid.threads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.view.WindowManager;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.dialogs.DialogBox;
import com.braneno.goodfonandroid.handler.MessageDispatcher;
import com.braneno.goodfonandroid.handler.StrongMessenger;
import com.braneno.goodfonandroid.interfaces.DownloadingHandling;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.MyMediaConnectorClient;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

public final class DownloadInNotification {

	/**
	 * Items to download; the constructors copy the given items into this list, so later changes to
	 * the caller's list have no effect.
	 */
	final List<ItemInfo> items = new ArrayList<ItemInfo>();
	private final WeakReference<Activity> contextRef;
	// the last notification id given; only the UI thread counts it up
	private static int lastNotificationId;

	public DownloadInNotification(ItemInfo itemInfo, Activity context) {
		this.contextRef = new WeakReference<Activity>(context);
		items.add(itemInfo);
	}

	public DownloadInNotification(List<ItemInfo> selectedItems, Activity context) {
		this.contextRef = new WeakReference<Activity>(context);
		items.addAll(selectedItems);
	}

	/**
	 * Turns download messages, routed through MessageDispatcher, into updates of one notification
	 * identified by notificationId.
	 */
	private static final class HandlerFullImage extends Handler implements DownloadingHandling {

		private final NotificationCompat.Builder build;
		private final String fname;
		private final Integer notificationId;
		private final NotificationManager notManager;
		private final MessageDispatcher mDispatcher;
		/**
		 * Total size in KB as text; it holds "100" until the start message arrives.
		 */
		private String len = "100";
		/**
		 * Total size in bytes, used as the progress bar maximum.
		 */
		private Integer leni = 100;
		private final SitesManager.Site site;
		private final WeakReference<Activity> activityRef;

		public HandlerFullImage(Activity activity, NotificationCompat.Builder build, String fname, Integer notificationId,
				NotificationManager not, SitesManager.Site site) {
			this.build = build;
			this.fname = fname;
			this.notificationId = notificationId;
			this.notManager = not;
			// Every message that handleMessage receives is handed to this dispatcher, which is
			// built around this handler.
			this.mDispatcher = new MessageDispatcher(this);
			this.site = site;
			this.activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public final void handleMessage(Message msg) {
			this.mDispatcher.dispatch(msg);
			super.handleMessage(msg);
		}

		@Override
		public final void sendFinish() {
			// the file may be missing if the download failed
			if (!new File(fname).exists()) {
				sendError();
				return;
			}
			Activity a = activityRef.get();
			if (a == null) {
				Utils.log("context lost");
				return;
			}

			Utils.alert(a, a.getString(R.string.fia_saved) + " " + fname);
			Intent intentOpen = new Intent();
			intentOpen.setAction(android.content.Intent.ACTION_VIEW);
			// A file URI, so tapping the finished notification opens the saved image in a viewer.
			intentOpen.setDataAndType(Uri.parse("file://" + fname), "image/*");
			PendingIntent contentIntent = PendingIntent.getActivity(a, 0, intentOpen, 0);

			// On finish the progress bar is removed and the notification becomes dismissable,
			// linked to the viewer intent.
			build.setProgress(0, 0, false).setOngoing(false).setOnlyAlertOnce(true).setAutoCancel(true).setContentText(fname)
					.setTicker(a.getString(R.string.fia_finished)).setWhen(Calendar.getInstance().getTimeInMillis())
					.setContentIntent(contentIntent);
			new MyMediaConnectorClient(a, fname);// add to gallery
			notManager.notify(notificationId, build.build());
		}

		@Override
		public final void sendStartDownloading(int lenInt) {
			leni = lenInt;
			// Shifting right by 10 divides by 1024; for example, 2,621,440 bytes gives "2560".
			len = Integer.toString((leni >> 10));
			build.setProgress(lenInt, 0, false).setContentText("0 / " + len + " KB");
			notManager.notify(notificationId, build.build());
		}

		@Override
		public final void sendProgress(int sent) {
			// For example, 524,288 bytes sent with a 2,621,440-byte total shows "512 KB / 2560
			// KB".
			build.setContentText(Integer.toString((sent >> 10)) + " KB / " + len + " KB").setProgress(leni, sent, false);
			notManager.notify(notificationId, build.build());
		}

		@Override
		public final void sendError() {
			// An error removes the notification entirely rather than showing a failure state.
			notManager.cancel(notificationId);
		}

		@Override
		public final void sendConnecting() {
		}

		/**
		 * site specific alerts
		 */
		@Override
		public final void sendCustomAlert() {
			Activity a = activityRef.get();
			if (a == null) {
				notManager.cancel(notificationId);
				Utils.log("lost context");
				return;
			}
			// Sites not listed here get no alert.
			switch (this.site) {
			case wallbase:
				Utils.alert(a, R.string.could_not_load_image_wallbase);
				break;
			case deviantart:
				Utils.alert(a, R.string.could_not_load_image_);
				break;
			case goodfon:
				Utils.alert(a, R.string.alert_sorry);
				break;
			default:
				break;
			}
		}
	}

	private static final class DownloadFileFromURL extends AsyncTask {

		private final File file;
		private final StrongMessenger messenger;
		private final ItemInfo item;

		public DownloadFileFromURL(File file, Handler handler, ItemInfo item) {
			this.file = file;
			this.messenger = new StrongMessenger(handler);
			this.item = item;
		}

		@Override
		protected final Object doInBackground(Object[] p) {

			String[] params = (String[]) p;
			Thread.currentThread().setName(this.getClass().getSimpleName());
			// The download is copied into the file cache only when it succeeded. onPostExecute
			// sends finish either way, and sendFinish turns into an error if the file is missing.
			if (NetworkUtils.downloadFromUrlMessenger(params[0], messenger, item, file)) {
				FileCache.getInstance().copyToFileCache(this.file, item, ItemLoadState.original_size);
			}
			return null;
		}

		@Override
		protected final void onPostExecute(Object result) {
			messenger.sendFinish();
		}
	}

	/**
	 * Splits a "WxH" size string.
	 */
	private static final Pattern X = Pattern.compile("x");

	public final void downloadWithDialog() {
		if (items.isEmpty()) {
			Utils.log("downloadinnotification items is null");
			return;
		}
		ItemInfo it = items.get(0);
		int x = 0, y = 0;
		// Only the first item's size presets the dialog. Width and height stay 0 when sizes is
		// missing or not numeric; sizes with no x leaves the height 0.
		if (it.sizes != null) {
			// For example, "1920x1080" presets the dialog to 1920 and 1080.
			String[] sizesOld = X.split(it.sizes);
			try {
				x = Integer.valueOf(sizesOld[0]);
				y = Integer.valueOf(sizesOld[1]);
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			}
		}

		// make dialogBox
		final Activity activity = contextRef.get();
		if (activity == null) {
			Utils.log("download notification show dialog lost activity");
			return;
		}
		// Without an SD card no dialog is shown at all.
		if (FileCache.getInstance().haveNoSDCard()) {
			Utils.alert(activity, R.string.insert_sdcard);
			return;
		}
		final DialogBox box = new DialogBox(activity.getLayoutInflater(), x, y);

		AlertDialog alertDialog = new AlertDialog.Builder(activity).setIcon(R.drawable.photo).setTitle(R.string.downd)
				.setMessage(R.string.downc).setPositiveButton(R.string.downbd, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface arg0, int arg1) {
						String sizesAnswer = box.getSizesAnswer();
						boolean originalSizeChecked = box.isOriginalSizes();

						// The single size answer from the dialog applies to every selected item.
						for (ItemInfo it : items) {
							// free memory before each item
							MemoryCache.getInstance().evictAll();
							Utils.gc();

							String sizes;
							final String urlx;
							// With original size checked, the item's own URL and sizes are used;
							// otherwise SitesManager derives a size from the answer and the URL
							// for that size.
							if (originalSizeChecked) {
								urlx = it.url_original;
								sizes = it.sizes;
							} else {
								sizes = SitesManager.getPossibleSizes(it, sizesAnswer);
								urlx = SitesManager.getUrlForSizes(it, sizes);
							}

							// The file name comes from the chosen size, and an existing file at
							// that path counts as already downloaded below.
							final File file = FileCache.getInstance().getSavedFile(SitesManager.getFileNameForSize(it, sizes));

							NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(activity).setContentTitle(
									sizes)
							.setContentText(file.getAbsolutePath()).setTicker(activity.getString(R.string.fia_down))
									.setSmallIcon(R.drawable.ic_launcher).setProgress(100, 0, true).setOngoing(false)
									.setAutoCancel(true).setOnlyAlertOnce(true)
									.setContentIntent(PendingIntent.getActivity(activity, 0, new Intent(),
											PendingIntent.FLAG_UPDATE_CURRENT))
									.setWhen(Calendar.getInstance().getTimeInMillis());

							NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(mBuilder);
							// If the thumbnail cannot be read, the big picture is left out and the
							// notification is still built.
							try {
								style.bigPicture(FileCache.getInstance().getBitmapFromFile(it, ItemLoadState.small_thumb));
							} catch (Exception e) {
								Utils.log("executed downloading original when bmp thumb not loaded");
							}
							Notification notification = style.build();
							final NotificationManager mNotificationManager = (NotificationManager) activity
									.getSystemService(Context.NOTIFICATION_SERVICE);
							// A new id for each item; it ties this item's notification to its handler.
							final int id = ++lastNotificationId;

							SitesManager.Site site = SitesManager.getSite(it);
							// mark item in db
							DataBaseSqlite.getInstance().changeItem(it, 666);

							if (file.exists()) {
								Utils.alert(activity, activity.getString(R.string.fia_saved) + " " + file.getAbsolutePath());
								// No download runs here and the progress notification is never
								// posted; the finish step builds the completed notification and
								// adds the file to the gallery.
								HandlerFullImage hand = new HandlerFullImage(activity, mBuilder, file.getAbsolutePath(), id,
										mNotificationManager, site);
								hand.sendFinish();// if exist simulate finish
							} else {
								// The progress notification is posted under this id first, and the
								// handler later replaces it using the same id.
								mNotificationManager.notify(id, notification);
								new DownloadFileFromURL(file, new HandlerFullImage(activity, mBuilder, file.getAbsolutePath(),
										id, mNotificationManager, site), it).execute(new String[] { urlx });
							}
						}
					}
				}).setNegativeButton(R.string.downbc, null).setView(box.getViewLayout()).create();

		// The animation and the hidden keyboard are set on the window before show.
		alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimationSlide;
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		alertDialog.show();
	}
}
