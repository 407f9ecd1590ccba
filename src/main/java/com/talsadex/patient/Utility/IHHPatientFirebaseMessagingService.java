/*
 * Handles incoming Firebase pushes: copies the data payload into a Bundle, and
 * PushNotificationManager classifies it as a new message, alert or resource. Each kind refreshes
 * its data if needed and then broadcasts an action string. When the push also has a notification
 * part, a virtual-visit title adds another broadcast, and a system notification is posted that
 * opens HomeActivity with the data as extras. A push with an empty data map does nothing, even if
 * it has a notification part.
 */
package com.talsadex.patient.Utility;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talsadex.patient.Manager.MessageManager;
import com.talsadex.patient.Manager.PushNotificationManager;
import com.talsadex.patient.Manager.TherapyManager;
import com.talsadex.patient.R;
import com.talsadex.patient.UI.Activities.HomeActivity;

import java.util.Map;

public class IHHPatientFirebaseMessagingService extends FirebaseMessagingService  {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d("Message Received","onMessageReceived: ");
        // All handling, including the shown notification, sits inside this check.
        if (remoteMessage.getData().size() > 0) {
            Bundle notificationBundle = new Bundle();
            for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()) {
                notificationBundle.putString(entry.getKey(), entry.getValue());
            }

            // The checks run in order and only the first match acts, so a bundle matching several
            // kinds gets just one refresh.
            if (PushNotificationManager.getSharedInstance().isNewMessage(notificationBundle)) {
                updateMessageBadge();
            } else if (PushNotificationManager.getSharedInstance().isNewAlert(notificationBundle)) {
                updateAlertBadge();
            }else if (PushNotificationManager.getSharedInstance().isNewResource(notificationBundle)) {
                updateResourceBadge();
            }

            // A data-only push has no notification part: it refreshes the badges and shows nothing.
            if (remoteMessage.getNotification() != null) {
            if (PushNotificationManager.getSharedInstance().isVirtualVisitMessage(remoteMessage.getNotification().getTitle())) {
                checkVirtualVisitStatus();
            }
            sendNotification(remoteMessage.getNotification().getTitle(),remoteMessage.getNotification().getBody() ,notificationBundle);
            }
        }
    }

    /**
     * Both branches fetch today's messages and broadcast on completion; the only difference is
     * that cached message resumes are cleared first when shouldFetchAllMessagesToday is true.
     */
    private void updateMessageBadge() {
        // need to fetch new messages from the APIs and update the badge.
        if (MessageManager.getSharedInstance().shouldFetchAllMessagesToday()) {
            MessageManager.getSharedInstance().clearMessageResumes();
            MessageManager.getSharedInstance().fetchAllMessagesForToday(new MessageManager.MessageFetchListener() {
                @Override
                public void onComplete() {
                    broadcastIntent("pushNotificationMessage");
                }
            });
        } else {
            MessageManager.getSharedInstance().fetchAllMessagesForToday(new MessageManager.MessageFetchListener() {
                @Override
                public void onComplete() {
                    broadcastIntent("pushNotificationMessage");
                }
            });
        }
    }

    /**
     * Alerts need no fetch, so the broadcast goes out at once.
     */
    private void updateAlertBadge() {
        broadcastIntent("pushNotificationAlert");
    }

    private void updateResourceBadge() {
        // The broadcast is sent when the therapy download finishes, whether or not it reports an
        // error.
        TherapyManager.getSharedInstance().downloadTherapyData(new TherapyManager.TherapyManagerListener() {
            @Override
            public void onCompletion(AppError error) {
                broadcastIntent("pushNotificationResource");
            }
        });
    }

    private void checkVirtualVisitStatus() {
        broadcastIntent("pushNotificationVirtualVisit");
    }

    /**
     * Sends an implicit broadcast that carries only the action name, with no extras.
     */
    public void broadcastIntent(String intentName){
        Intent intent = new Intent();
        intent.setAction(intentName);
        sendBroadcast(intent);
    }

    private void sendNotification(String messageTitle,String messageBody, Bundle data) {
        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtras(data);
        // Request code 0 with FLAG_UPDATE_CURRENT means each new notification replaces the same
        // pending intent's extras with its own, and FLAG_ONE_SHOT that it can be used only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The same ID names the channel created below, which Android O and later require for the
        // notification to show.
        String channelId = getString(R.string.default_notification_channel_id);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        Notification.Builder notificationBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
             notificationBuilder =
                     new Notification.Builder(this, channelId);
        }else{
             notificationBuilder =
                    new Notification.Builder(this);
        }
        // The high priority only affects versions before O; from O on, the channel's default
        // importance decides.
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher)
                           .setContentTitle(messageTitle)
                           .setContentText(messageBody)
                           .setAutoCancel(true)
                           .setSound(defaultSoundUri)
                           .setContentIntent(pendingIntent)
                           .setPriority(Notification.PRIORITY_HIGH);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Creating a channel that already exists only updates its name and description, so
            // doing this for every notification keeps the first importance.
            NotificationChannel channel = new NotificationChannel(channelId,
                    "IHH",
                    NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("Notifications for IHH");
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed ID 0 makes each new notification replace the previous one if it is still
        // showing.
        notificationManager.notify(0 , notificationBuilder.build());
    }
}
