package com.braneno.goodfonandroid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.sites.Uploader;
import com.braneno.goodfonandroid.utils.StreamUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Start of an upload: receives an image shared by another app (ACTION_SEND image/*), lets the user
 * pick the site from upload_servers and shows that site's upload form. The form's dismissal
 * finishes this activity (Uploader.showDialog), as does cancelling the site choice.
 */
public class UploadActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final File file = getSharedFile();
        if (file == null) {
            finish();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.choose_site_to_upload)
                .setIcon(R.drawable.cloud_upload)
                // upload_servers lists the sites in SitesManager.Site order
                .setItems(R.array.upload_servers, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialog, int which) {
                        Uploader.createUploader(UploadActivity.this, file, SitesManager.Site.values()[which]).showDialog();
                    }})
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        finish();
                    }})
                .show();
    }

    /**
     * A file: uri is used as it is; any other (content:) is copied into the cache dir, because the
     * uploaders read a File. Null when nothing usable was shared.
     */
    private File getSharedFile() {
        final Uri uri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        final File file = new File(getCacheDir(), uri.getLastPathSegment());
        InputStream is = null;
        OutputStream os = null;
        try {
            is = getContentResolver().openInputStream(uri);
            os = new FileOutputStream(file);
            StreamUtils.copyStreamEx(is, os);
            return file;
        } catch (IOException e) {
            Utils.log("cant read shared image " + e.getMessage());
            return null;
        } finally {
            StreamUtils.silentlyClose(is, os);
        }
    }
}
