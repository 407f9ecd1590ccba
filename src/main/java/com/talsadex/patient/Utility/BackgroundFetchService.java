/*
 * Runs as a foreground service that downloads therapy data when the user session is valid, then
 * schedules itself to start again one hour later through AlarmManager and stops itself. A shared
 * alarm-status flag in BackgroundFetchManager records whether a next start is pending. Each start
 * clears the flag, and setNextAlarm sets it after scheduling, so one pending alarm exists at a
 * time. An invalid session ends the cycle without scheduling anything.
 */
package com.talsadex.patient.Utility;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import com.talsadex.patient.Manager.BackgroundFetchManager;
import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.Manager.UserSessionManager;
import com.talsadex.patient.R;

public class BackgroundFetchService extends Service {

    private AlarmManager alarm;
    private PendingIntent  alarmIntent;

    @Override
    public void onCreate() {
        super.onCreate();

        //as per documentation app must start service using startForegroundService in orer app not be killed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        }else {
            startForeground(1,new Notification());
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Keeps the base class's default restart mode as the return value.
        int res = super.onStartCommand(intent, flags, startId);

        // This run uses up the alarm that launched it, so the flag is cleared first; that lets
        // setNextAlarm schedule the following run.
        BackgroundFetchManager.getSharedInstance().setAlarmStatus(false);

        if(UserSessionManager.getSharedUserSessionManager().isSessionValid()) {
            // The callback ignores the error, so the next alarm is scheduled even when the
            // download fails.
            TherapyManager.getSharedInstance().downloadTherapyData(new TherapyManager.TherapyManagerListener() {
                @Override
                public void onCompletion(AppError error) {
                    BackgroundFetchService.this.setNextAlarm();
                    BackgroundFetchService.this.stopSelf();
                }
            });
        }
        else {
            // No alarm is set here, so hourly runs stop until something else starts the service.
            BackgroundFetchManager.getSharedInstance().setAlarmStatus(false);
            this.stopSelf();
        }

        return res;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    /**
     * The channel uses IMPORTANCE_NONE and the notification uses id 2, which differs from the id 1
     * used below O.
     */
    private void startMyOwnForeground(){
        String NOTIFICATION_CHANNEL_ID = "com.talsadex.blueridgept.patient";
        String channelName = "Background Service";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(chan);

        Notification.Builder notificationBuilder = new Notification.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = notificationBuilder.setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("App is running in background")
                .setPriority(Notification.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
        startForeground(2, notification);
    }

    private void setNextAlarm(){
        // Skips scheduling when an alarm is already recorded as pending, which prevents double
        // scheduling.
        if(!BackgroundFetchManager.getSharedInstance().getAlarmStatus()) {
            alarm = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            Intent i = new Intent(this, BackgroundFetchService.class);
            // On O and later, getForegroundService lets the alarm start this service as a
            // foreground service from the background. Request code 0 with the same intent returns
            // the same PendingIntent, so a new alarm replaces the earlier one.
            alarmIntent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? PendingIntent.getForegroundService(this, 0, i, PendingIntent.FLAG_IMMUTABLE) : PendingIntent.getService(this,0,i,0);
            // 60 * 60 * 1000 = 3,600,000 ms, which is one hour from now in wall-clock time.
            // RTC_WAKEUP wakes the device, and set() may be delivered late on API 19 and later.
            alarm.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (60 * 60 * 1000), alarmIntent);
            BackgroundFetchManager.getSharedInstance().setAlarmStatus(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The argument true also removes the foreground notification.
            stopForeground(true);
        }
    }

}
