package com.galrifen.mobilecapture2.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import com.galrifen.mobilecapture2.MobileCaptureApplication;
import com.galrifen.mobilecapture2.PreLoginActivity;
import com.galrifen.mobilecapture2.R;
import com.galrifen.mobilecapture2sdk.ClientConnector;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Handles data messages that carry an "ActionButton" key; messages without it are ignored. "Clear
 * Resend" drops the resend notifications for the named document and cancels the system
 * notification tagged with MessageUniqueId. Any other value posts a notification that opens
 * PreLoginActivity and then refreshes the notification messages. With no active session but stored
 * login data, the service logs in first and does the connector work in the login callback; with
 * neither, no connector call is made.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(final RemoteMessage remoteMessage) {
        final MobileCaptureApplication app = ((MobileCaptureApplication)getApplication());
        // Both checks are needed: a missing data map or a missing key ends handling silently.
        if (remoteMessage.getData() != null && remoteMessage.getData().get("ActionButton") != null) {
            if (remoteMessage.getData().get("ActionButton").equals("Clear Resend")) {
                final String documentUniqueId = remoteMessage.getData().get("DocumentUniqueId");
                if (app.getClientConnector().hasActiveSession()) {
                    app.getClientConnector().removeResendNotifications(documentUniqueId);
                    NotificationManager notificationManager = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
                    // Cancels by tag plus id; the id is always 1, so the MessageUniqueId tag alone
                    // tells notifications apart.
                    notificationManager.cancel(remoteMessage.getData().get("MessageUniqueId"), 1);
                } else {
                    if (app.hasLoginData()) {
                        // The callback does not check success or error; it acts the same either
                        // way.
                        app.login(getApplicationContext(), new ClientConnector.LoadCallback() {
                            @Override
                            public void loadCompleted(boolean success, Throwable error) {
                                app.getClientConnector().removeResendNotifications(documentUniqueId);
                                NotificationManager notificationManager = (NotificationManager) app.getSystemService(NOTIFICATION_SERVICE);
                                notificationManager.cancel(remoteMessage.getData().get("MessageUniqueId"), 1);

                            }
                        });
                    }
                }
            } else {
                String title = remoteMessage.getData().get("Title");
                String description = remoteMessage.getData().get("LongDescription");

                // The "notification" extra tells PreLoginActivity that it was opened from a
                // notification.
                Intent intent = new Intent(this, PreLoginActivity.class);
                intent.putExtra("notification", true);
                // Request code 0 with FLAG_UPDATE_CURRENT makes all these notifications share one
                // PendingIntent whose extras are replaced by the latest.
                PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // The vibration pattern starts with a 100 ms pause, then alternates 400 ms on and
                // 100 ms off twice; the light blinks 3000 ms on and 3000 ms off.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.logo_cloud)
                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                        .setContentTitle(title)
                        .setContentText(description)
                        .setVibrate(new long[]{100, 400, 100, 400, 100})
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setLights(ContextCompat.getColor(this, R.color.colorPrimary), 3000, 3000)
                        .setContentIntent(pIntent)
                        .setAutoCancel(true);

                NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                // Posted under the same tag and id pair that the "Clear Resend" branch later
                // cancels.
                mNotifyMgr.notify(remoteMessage.getData().get("MessageUniqueId"), 1, builder.build());
                if (app.getClientConnector().hasActiveSession()) {
                    // Fetching needs both a session and a connection; the login path fetches
                    // without checking connectivity.
                    if (ClientConnector.isConnected(getApplicationContext())) {
                        app.getClientConnector().fetchNotificationMessages();
                    }
                } else {
                    if (app.hasLoginData()) {
                        app.login(getApplicationContext(), new ClientConnector.LoadCallback() {
                            @Override
                            public void loadCompleted(boolean success, Throwable error) {
                                app.getClientConnector().fetchNotificationMessages();
                            }
                        });
                    }

                }
            }
        }
    }
}
