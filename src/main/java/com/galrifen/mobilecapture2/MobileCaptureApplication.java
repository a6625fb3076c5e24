/*
 * Holds process-wide state: session flags, feature switches, and three SharedPreferences stores
 * for login data, the wifi-only upload setting and first-use tracking. onCreate binds CCService.
 * When the binding connects, the service's ClientConnector is configured and any thread waiting in
 * getCCService is woken through the shared lock. getClientConnector, and so every login overload,
 * goes through getCCService, which blocks until the binding reports bound. For that reason each
 * overload runs the wait and the connector call on a new thread and passes the connector's result
 * straight to the caller's callback.
 */
package com.galrifen.mobilecapture2;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.galrifen.mobilecapture2.services.CCService;
import com.galrifen.mobilecapture2.util.FontsOverride;
import com.galrifen.mobilecapture2sdk.ClientConnector;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileCaptureApplication extends Application {

    private CCService ccService;
    private boolean isBound;
    /**
     * Monitor for the bind handshake: getCCService waits on it while isBound is false, and
     * onServiceConnected notifies all waiters. After onServiceDisconnected, new callers wait again
     * until the service reconnects.
     */
    private final Object lock = new Object();

    private boolean isCheckingPendingUploads;

    public void setCheckingPendingUploads(boolean checkingPendingUploads) {
        isCheckingPendingUploads = checkingPendingUploads;
    }

    public boolean isCheckingPendingUploads() {
        return isCheckingPendingUploads;
    }

    private boolean startedFromNotification;
    private boolean startedFromWeb;
    private JSONObject webData;
    private String recoveredPageResourceId;

    // data store login
    private final String PREFS_LOGIN = "MobileCapture2CumulusProDOLLoginData";
    private SharedPreferences loginData;

    // data store wifi
    private final String PREFS_WIFI = "MobileCapture2CumulusProDOLWifiSetting";
    private SharedPreferences wifiData;
    /**
     * In-memory copy of the wifisetting preference. onCreate loads it, and setUploadWifiOnly and
     * logout keep it in step with the stored value.
     */
    private boolean uploadWifiOnly; // Default false

    // data store first time use
    private final String PREFS_FIRST_TIME_USE = "MobileCapture2CumulusProDOLFirstTimeUse";
    private SharedPreferences firstTimeData;

    // application feature flags
    private boolean applicationOfflineEnabled = true;
    private boolean applicationAllowManualCapture = true;
    private boolean applicationAllowImport = true;
    private boolean applicationAllowSettingWifi = true;
    private boolean applicationAllowSettingDoctypes = true;
    private boolean applicationShowMessageSize = false;

    public boolean isManualCaptureAllowed(){
        return applicationAllowManualCapture;
    }

    public boolean isImageImportAllowed(){
        return applicationAllowImport;
    }

    public boolean isSettingWifiAllowed(){
        return applicationAllowSettingWifi;
    }

    public boolean isSettingDoctypesAllowed(){
        return applicationAllowSettingDoctypes;
    }

    public boolean showMessageSize(){
        return applicationShowMessageSize;
    }

    public void startedFromNotification(boolean started){
        this.startedFromNotification = started;
    }

    public boolean isStartedFromNotification(){
        return this.startedFromNotification;
    }

    public void startedFromWeb(boolean started){
        this.startedFromWeb = started;
    }

    public boolean isStartedFromWeb(){
        return this.startedFromWeb;
    }

    public void setWebData(JSONObject web){
        this.webData = web;
    }

    public boolean hasWebData(){
        return this.webData != null;
    }

    public JSONObject getWebData(){
        return this.webData;
    }

    public void setRecoveredPageResourceId(String id){
        this.recoveredPageResourceId = id;
    }

    public String getRecoveredPageResourceId(){
        return this.recoveredPageResourceId;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/CenturyGothicRegular.ttf");
        loginData = getSharedPreferences(PREFS_LOGIN, MODE_PRIVATE);
        // Binding is asynchronous; until onServiceConnected runs, any call that reaches
        // getCCService blocks.
        bindCCService();
        wifiData = getSharedPreferences(PREFS_WIFI, MODE_PRIVATE);
        uploadWifiOnly = wifiData.getBoolean("wifisetting", false);
        firstTimeData = getSharedPreferences(PREFS_FIRST_TIME_USE, MODE_PRIVATE);
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            CCService.LocalBinder localBinder = (CCService.LocalBinder) binder;
            ccService = localBinder.getService();
            setBound(true);
            // setBound runs before getClientConnector here because getClientConnector waits on
            // isBound. In the reverse order this callback would wait on a notify that only it can
            // send.
            getClientConnector().setEnableOffline(applicationOfflineEnabled);

            // Check for a saved uniquetoken
            setSavedToken();

            // Waiters are woken once offline mode and the saved token have been applied to the
            // connector.
            synchronized (lock) {
                lock.notifyAll();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            setBound(false);
        }
    };

    private void bindCCService() {
        Intent intent = new Intent(this, CCService.class);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public boolean isCCServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Scans the services ActivityManager reports and matches CCService by its fully qualified
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("com.galrifen.mobilecapture2.services.CCService".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public CCService getCCService() {
        synchronized (lock) {
            // Loops because wait can return without a notify. An interrupt is printed and the wait
            // resumes, so the method returns only once isBound is true.
            while (!isBound) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return ccService;
    }

    public ClientConnector getClientConnector() {
        return getCCService().getClientConnector();
    }

    public boolean isBound() {
        return isBound;
    }

    public void setBound(boolean bound) {
        isBound = bound;
    }

    /**
     * dataKnown is the key hasLoginData checks, so it is written together with the credentials and
     * the position in a single apply.
     */
    public void saveLoginData(String email, String password, int documentType) {
        SharedPreferences.Editor editor = loginData.edit();
        editor.putBoolean("dataKnown", true);
        editor.putString("email", email);
        editor.putString("password", password);
        editor.putInt("docposition", documentType);
        editor.apply();
    }

    /**
     * Updates only the stored docposition and leaves the dataKnown flag and the credentials as
     * they are.
     */
    public void saveChangedDocType(int documentType) {
        SharedPreferences.Editor editor = loginData.edit();
        editor.putInt("docposition", documentType);
        editor.apply();
    }

    public boolean hasLoginData() {
        return loginData.getBoolean("dataKnown", false);
    }

    public String getSavedEmail() {
        return loginData.getString("email", "");
    }

    public String getSavedPassword() {
        return loginData.getString("password", "");
    }

    public void setSavedDoctype() {
        try {
            // Reapplies the stored docposition, which defaults to 0 when nothing was saved. A
            // JSONException from the connector is printed.
            getClientConnector().selectDocumentType(loginData.getInt("docposition", 0));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void logout() {
        // Clears the saved credentials and the wifi preference, and resets the in-memory flag to
        // match. First-use tracking and the token preferences are kept.
        loginData.edit().clear().apply();
        wifiData.edit().clear().apply();
        uploadWifiOnly = false;
    }

    public boolean isUploadWifiOnly() {
        return uploadWifiOnly;
    }

    public void setUploadWifiOnly(boolean uploadWifiOnly) {
        this.uploadWifiOnly = uploadWifiOnly;
        wifiData.edit().putBoolean("wifisetting", uploadWifiOnly).apply();
    }

    public boolean isFirstTimeUse() {
        // The first call writes the firsttime key and returns true; every later call finds the key
        // and returns false until the app's data is cleared.
        if(!firstTimeData.contains("firsttime")) {
            firstTimeData.edit().putBoolean("firsttime", false).apply();
            return true;
        }
        return false;
    }

    public void setSavedToken() {
        final String PREFS_NAME = "tokenprefs";
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // Passes the stored token to the connector, or an empty string when none is stored.
        getClientConnector().setDeviceUniqueToken(settings.getString("token", ""));
    }

    public void login(final Context context, final String email, final String password, final ClientConnector.LoadCallback loadCallback) {
        new Thread() {
            public void run() {
                // Runs on a new thread because getClientConnector can block until the service
                // binds. The email is also the key passed to setCachePaths.
                getClientConnector().setCachePaths(context, email); // Set cache paths on clientConnector before login
                getClientConnector().login(context, email, password, new ClientConnector.LoadCallback() {
                    @Override
                    public void loadCompleted(final boolean connectorInitializedSuccessfully, final Throwable connectorException) {
                        // Forwards the connector's result unchanged to the caller's callback.
                        loadCallback.loadCompleted(connectorInitializedSuccessfully, connectorException);
                    }
                });
            }
        }.start();
    }

    /**
     * Same flow using the saved email and password; when nothing is saved, both are empty strings.
     */
    public void login(final Context context, final ClientConnector.LoadCallback loadCallback) {
        new Thread() {
            public void run() {
                getClientConnector().setCachePaths(context, getSavedEmail()); // Set cache paths on clientConnector before login
                getClientConnector().login(context, getSavedEmail(), getSavedPassword(), new ClientConnector.LoadCallback() {
                    @Override
                    public void loadCompleted(final boolean connectorInitializedSuccessfully, final Throwable connectorException) {
                        loadCallback.loadCompleted(connectorInitializedSuccessfully, connectorException);
                    }
                });
            }
        }.start();
    }

    /**
     * Logs in with a configuration id instead of credentials, and the same id keys the cache
     * paths.
     */
    public void login(final Context context, final String configurationUniqueId, final ClientConnector.LoadCallback loadCallback) {
        new Thread() {
            public void run() {
                getClientConnector().setCachePaths(context, configurationUniqueId); // Set cache paths on clientConnector before login
                getClientConnector().login(context, configurationUniqueId, new ClientConnector.LoadCallback() {
                    @Override
                    public void loadCompleted(final boolean connectorInitializedSuccessfully, final Throwable connectorException) {
                        loadCallback.loadCompleted(connectorInitializedSuccessfully, connectorException);
                    }
                });
            }
        }.start();
    }
}
