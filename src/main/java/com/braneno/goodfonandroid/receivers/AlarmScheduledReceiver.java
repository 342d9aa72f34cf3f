/*
 * Keeps one repeating, device-waking alarm that starts AutoChangeService once per auto-change
 * interval, using the interval and enabled flag stored in PreferencesMan. scheduleRepeat always
 * cancels the existing alarm before it sets a new one, so repeated calls never stack alarms.
 * checkScheduleNext calls it only when the last recorded change is older than one interval, and
 * onReceive rebuilds the alarm from the stored enabled flag.
 */
package com.braneno.goodfonandroid.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.braneno.goodfonandroid.services.AutoChangeService;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.utils.Utils;

public class AlarmScheduledReceiver extends BroadcastReceiver {

    /*
    Scheduling repeated alarm for intent service
     */
    public static void scheduleRepeat(Context con, Boolean isEnabled) {
        Utils.log("Scheduling autochanger");
        AlarmManager am = (AlarmManager)con.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(con, AutoChangeService.class);

        // Request code 0 and the same service intent yield the same PendingIntent on every call,
        // which is what lets cancel remove the earlier alarm.
        PendingIntent pi = PendingIntent.getService(con, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        long interval = getPeriodInMillis(con);
        am.cancel(pi);
        if (isEnabled) {
            // The first run comes one full interval after now, on the elapsed-realtime clock,
            // which keeps counting while the device sleeps.
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()+interval, interval, pi);
        }
    }

    private static int getPeriodInMillis(Context con) {
        // The preference is in minutes, so 30 gives 30*60*1000 = 1,800,000 ms.
        return PreferencesMan.getAutoInterval(con)*60*1000;
    }

    /* Checking if scheduled time is too past after last change or not.
        And if it is too long , then reschedule it again.
         */
    public static void checkScheduleNext(Context con, Boolean isEnabled) {
        long interval =getPeriodInMillis(con);
        long currentTime = System.currentTimeMillis();
        long lastTime = PreferencesMan.getLastTimeChanged(con);
        long timePassed = currentTime - lastTime;
        // Example: with a 30-minute interval and the last change 45 minutes ago, timePassed is
        // 2,700,000 ms, which is above 1,800,000, so the alarm is rebuilt.
        if (interval < timePassed) {
            Utils.log("rescheduling auto changer " + String.format("period: %d, currentTime: %d, lastTime: %d, timePassed: %d",
                    interval,
                    currentTime,
                    lastTime,
                    timePassed));
            scheduleRepeat(con, isEnabled);
        }
    }

    @Override
    public void onReceive(Context con, Intent i) {

        Boolean isEnabled = PreferencesMan.getIsAutoEnabled(con);
        scheduleRepeat(con, isEnabled);
    }

}
