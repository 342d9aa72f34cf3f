/*
 * Uploads one file per intent while showing an indeterminate progress notification. The site, file
 * and an uploader runnable come from the intent extras. The notification is posted under a random
 * id, and that id, the builder and the manager are passed to the HandlerUpload created in onCreate
 * before the uploader runs synchronously on the worker thread.
 */
package com.braneno.goodfonandroid.services;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.handler.HandlerUpload;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.sites.Uploader;

import java.io.File;

@SuppressLint("Registered")
public class ServiceUploader extends IntentService {

   private HandlerUpload handler;

   public ServiceUploader() {
      super("ServiceUploader");

   }

   @Override
   public void onCreate() {
      super.onCreate();
      // One handler serves this service instance and is reconfigured by setParameters for each
      // intent.
      handler = new HandlerUpload(this);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      SitesManager.Site site = (SitesManager.Site) intent.getExtras().get("site");
      File file = (File) intent.getExtras().get("file");
      Uploader.ParcelableRunnable uploader = (Uploader.ParcelableRunnable) intent.getExtras().get("uploader");

      NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext())
              .setSmallIcon(SitesManager.getIconForSite(site))
              .setContentTitle(getString(R.string.uploading_to) + site.toString())
              .setProgress(0, 0, true)
              .setContentText(file.getName());

      NotificationManager mNotificationManager = (NotificationManager)getApplicationContext()
              .getSystemService(Context.NOTIFICATION_SERVICE);

      // A pseudo-random id from 0 to Integer.MAX_VALUE - 1, kept so the handler can update this
      // same notification.
      int mId = (int)(Math.random() * (Integer.MAX_VALUE));

      mNotificationManager.notify(mId, mBuilder.build());
      handler.setParameters(mId, mBuilder, mNotificationManager);

      uploader.setHandler(handler);
      uploader.run();

   }
}
