// Stand-in for Google's Firebase Instance ID: this install's token is a random UUID made once and kept in
// the application's SharedPreferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Both arguments are ignored, so every sender and scope share one token, unlike Firebase's
     * per-sender, per-scope tokens.
     */
    public synchronized String getToken(String authorizedEntity, String scope) throws IOException {
        Context app;
        try {
            app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        SharedPreferences prefs = app.getSharedPreferences("instance_id", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        return token;
    }
}
