/*
 * Routes app launches to the capture screen or the login screen. onResume records whether the
 * launch came from the web. For a web launch with webData, it stores that data, resets the
 * connector on a background thread, applies the uuid, sessionId and userIdentifier, then logs in;
 * other launches log in directly. login() uses either saved credentials or the web
 * configurationUniqueId. After a successful web login, it also picks a document type by name and
 * pre-fills fields before opening CaptureActivity.
 */
package com.galrifen.mobilecapture2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.galrifen.mobilecapture2sdk.ClientConnector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreLoginActivity extends AppCompatActivity {

    public final static int REQUEST_GOOGLE_PLAY_SERVICES = 1972;
    private MobileCaptureApplication app;

    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_login);
        app = ((MobileCaptureApplication) getApplication());
        // Defaults to false when the intent carries no "notification" extra.
        app.startedFromNotification(getIntent().getBooleanExtra("notification", false));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read on every resume, not only in onCreate, so the app's web flag is reset from the
        // current intent each time.
        boolean isStartedFromWeb  = getIntent().getBooleanExtra("web", false);
        app.startedFromWeb(isStartedFromWeb);
        if(isStartedFromWeb) {
            // Without a webData extra, a web launch neither logs in nor finishes this activity.
            if (getIntent().hasExtra("webData")) {
                try {
                    // Malformed webData is caught below on the main thread: a toast is shown and
                    // the activity finishes.
                    final JSONObject webData = new JSONObject(getIntent().getStringExtra("webData"));
                    app.setWebData(webData);
                    // Connector work runs off the main thread, so login() is called from this
                    // background thread. This is why its toasts go through runOnUiThread.
                    new Thread() {
                        public void run() {
                            try {
                                ClientConnector clientConnector = app.getClientConnector();
                                // The session is cleared and any in-progress capture finished
                                // before the identifiers below are set.
                                clientConnector.clearSession();
                                //finish any in-progress capture session now
                                clientConnector.finishCaptureSession(ClientConnector.UploadStatus.INPROGRESS);

                                //make sure if contains the data first
                                if (webData.has("data") && !webData.isNull("data")) {
                                    JSONObject wdata = webData.getJSONObject("data");
                                    if (wdata.has("uuid") && !wdata.isNull("uuid")) {
                                        // The uuid serves as both the capture unique id and the
                                        // custom data.
                                        String uniqueId = new JSONObject(webData.getString("data")).getString("uuid");
                                        clientConnector.setCaptureUniqueId(uniqueId);
                                        clientConnector.setCustomData(uniqueId);
                                    }
                                }
                                // sessionId and userIdentifier are optional; absent or null keys
                                // are skipped.
                                if (webData.has("sessionId") && !webData.isNull("sessionId"))
                                    clientConnector.setSessionId(webData.getString("sessionId"));
                                if (webData.has("userIdentifier") && !webData.isNull("userIdentifier"))
                                    clientConnector.setUserIdentifier(webData.getString("userIdentifier"));
                                login();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(PreLoginActivity.this, R.string.error_web_fail, Toast.LENGTH_LONG).show();
                                    }
                                });
                                // Called from the background thread after the toast is posted.
                                finish();
                            }
                        }
                    }.start();
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(this, R.string.error_web_fail, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        } else {
            login();
        }
    }

    private void login() {
        // Uses the web flag set in onResume.
        if(!app.isStartedFromWeb()) {
            // On success, the saved doctype and any lost-session page are restored,
            // CaptureActivity is opened, lost uploads are checked under the wifi-only setting, and
            // notifications are fetched when connected. On failure, LoginActivity opens. Either
            // way this activity finishes.
            if (app.hasLoginData()) {
                final Context context = this;
                app.login(this, new ClientConnector.LoadCallback() {
                    public void loadCompleted(boolean success, Throwable error) {
                        if (success) {
                            app.setSavedDoctype();
                            app.setRecoveredPageResourceId(app.getClientConnector().checkLostSession());
                            Intent intent = new Intent(context, CaptureActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            app.getClientConnector().checkLostUploads(context, app.isUploadWifiOnly());
                            //start fetching notification messages when connected
                            if(ClientConnector.isConnected(PreLoginActivity.this))
                                app.getClientConnector().fetchNotificationMessages();
                        } else {
                            Intent intent = new Intent(context, LoginActivity.class);
                            startActivity(intent);
                        }
                        finish();
                    }
                });
            } else {
                startActivity(new Intent(this, LoginActivity.class));
                finish();
            }
        } else {
            // configurationUniqueId is required. If it is missing, getString throws before login
            // starts, and the catch shows error_web_no_data and finishes.
            String configurationUniqueId = null;
            //use try/catch here to make sure we can get a configurationUniqueId before we try to log in
            try {
                configurationUniqueId = app.getWebData().getString("configurationUniqueId");
                app.login(this, configurationUniqueId, new ClientConnector.LoadCallback() {
                    public void loadCompleted(boolean success, Throwable error) {

                    if (success) {
                        // Web sessions never resume a lost page.
                        app.setRecoveredPageResourceId(null);
                        JSONArray fieldslist = new JSONArray();
                        JSONObject webData = app.getWebData();
                        try {
                            //if the document exists use it, else use default
                            app.getClientConnector().selectDocumentType(0);
                            if (webData.has("data") && !webData.isNull("data")) {
                                JSONObject wdata = webData.getJSONObject("data");
                                if (wdata.has("documentName") && !wdata.isNull("documentName")){
                                    String documentName = wdata.getString("documentName");
                                    JSONArray documentList = app.getClientConnector().getDocumentTypes();
                                    for(int i = 0; i < documentList.length(); i++) {
                                        JSONObject document = documentList.getJSONObject(i);
                                        String name = document.getString("Name");
                                        if(name.equals(documentName)) {
                                            app.getClientConnector().selectDocumentType(i);
                                            break;
                                        }
                                    }
                                }
                                // Fields are only read when "data" has a non-null "fields" array.
                                if (wdata.has("fields") && !wdata.isNull("fields"))
                                    fieldslist = webData.getJSONObject("data").getJSONArray("fields");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Each field needs Name, Value and Hidden. The first bad field stops the
                        // loop, but values set for earlier fields remain.
                        try {
                            ClientConnector clientConnector = app.getClientConnector();
                            for (int i = 0; i < fieldslist.length(); i++) {
                                JSONObject singleField = fieldslist.getJSONObject(i);
                                clientConnector.setFieldValue(singleField.getString("Name"), singleField.getString("Value"));
                                //If fields listed in json are hidden, add their names to the hidden field list in clientconnector
                                if (singleField.getBoolean("Hidden"))
                                    clientConnector.addHiddenFieldName(singleField.getString("Name"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // CaptureActivity opens even when document selection or field setup failed
                        // above.
                        Intent intent = new Intent(PreLoginActivity.this, CaptureActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    } else {
                        //if the login was not completed successfully, display a toast
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PreLoginActivity.this, R.string.error_web_fail, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                    // Runs for both outcomes, so this activity never stays behind the capture
                    // screen.
                    finish();

                    }
                });

            } catch (JSONException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(PreLoginActivity.this, R.string.error_web_no_data, Toast.LENGTH_LONG).show();
                    }
                });
                finish();
            }
        }
    }
}
