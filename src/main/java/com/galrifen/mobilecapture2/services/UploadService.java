/*
 * For each start intent, parses the "uploadObject" JSON extra, shows an ongoing upload
 * notification and starts the upload through the client connector. A listener registered before
 * the upload waits for the status change of the object's uniqueId, then removes the notification
 * and unregisters itself. If the JSON cannot be parsed, the message is printed and the
 * notification is cancelled. onHandleIntent returns once the upload has started, so the listener
 * can outlive the call.
 */
package com.galrifen.mobilecapture2.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;

import com.galrifen.mobilecapture2.MobileCaptureApplication;
import com.galrifen.mobilecapture2.PreLoginActivity;
import com.galrifen.mobilecapture2sdk.ClientConnector;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends IntentService {
    /**
     * Reassigned from the application on each intent.
     */
    ClientConnector clientConnector;
    /**
     * Only used while building the notification in createNotification.
     */
    private NotificationCompat.Builder builder;

    public UploadService() {
        super("UploadService");
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        clientConnector = ((MobileCaptureApplication)getApplication()).getClientConnector();
        try {
            final JSONObject uploadObject = new JSONObject(intent.getStringExtra("uploadObject"));
            // upload(...) only starts the upload; the notification goes when it has ended.
            createNotification();
            clientConnector.addUploadListCallback(new ClientConnector.UploadListCallback() {
                @Override
                public void uploadStatusChanged(String uniqueId, boolean processed, Throwable error) {
                    // optString gives "" when uniqueId is missing; events for other uploads, and
                    // events that are neither processed nor failed, leave the notification up.
                    if (uniqueId.equals(uploadObject.optString("uniqueId")) && (processed || error != null)) {
                        cancelNotification();
                        // Unregisters itself so later uploads don't reach this listener.
                        clientConnector.removeUploadListCallback(this);
                    }
                }

                @Override
                public void uploadProgress(String uniqueId, int percent, long current, long total) {
                }

                @Override
                public void uploadMetadataFinished(String uniqueId) {
                }
            });
            // Called after the listener is registered, so an early status change is not missed.
            clientConnector.upload(uploadObject);
        } catch (JSONException e) {
            System.out.println(e.getMessage());
            cancelNotification();
        }
    }

    private void createNotification() {
        // setOngoing keeps the user from swiping away the notification while the upload runs.
        builder = new NotificationCompat.Builder(getApplication())
                        .setSmallIcon(android.R.drawable.stat_sys_upload)
                        .setContentTitle("Uploading")
                        .setContentText("Content")
                        .setOngoing(true);
        Intent notificationIntent = new Intent(this, PreLoginActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 0 for this
        // activity.
        PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        builder.setContentIntent(intent);

        // An implicit broadcast with only the "stop" action; the Stop button reaches whatever
        // receiver is registered for that action.
        Intent stopIntent = new Intent();
        stopIntent.setAction("stop");
        PendingIntent pIntent = PendingIntent.getBroadcast(this, 0, stopIntent, 0);
        builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", pIntent);

        // Fixed id 1, the same id that cancelNotification clears, so a second upload reuses this
        // slot.
        manager.notify(1, builder.build());
    }

    private void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }
}
