/*
 * Base for per-site upload dialogs. createUploader picks the goodfon or wallbase subclass.
 * showDialog then shows the subclass's form view. Once isNotReady returns false, it hands the
 * file, the site and the subclass's ParcelableRunnable to ServiceUploader through an Intent.
 * Dismissing the dialog, whether by cancel or after the service starts, finishes the hosting
 * activity.
 */
package com.braneno.goodfonandroid.sites;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Parcelable;
import android.view.View;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.handler.HandlerUpload;
import com.braneno.goodfonandroid.handler.StrongMessenger;
import com.braneno.goodfonandroid.services.ServiceUploader;
import com.braneno.goodfonandroid.sites.goodfon.UploaderGoodfon;
import com.braneno.goodfonandroid.sites.wallbase.UploaderWallbase;
import com.braneno.goodfonandroid.utils.BitmapUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;

public abstract class Uploader {
    private final Activity activity;
    protected final File file;
    /**
     * Built from the activity in the constructor and used once by showDialog to create the alert.
     */
    private final AlertDialog.Builder dialogBuilder;

    protected Uploader(final File file, final Activity activity) {
        this.file = file;
        this.activity = activity;
        this.dialogBuilder = new AlertDialog.Builder(activity);
    }

    /**
     * Only goodfon and wallbase can upload; any other site throws IllegalArgumentException.
     */
    public static Uploader createUploader(final Activity activity, final File file, final SitesManager.Site site) {
        final Uploader uploader;
        switch (site) {
            case goodfon:
                uploader  = new UploaderGoodfon(activity, file);
                break;
            case wallbase:
                uploader = new UploaderWallbase(activity, file);
                break;
            default:
                throw new IllegalArgumentException("Uploader not realized for "+site);
        }
        return uploader;
    }

    /**
     * Returns {width, height} from the options that BitmapUtils fills in for the file.
     */
    protected static int[] getSizes(final File file) {
        final BitmapFactory.Options opts = BitmapUtils.getBitmapSizes(file);
        return new int[] {opts.outWidth, opts.outHeight};
    }

    abstract protected boolean isNotReady();
    abstract protected View getView();
    abstract public boolean isFileValid();

    abstract protected SitesManager.Site getSite();

    public final void showDialog() {

        dialogBuilder
                .setTitle(activity.getString(R.string.upload_image_to) + getSite().toString())
                .setView(getView())
                .setCancelable(false)
                .setIcon(SitesManager.getIconForSite(getSite()))
                .setNegativeButton(activity.getString(R.string.cancel), null)
                .setPositiveButton(activity.getString(R.string.upload), new DialogInterface.OnClickListener() {
                    // Empty placeholder, replaced in onShow by the listener that does the work.
                    public final void onClick(DialogInterface dialog, int which) {}});

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public final void onDismiss(DialogInterface dialog) {
                // Runs for every dismissal, so both cancel and a successful service start close
                // the activity.
                activity.finish();
            } });
        // the positive button gets its own listener so the dialog stays open while the form is incomplete
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public final void onShow(final DialogInterface dialog) {
                ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    public final void onClick(View v) {
                        if (isNotReady()) {
                            Utils.alert(activity, activity.getString(R.string.please_fill_this_form));
                        } else {
                            // File and Site are Serializable and the runnable is Parcelable, so
                            // all three can travel as extras.
                            final Intent service = new Intent(activity, ServiceUploader.class);
                            service.putExtra("file", file);
                            service.putExtra("site", getSite());
                            service.putExtra("uploader", getUploaderRunnable());
                            // startService returns null when the service cannot be found. In that
                            // case the dialog stays open and the failure is only logged.
                            if (activity.startService(service) != null) {
                                dialog.dismiss();
                            } else {
                                Utils.log("cant start service");
                            }
                        }
                    }});
            } });
        alertDialog.show();
    }

    abstract protected ParcelableRunnable getUploaderRunnable();

    /**
     * Upload work that can be packed into an Intent and then run by the service.
     */
    public static abstract class ParcelableRunnable implements Parcelable, Runnable {
        protected StrongMessenger messenger;

        @Override
        public int describeContents() {
            // Zero means the parcel holds no special objects such as file descriptors.
            return 0;
        }

        /**
         * Wraps the handler in a StrongMessenger and stores it in the protected messenger field
         * that subclasses use.
         */
        public final void setHandler(HandlerUpload handler) {
            this.messenger = new StrongMessenger(handler);
        }
    }
}
