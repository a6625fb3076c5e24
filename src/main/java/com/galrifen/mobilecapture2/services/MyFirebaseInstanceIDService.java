/*
 * On a token refresh, fetches a token for the given sender and the "FCM" scope, stores it in
 * private preferences under "token" and hands it to the client connector. If the fetch throws
 * IOException, the trace is printed and neither the preferences nor the connector are updated.
 */
package com.galrifen.mobilecapture2.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.galrifen.mobilecapture2.MobileCaptureApplication;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        try {
            // A blocking call that throws IOException when the token cannot be fetched.
            String token = FirebaseInstanceId.getInstance().getToken("YOUR_SENDER_ID", "FCM");

            SharedPreferences preferences = getSharedPreferences("tokenprefs", Context.MODE_PRIVATE);
            // apply() writes asynchronously; the connector is updated without waiting for the
            // write.
            preferences.edit().putString("token", token).apply();

            ((MobileCaptureApplication)getApplication()).getClientConnector().setDeviceUniqueToken(token);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
