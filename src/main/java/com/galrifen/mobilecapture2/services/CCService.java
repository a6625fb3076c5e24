package com.galrifen.mobilecapture2.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.galrifen.mobilecapture2sdk.ClientConnector;

/**
 * Bound, in-process service that owns the one shared ClientConnector.
 */
public class CCService extends Service {
    private final IBinder binder = new LocalBinder();
    private ClientConnector clientConnector;

    public class LocalBinder extends Binder {
        public CCService getService() {
            return CCService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The native library must be loaded before any Mat is created.
        nu.pattern.OpenCV.loadLocally();
        clientConnector = new ClientConnector(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public ClientConnector getClientConnector() {
        return clientConnector;
    }
}
