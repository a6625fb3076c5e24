/*
 * Hosts the document capture screen: one activity swaps a preview fragment, a camera fragment from
 * the capture SDK, and notification and indexing fragments inside content_frame, and surrounds
 * them with a settings drawer, a footer toolbar and a floating capture button. Startup routing in
 * onCreate picks the first screen from flags on MobileCaptureApplication, and the camera is
 * reached only through openCameraSecure, which asks for the camera permission first. The camera
 * fragment reports back through the CaptureCallbacks methods, which retint and animate the fab,
 * lock or unlock buttons and drive the status toast. The preview fragment sits at the base with no
 * back-stack entry, so popping the back stack after a capture or from the preview button returns
 * to it.
 */
package com.galrifen.mobilecapture2;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galrifen.mobilecapture2.adapters.DoctypesRecyclerAdapter;
import com.galrifen.mobilecapture2.adapters.SettingsRecyclerAdapter;
import com.galrifen.mobilecapture2.models.SettingsModel;
import com.galrifen.mobilecapture2.util.RecyclerItemClickListener;
import com.galrifen.mobilecapture2sdk.BoundaryDetectFragment;
import com.galrifen.mobilecapture2sdk.CaptureCallbacks;
import com.galrifen.mobilecapture2sdk.ClientConnector;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaptureActivity extends AppCompatActivity implements CaptureCallbacks {

    /**
     * Null until openCamera runs; most handlers check it before use, so the fab, flash and help
     * buttons do nothing while no camera fragment has been created.
     */
    private BoundaryDetectFragment cameraFragment;
    private PreviewFragment previewFragment;

    /**
     * Request code passed to startActivityForResult by the import button and matched again in
     * onActivityResult.
     */
    private final int PICK_IMAGE_INTENT_ID = 42365;
    /**
     * Request code for the runtime camera permission, matched in onRequestPermissionsResult.
     */
    private final int MY_PERMISSIONS_REQUEST_CAMERA = 234;

    private MobileCaptureApplication app;

    private DrawerLayout drawerLayout;
    private CoordinatorLayout coordinatorLayout;
    private FrameLayout contentFrame;
    private FloatingActionButton btnFab;
    private Button btnImport, btnFlash, btnHelp;
    public Toolbar toolbarHeader;
    private Toolbar toolbarFooter;
    private TextView captureToastView, toolbarTitle;
    private RelativeLayout layoutUnread;
    private TextView unreadText;
    /**
     * Main-thread handler that delays hiding the capture status toast; toastRunnable holds only
     * the most recently posted hide task.
     */
    private Handler toastHandler = new Handler();
    private Runnable toastRunnable;

    /**
     * Non-null only while a help dialog opened here is showing; its dismiss callback clears it,
     * and cameraStopped dismisses it if it is still set.
     */
    private HelpDialog helpDialog;

    private SettingsRecyclerAdapter settingsAdapter;
    /**
     * Kept so onDestroy knows a listener was registered on the shared client connector and must be
     * removed.
     */
    private ClientConnector.NotificationsUnreadCallback notificationsUnreadCallback;

    public FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Public accessor for the application object cast in onCreate.
     */
    public MobileCaptureApplication getApp() { return app; }


    /**
     * Locking first turns the torch off and keeps the drawer closed, then disables the bottom
     * buttons; unlocking reopens the drawer and re-enables them. Import and flash are touched only
     * when import is allowed and the device has a flash, so buttons hidden in onCreate stay
     * disabled. Help is always toggled.
     */
    private void lockButtons(boolean locked) {
        if (locked) {
            resetTorch();
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
        if (app.isImageImportAllowed()) {
            changeButtonState(btnImport, !locked);
        }
        if (hasTorch()) {
            changeButtonState(btnFlash, !locked);
        }
        changeButtonState(btnHelp, !locked);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen stays on for as long as this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_capture);

        // The application object holds the settings flags and the shared ClientConnector used
        // throughout this activity.
        app = (MobileCaptureApplication) getApplication();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // load layout components
        toolbarHeader = findViewById(R.id.toolbar);
        toolbarFooter = findViewById(R.id.toolbarfooter);
        toolbarTitle = findViewById(R.id.title);
        drawerLayout = findViewById(R.id.drawer_layout);
        coordinatorLayout = findViewById(R.id.coordinator_layout);
        contentFrame = findViewById(R.id.content_frame);
        captureToastView = findViewById(R.id.captureToast);

        // USE TOOLBAR AS ACTION BAR
        setSupportActionBar(toolbarHeader);
        // The title text is drawn by the separate toolbarTitle view, set through setToolbarTitle,
        // so the action bar's own title is hidden.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // add preview fragment to content frame
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        previewFragment = PreviewFragment.newInstance(this);
        // Added without a back-stack entry, so it is the screen that popBackStack eventually
        // returns to; the tag lets the doc-type handlers find it again.
        fragmentTransaction.replace(R.id.content_frame, previewFragment, "preview");
        fragmentTransaction.commit();

        // load Settings in the drawer
        ImageButton btnSettings = findViewById(R.id.btn_settings);
        btnSettings.setColorFilter(ContextCompat.getColor(this, R.color.colorButtonAccent), PorterDuff.Mode.SRC_IN);
        btnSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        RecyclerView recyclerSettings = findViewById(R.id.recycler_settings);
        recyclerSettings.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerSettings.setLayoutManager(layoutManager);

        // Only permitted settings are added, so a row position does not map to a fixed type; the
        // click handler asks the adapter for the type at the tapped position.
        List<SettingsModel> settings = new ArrayList<>();

        // if filter Wifi is allowed
        if (app.isSettingWifiAllowed()) {

            // if Activity is on only Wifi
            String wifiText = app.isUploadWifiOnly()  ?
                getResources().getString(R.string.settings_wifi_only) :
                getResources().getString(R.string.settings_wifi_always);

            settings.add(new SettingsModel(R.mipmap.ic_wifi, wifiText, SettingsModel.Type.WIFI));
        }

        // if choseDocType is allowed
        if (app.isSettingDoctypesAllowed()) {
            settings.add(new SettingsModel(R.mipmap.ic_document, getResources().getString(R.string.settings_doctype), SettingsModel.Type.DOCTYPES));
        }

        // if logout is allowed
        if (!app.isStartedFromWeb()) {
            settings.add(new SettingsModel(R.mipmap.ic_person, getResources().getString(R.string.settings_logout), SettingsModel.Type.LOGOUT));
        }

        // add settings to RecyclerView
        settingsAdapter = new SettingsRecyclerAdapter(settings, this);
        recyclerSettings.setAdapter(settingsAdapter);

        // handle settings onclick
        recyclerSettings.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerSettings, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                SettingsModel.Type selectedSetting = settingsAdapter.getItemType(position);
                if (selectedSetting.equals(SettingsModel.Type.WIFI)) {

                    // Flips the stored upload mode and relabels the row to match the new state,
                    // e.g. wifi-only on becomes always, with the always text.
                    if (app.isUploadWifiOnly()) {
                        app.setUploadWifiOnly(false);
                        settingsAdapter.updateWifiText(getResources().getString(R.string.settings_wifi_always));
                    } else {
                        app.setUploadWifiOnly(true);
                        settingsAdapter.updateWifiText(getResources().getString(R.string.settings_wifi_only));
                    }

                } else if (selectedSetting.equals(SettingsModel.Type.DOCTYPES)) {

                    // The doc-type picker is built fresh on each tap and is shown only once a list
                    // of more than one type is available.
                    final Dialog dialogDoctypes = new Dialog(CaptureActivity.this);
                    dialogDoctypes.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogDoctypes.setContentView(R.layout.dialog_doctypes);
                    final RecyclerView recyclerView = dialogDoctypes.findViewById(R.id.recycler_doctypes);
                    recyclerView.setHasFixedSize(true);
                    RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(CaptureActivity.this);
                    recyclerView.setLayoutManager(layoutManager);

                    ClientConnector clientConnector = app.getClientConnector();
                    // Online, the list is refreshed from the server first: directly when a session
                    // exists, or after a login when the app was not opened from the web. With no
                    // session and a start from the web, neither branch runs and no dialog appears.
                    if (ClientConnector.isConnected(CaptureActivity.this)) {

                        if (app.getClientConnector().hasActiveSession()) {
                            reloadConfiguration(dialogDoctypes, recyclerView);
                        } else if (!app.isStartedFromWeb()) {
                            Toast.makeText(CaptureActivity.this, getString(R.string.dialog_warning_login_loading), Toast.LENGTH_LONG).show();
                            app.login(CaptureActivity.this, new ClientConnector.LoadCallback() {
                                @Override
                                public void loadCompleted(boolean success, Throwable err) {
                                    if (success) {
                                        // setSavedDoctype runs before the reload once login
                                        // succeeds; on failure a snackbar reports it and no dialog
                                        // opens.
                                        app.setSavedDoctype();
                                        reloadConfiguration(dialogDoctypes, recyclerView);
                                    } else {
                                        Snackbar.make(drawerLayout, R.string.error_reload_login_failed, Snackbar.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    } else {
                        // Offline, the doc types already held by the connector are used as they
                        // stand. A list of zero or one entries shows the reload error toast
                        // instead of a dialog.
                        try {
                            if (app.getClientConnector().getDocumentTypes().length() > 1) {
                                JSONArray doctypes = app.getClientConnector().getDocumentTypes();
                                DoctypesRecyclerAdapter adapter = new DoctypesRecyclerAdapter(doctypes, CaptureActivity.this);
                                recyclerView.setAdapter(adapter);

                                // add OnClick to RecyclerView items
                                RecyclerItemClickListener.OnItemClickListener onItemClickListener = new RecyclerItemClickListener.OnItemClickListener() {
                                    @Override public void onItemClick(View view, int position) {
                                        try {
                                            // set doctype and if a History is already started, refresh it
                                            app.getClientConnector().selectDocumentType(position);
                                            // When getHistoryInfo returns null for the current
                                            // capture id, no history refresh is done.
                                            JSONObject history = app.getClientConnector().getHistoryInfo(app.getClientConnector().getCaptureUniqueId());
                                            if (history != null) {
                                                app.getClientConnector().refreshCaptureSessionHistory();
                                            }

                                            // The chosen position is saved through the app and the
                                            // settings list is redrawn.
                                            app.saveChangedDocType(position);
                                            settingsAdapter.notifyDataSetChanged();

                                            // if indexing is visible, close it
                                            IndexingFragment indexingFragment = (IndexingFragment)getSupportFragmentManager().findFragmentByTag("indexing");
                                            PreviewFragment previewFragment = (PreviewFragment)getSupportFragmentManager().findFragmentByTag("preview");

                                            // Only one of the two screens is acted on: a visible
                                            // indexing screen is popped, otherwise a visible
                                            // preview session is reset; when neither is visible,
                                            // nothing changes.
                                            if (indexingFragment != null && indexingFragment.isVisible()) {
                                                getSupportFragmentManager().popBackStack();
                                            } else if (previewFragment != null && previewFragment.isVisible()) {
                                                previewFragment.resetPreviewSession();
                                            }

                                        } catch (JSONException e) { e.printStackTrace(); }
                                        // The dialog closes and the drawer shuts even when a
                                        // JSONException was caught above.
                                        dialogDoctypes.dismiss();
                                        drawerLayout.closeDrawer(Gravity.START);
                                    }
                                };

                                RecyclerItemClickListener itemClickListener = new RecyclerItemClickListener(CaptureActivity.this, recyclerView, onItemClickListener);
                                recyclerView.addOnItemTouchListener(itemClickListener);

                                dialogDoctypes.show();
                            } else {
                                Toast.makeText(CaptureActivity.this, getString(R.string.doctype_reload_error), Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else if (selectedSetting.equals(SettingsModel.Type.LOGOUT)) {

                    // Session data is cleared through the app, the login screen is started, and
                    // finish removes this activity so back does not return to it.
                    app.logout();
                    Intent loginIntent = new Intent(CaptureActivity.this, LoginActivity.class);
                    startActivity(loginIntent);
                    finish();

                }
            }
        }));

        // highlight or hide unread
        layoutUnread = findViewById(R.id.layout_unread);
        unreadText = findViewById(R.id.txt_unread_count);
        // The initial badge state is read once here; later changes arrive through
        // notificationsUnreadCallback, registered at the end of onCreate. A count of zero leaves
        // the badge as the layout defines it.
        int unreadCount = app.getClientConnector().getActiveNotificationsCount();
        if (unreadCount > 0) {
            unreadText.setText(unreadCount + "");
            layoutUnread.setVisibility(View.VISIBLE);
        }

        // open message fragment onClick
        RelativeLayout layoutNotifications = findViewById(R.id.layout_notifications);
        ImageView btnNotifications = findViewById(R.id.btn_notifications);
        btnNotifications.setColorFilter(ContextCompat.getColor(this, R.color.colorButtonAccent), PorterDuff.Mode.SRC_IN);
        layoutNotifications.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openNotifications();
            }
        });

        // set fab
        btnFab = findViewById(R.id.cam_fab);
        btnFab.setScaleType(ImageView.ScaleType.FIT_XY);
        // With manual capture allowed the fab either shoots or, while a crop is being adjusted,
        // confirms the crop; otherwise it is made INVISIBLE, so it still takes layout space.
        if (app.isManualCaptureAllowed()) {
            btnFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cameraFragment != null) {

                        // press animation
                        btnFab.setColorFilter(
                            ContextCompat.getColor(CaptureActivity.this, R.color.colorFabDisabled),
                            PorterDuff.Mode.MULTIPLY
                        );

                        // fab hide animation
                        Animation myFabAnim = AnimationUtils.loadAnimation(CaptureActivity.this, R.anim.fabout);
                        btnFab.startAnimation(myFabAnim);
                        // Disabling blocks repeat taps until cameraStarted or cropStarted enables
                        // the fab again.
                        btnFab.setEnabled(false);
                        if (!cameraFragment.isCropping()) {
                            cameraFragment.takeManualPicture();
                        } else {
                            cameraFragment.crop();
                        }
                    }
                }
            });
        } else {
            btnFab.setVisibility(View.INVISIBLE);
        }

        // set import button
        btnImport = findViewById(R.id.btn_import);
        // Index 1 of getCompoundDrawables is the top drawable (the order is left, top, right,
        // bottom), the icon these buttons show above their text.
        btnImport.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, R.color.colorButtonAccent), PorterDuff.Mode.SRC_IN);
        btnImport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pickPhoto = new Intent();
                pickPhoto.setType("image/*");
                pickPhoto.setAction(Intent.ACTION_GET_CONTENT);
                // The chooser's result comes back to onActivityResult under PICK_IMAGE_INTENT_ID.
                startActivityForResult(Intent.createChooser(pickPhoto, "Select Picture"), PICK_IMAGE_INTENT_ID);
            }
        });
        // Hidden with GONE and disabled; lockButtons and toggleImportState check the same flag, so
        // neither turns it back on.
        if (!getApp().isImageImportAllowed()) {
            btnImport.setVisibility(View.GONE);
            btnImport.setEnabled(false);
        }

        // set flash button
        btnFlash = findViewById(R.id.btn_flash);
        btnFlash.getCompoundDrawables()[1].setColorFilter(
            ContextCompat.getColor(this, R.color.colorButtonAccent),
            PorterDuff.Mode.SRC_IN
        );
        btnFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignored until a camera fragment exists, since the torch is switched through it.
                if (cameraFragment != null) {
                    toggleTorch();
                }
            }
        });

        // Without a flash the button is removed; lockButtons, toggleTorch and resetTorch all check
        // hasTorch, so it stays off.
        if (!hasTorch()) {
            btnFlash.setVisibility(View.GONE);
            btnFlash.setEnabled(false);
        }

        // set help button
        btnHelp = findViewById(R.id.btn_help);
        btnHelp.getCompoundDrawables()[1].setColorFilter(
            ContextCompat.getColor(this, R.color.colorButtonAccent),
            PorterDuff.Mode.SRC_IN
        );
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cameraFragment != null) {
                    // The camera is paused while the help dialog covers it and resumed from the
                    // dismiss callback, which also clears helpDialog.
                    cameraFragment.pauseCamera();

                    Bundle param = new Bundle();
                    param.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Event");
                    param.putString(FirebaseAnalytics.Param.ITEM_NAME, "Help");
                    // Logged as a SELECT_CONTENT event with category Event and item Help, the same
                    // event openCamera logs for the first-run tutorial.
                    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, param);

                    helpDialog = new HelpDialog();
                    helpDialog.dismissCallback = new HelpDialog.DismissCallback() {
                        @Override
                        public void onDismissed() {
                            cameraFragment.resumeCamera();
                            helpDialog = null;
                        }
                    };
                    helpDialog.show(getSupportFragmentManager(), "help");
                }
            }
        });


        Button btnPreview = findViewById(R.id.btn_preview);
        btnPreview.getCompoundDrawables()[1].setColorFilter(
            ContextCompat.getColor(this, R.color.colorButtonAccent),
            PorterDuff.Mode.SRC_IN
        );
        btnPreview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlocks first, then drops the top back-stack entry, which from the camera or
                // notifications returns toward the preview at the base.
                lockButtons(false);
                getSupportFragmentManager().popBackStack();
            }
        });

        // handling intent data, opening fragments
        if (app.isStartedFromNotification()) {
            openNotifications();
            app.startedFromNotification(false);
        }
        else if (app.getRecoveredPageResourceId() != null) {
            // Recovered page ids are resource ids stored as decimal strings, the same form
            // cameraStarted writes into the history field currentPage. An id matching neither
            // title opens nothing and leaves the preview showing.
            if (app.getRecoveredPageResourceId().equals(String.valueOf(R.string.title_fragment_capture))) {
                openCameraSecure();
            }
            else if (app.getRecoveredPageResourceId().equals(String.valueOf(R.string.title_fragment_indexing))) {
                previewFragment.startIndexing();
            }
        } else if (app.isStartedFromWeb()) {
            // openMessageList true opens notifications and false opens the camera; a missing or
            // null key, or a value getBoolean cannot read, also falls back to the camera.
            if (app.getWebData().has("openMessageList") && !app.getWebData().isNull("openMessageList")) {
                try {
                    if (app.getWebData().getBoolean("openMessageList")) {
                        openNotifications();
                    } else {
                        openCameraSecure();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    openCameraSecure();
                }
            } else {
                openCameraSecure();
            }
        } else {
            openCameraSecure();
        }

        // set notifications listener
        notificationsUnreadCallback = new ClientConnector.NotificationsUnreadCallback() {
            @Override
            public void onCountChanged(final int unreadCount) {
                // The connector may report from another thread, so the view updates are posted to
                // the UI thread. Unlike the check above, the text is updated even at zero and the
                // badge then becomes INVISIBLE.
                CaptureActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        unreadText.setText(unreadCount + "");
                        if (unreadCount > 0) {
                            layoutUnread.setVisibility(View.VISIBLE);
                        } else {
                            layoutUnread.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        };
        // Registered only after the initial count is shown; onDestroy removes it.
        app.getClientConnector().setNotificationsUnreadCallback(notificationsUnreadCallback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Callbacks are attached only while resumed and removed again in onPause, so the fragment
        // reports to this activity only while it is in the foreground.
        if (cameraFragment != null) {
            cameraFragment.setCaptureCallbacks(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (cameraFragment != null) {
            cameraFragment.removeCaptureCallbacks();
        }

        // A status toast still showing is hidden when leaving the screen.
        disableCaptureToast();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    private void openNotifications() {
        // Three cases: with no notifications fragment yet, one is added with fades and a
        // back-stack entry; one that exists but is not visible causes the top entry to be popped;
        // a visible one is left as it is.
        NotificationsFragment notificationsFragment = (NotificationsFragment)getSupportFragmentManager().findFragmentByTag("notifications");
        if (notificationsFragment == null) {
            lockButtons(false);
            // An active crop is abandoned before the camera fragment is replaced.
            if (cameraFragment != null && cameraFragment.isCropping()) {
                cameraFragment.disableCropping();
            }
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.fadein, R.anim.fadeout, R.anim.fadein, R.anim.fadeout);
            fragmentTransaction.replace(R.id.content_frame, NotificationsFragment.newInstance(), "notifications");
            fragmentTransaction.addToBackStack("notifications");
            fragmentTransaction.commit();
        }
        if (notificationsFragment != null && !notificationsFragment.isVisible()) {
            getSupportFragmentManager().popBackStack();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is consumed by the first match: open drawer, active crop (cancelled, camera
        // resumed, buttons unlocked), a back-stack entry; only with an empty stack does the
        // default handling finish the activity.
        if(drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        }
        else {
            if (cameraFragment != null && cameraFragment.isCropping()) {
                cameraFragment.disableCropping();
                cameraFragment.resumeCamera();
                lockButtons(false);
            }
            else {
                if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getSupportFragmentManager().popBackStack();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, KeyEvent event) {

        IndexingFragment indexingFragment = (IndexingFragment)getSupportFragmentManager().findFragmentByTag("indexing");
        NotificationsFragment notificationsFragment = (NotificationsFragment) getSupportFragmentManager().findFragmentByTag("notifications");

        // Gamepad shoulder buttons L1, L2, R1 and R2 press the fab of whichever screen is visible,
        // checked in the order camera, preview, indexing, notifications. Other keys, and the case
        // with no visible screen, go to the default handler.
        if (keyCode == KeyEvent.KEYCODE_BUTTON_L1 ||
            keyCode == KeyEvent.KEYCODE_BUTTON_L2 ||
            keyCode == KeyEvent.KEYCODE_BUTTON_R1 ||
            keyCode == KeyEvent.KEYCODE_BUTTON_R2) {

            if (cameraFragment != null && cameraFragment.isVisible()) {
                // delayed click on the capture fab
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnFab.callOnClick();
                    }
                }, 500);
                return true;
            } else if (previewFragment != null && previewFragment.isVisible()) {
                previewFragment.getFab().callOnClick();
                return true;
            } else if (indexingFragment != null && indexingFragment.isVisible()) {
                indexingFragment.getFab().callOnClick();
                return true;
            } else if (notificationsFragment != null && notificationsFragment.isVisible()) {
                notificationsFragment.getFab().callOnClick();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Runs only for the import request with RESULT_OK and an existing camera fragment; a
        // cancelled picker does nothing.
        if (requestCode == PICK_IMAGE_INTENT_ID) {
            if (resultCode == RESULT_OK && cameraFragment != null) {
                Uri uri = data.getData();
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                // The chosen content is copied into memory 1024 bytes at a time until read returns
                // -1; any failure while opening or reading is logged and returns without
                // importing. Try-with-resources closes the stream.
                try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
                    int bufferSize = 1024;
                    byte[] buffer = new byte[bufferSize];
                    int len;
                    while ((len = inputStream.read(buffer)) != -1) {
                        byteArrayOutputStream.write(buffer, 0, len);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // The full image bytes and the app's private files directory are handed to the
                // camera fragment.
                cameraFragment.importImage(byteArrayOutputStream.toByteArray(), getFilesDir());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // remove notifications listener
        if (notificationsUnreadCallback != null) {
            app.getClientConnector().removeNotificationsUnreadCallback();
        }
    }

    public void setToolbarTitle(String titleString) {
        toolbarTitle.setText(titleString);
    }

    public void showFooter(boolean show) {
        // The footer toolbar becomes the support action bar on every call, so the show and hide
        // below act on the footer, not on the toolbarHeader set in onCreate.
        setSupportActionBar(toolbarFooter);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        if (show) {
            // Acts only on a change of state. Showing reads the theme's actionBarSize in pixels
            // and gives content_frame that bottom margin so the footer does not cover it; e.g. a
            // 56 dp bar at density 3 gives a 168 px margin.
            if (!getSupportActionBar().isShowing()) {
                TypedArray styledAttributes = getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
                int actionBarSize = (int) styledAttributes.getDimension(0, 0);
                styledAttributes.recycle();

                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentFrame.getLayoutParams();
                layoutParams.bottomMargin = actionBarSize;
                getSupportActionBar().show();
            }
        } else {
            if (getSupportActionBar().isShowing()) {
                // Hiding sets the margin back to zero so the content reaches the bottom edge
                // again.
                getSupportActionBar().hide();
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentFrame.getLayoutParams();
                layoutParams.bottomMargin = 0;
            }
        }

    }

    private void changeButtonState(Button button, boolean isEnabled) {
        button.setEnabled(isEnabled);
    }

    /**
     * Has no effect when import is not allowed, so the hidden import button is never re-enabled
     * from here.
     */
    public void toggleImportState(boolean isEnabled) {
        if (getApp().isImageImportAllowed()) {
            btnImport.setEnabled(isEnabled);
        }
    }

    //////////////////////////////////////////
    // CaptureCallbacks
    //////////////////////////////////////////

    public void openCameraSecure() {
        // From API level M onward the camera permission is granted at run time, so it is checked
        // and requested here; on older levels it comes with installation and the camera opens
        // directly. A request finishes in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, MY_PERMISSIONS_REQUEST_CAMERA);
            } else {
                openCamera();
            }
        } else {
            openCamera();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        if (requestCode == MY_PERMISSIONS_REQUEST_CAMERA) {
            try {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                } else {
                    Toast.makeText(CaptureActivity.this, R.string.error_cannot_open_camera_permissions, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(CaptureActivity.this, R.string.error_cannot_open_camera, Toast.LENGTH_LONG).show();
            }
        }
    }

    public void openCamera() {
        if (hasCamera()) {

            final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The field is set at once but the transaction commits 10 ms later, so for that short
            // time cameraFragment is non-null while not yet in content_frame.
            cameraFragment = BoundaryDetectFragment.newInstance(app.getClientConnector(), this);

            // delay fragment loading
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    fragmentTransaction.replace(R.id.content_frame, cameraFragment, "camera");
                    // The camera gets a back-stack entry, so imageTaken and the preview button
                    // return to the screen below by popping it.
                    fragmentTransaction.addToBackStack("camera");
                    fragmentTransaction.commit();
                }
            }, 10);

            // if app is started for the first time show tutorial
            if (app.isFirstTimeUse()) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (cameraFragment != null) {
                            cameraFragment.pauseCamera();

                            Bundle param = new Bundle();
                            param.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Event");
                            param.putString(FirebaseAnalytics.Param.ITEM_NAME, "Help");
                            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, param);

                            helpDialog = new HelpDialog();
                            helpDialog.dismissCallback = new HelpDialog.DismissCallback() {
                                @Override
                                public void onDismissed() {
                                    cameraFragment.resumeCamera();
                                    helpDialog = null;
                                }
                            };
                            helpDialog.show(getSupportFragmentManager(), "help");
                        }
                    }
                }, 1000);
            }

        } else {
            // Without a camera the snackbar stays until dismissed and no fragment is created, so
            // cameraFragment remains null.
            Snackbar.make(coordinatorLayout, R.string.error_no_camera, Snackbar.LENGTH_INDEFINITE).show();
        }
    }

    @Override
    public void cameraOpenFailed(String error) {

    }

    @Override
    public void cameraStarted() {
        // Marks the camera screen as current in three places: analytics, the capture history field
        // currentPage that onCreate reads back for recovery, and the toolbar title.
        String screenTitle = getString(R.string.title_fragment_capture);

        mFirebaseAnalytics.setCurrentScreen(this, screenTitle, "CaptureFragment");

        app.getClientConnector().setHistoryDataField(
            app.getClientConnector().getCaptureUniqueId(), "currentPage", String.valueOf(R.string.title_fragment_capture));

        setToolbarTitle(getResources().getString(R.string.title_fragment_capture));
        showFooter(true);
        lockButtons(false);

        if (app.isManualCaptureAllowed()) {
            // set fab options
            btnFab.setColorFilter(
                ContextCompat.getColor(this, R.color.colorFabInverse),
                PorterDuff.Mode.MULTIPLY
            );

            // The camera icon is set only when no crop is active, so a start during cropping keeps
            // the crop icon.
            if (cameraFragment != null && !cameraFragment.isCropping()) {
                btnFab.setImageResource(R.mipmap.ic_camera);
            }

            // fab show animation
            btnFab.setVisibility(View.VISIBLE);
            Animation myFabAnim = AnimationUtils.loadAnimation(this, R.anim.fabin);
            // The fab fades in after a 300 ms offset and is enabled again, undoing the disable
            // done on a manual press or an auto snap.
            myFabAnim.setStartOffset(300);
            btnFab.startAnimation(myFabAnim);
            btnFab.setEnabled(true);
        }

    }

    @Override
    public void cameraPaused() {

    }

    @Override
    public void cameraStopped() {

        // Stopping hides the fab, closes an open help dialog, shows the flash label as off and
        // unlocks the drawer; the enabled state of the bottom buttons is left unchanged.
        if (app.isManualCaptureAllowed()) {
            btnFab.setVisibility(View.INVISIBLE);
        }
        if (helpDialog != null) {
            helpDialog.dismiss();
        }
        btnFlash.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_flash_off, 0, 0);
        btnFlash.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, R.color.colorButtonAccent), PorterDuff.Mode.SRC_IN);
        btnFlash.setText(getResources().getString(R.string.capture_flash_off));
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    @Override
    public void captureStatus(String status) {
        setCaptureToast(status);
    }

    @Override
    public void cropStarted() {

        disableCaptureToast();
        // Locking turns the torch off and keeps the drawer closed while the crop is adjusted; the
        // fab becomes the crop button, and a tap on it now calls crop because isCropping is true.
        lockButtons(true);

        if (app.isManualCaptureAllowed()) {

            btnFab.setColorFilter(
                ContextCompat.getColor(this, R.color.colorFabInverse),
                PorterDuff.Mode.MULTIPLY
            );
            btnFab.setImageResource(R.mipmap.ic_crop);

            // fab animation
            Animation myFabAnim = AnimationUtils.loadAnimation(this, R.anim.fabin);
            myFabAnim.setStartOffset(300);
            btnFab.startAnimation(myFabAnim);
            btnFab.setEnabled(true);
        }

    }

    @Override
    public void cropStopped() {

        if (app.isManualCaptureAllowed()) {

            // Only the exit animation runs here; visibility and enabled state are left to the
            // other callbacks.
            Animation myFabAnim = AnimationUtils.loadAnimation(this, R.anim.fabout);
            btnFab.startAnimation(myFabAnim);
        }

    }

    @Override
    public void captureFailed() {
        // Each failure posts a new hide task for 2500 ms later; the field keeps only the latest,
        // and earlier tasks still run. The toast is hidden only if it is still visible at that
        // time.
        toastRunnable = new Runnable() {
            @Override
            public void run() {
                if (captureToastView.getVisibility() == View.VISIBLE) {
                    captureToastView.setVisibility(View.INVISIBLE);
                }
            }
        };

        toastHandler.postDelayed(toastRunnable, 2500);
    }

    @Override
    public void autoSnap() {

        if (app.isManualCaptureAllowed()) {
            // An automatic capture puts the fab in the same disabled, tinted, fading state as a
            // manual press, so it cannot be tapped during the shot.
            btnFab.setEnabled(false);
            btnFab.setColorFilter(
                ContextCompat.getColor(this, R.color.colorFabDisabled),
                PorterDuff.Mode.MULTIPLY
            );

            // disappearing fab options
            Animation myFabAnim = AnimationUtils.loadAnimation(this, R.anim.fabout);
            btnFab.startAnimation(myFabAnim);
        }

    }

    @Override
    public void imageTaken() {

        disableCaptureToast();
        // Pops the camera entry so the preview below is shown again.
        getSupportFragmentManager().popBackStack();
    }

    //////////////////////////////////////////
    // Torch
    //////////////////////////////////////////

    // toggle flash light on/off
    private void toggleTorch() {

        // The fragment's toggleTorch result is taken as the new torch state: true shows the on
        // icon and label, false the off ones. Without a camera fragment or a flash nothing
        // happens.
        if (cameraFragment != null && hasTorch()) {

            if (cameraFragment.toggleTorch()) {
                btnFlash.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_flash_on, 0, 0);
                btnFlash.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, R.color.colorButtonAccent), PorterDuff.Mode.SRC_IN);
                btnFlash.setText(getResources().getString(R.string.capture_flash_on));
            } else {
                btnFlash.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_flash_off, 0, 0);
                btnFlash.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, R.color.colorButtonAccent), PorterDuff.Mode.SRC_IN);
                btnFlash.setText(getResources().getString(R.string.capture_flash_off));
            }
        }
    }

    // check if camera is available
    private boolean hasCamera() {
        // FEATURE_CAMERA refers to a camera facing away from the screen; a device with only a
        // front camera reports false and gets the no-camera snackbar.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    // check if torch is available
    private boolean hasTorch() {
        // Read from the system feature list rather than from the camera fragment, so the answer is
        // known before any camera opens.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    // reset torch to off if it is on
    public void resetTorch() {

        // toggleTorch returns the new state, false once forced off, so the label is reset then.
        if (cameraFragment != null && hasTorch() && !cameraFragment.toggleTorch(true)) {
            btnFlash.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_flash_off, 0, 0);
            btnFlash.getCompoundDrawables()[1].setColorFilter(ContextCompat.getColor(this, R.color.colorButtonAccent), PorterDuff.Mode.SRC_IN);
            btnFlash.setText(getResources().getString(R.string.capture_flash_off));
        }
    }

    //////////////////////////////////////////
    // Network
    //////////////////////////////////////////
    public boolean isUploadAllowed() {
        // Example: wifi-only mode on a mobile connection returns false; with wifi-only off the
        // network is not checked and the result is true.
        if (getApp().isUploadWifiOnly()) {
            ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
            // In wifi-only mode upload is refused only on a mobile connection, so no active
            // network or any other type returns true.
            if (activeInfo != null && activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return false;
            }
        }

        return true;
    }

    //////////////////////////////////////////
    // Capture status toast
    //////////////////////////////////////////

    public void setCaptureToast(String s) {

        // The text is always replaced; visibility changes only from INVISIBLE, the state that
        // disableCaptureToast and the captureFailed task leave it in.
        captureToastView.setText(s);

        if (captureToastView.getVisibility() == View.INVISIBLE) {
            captureToastView.setVisibility(View.VISIBLE);
        }
    }

    public void disableCaptureToast() {
        captureToastView.setVisibility(View.INVISIBLE);
    }

    // reload from ClientConnector
    private void reloadConfiguration(final Dialog dialogDoctypes, final RecyclerView recyclerView) {
        // Runs the connector's reload, then in its callback reads the doc types from the connector
        // whatever the outcome. More than one type opens the picker with the same item handling as
        // the offline path in onCreate; zero or one gives the doctype_reloaded toast.
        app.getClientConnector().reloadConfiguration(CaptureActivity.this, new ClientConnector.LoadCallback() {
            @Override
            public void loadCompleted(boolean success, Throwable err) {
                try {
                    if (app.getClientConnector().getDocumentTypes().length() > 1) {
                        JSONArray doctypes = app.getClientConnector().getDocumentTypes();
                        DoctypesRecyclerAdapter adapter = new DoctypesRecyclerAdapter(doctypes, CaptureActivity.this);
                        recyclerView.setAdapter(adapter);

                        // add OnClick to RecyclerView items
                        RecyclerItemClickListener.OnItemClickListener onItemClickListener = new RecyclerItemClickListener.OnItemClickListener() {
                            @Override public void onItemClick(View view, int position) {
                                try {
                                    // set doctype and if a History is already started, refresh it
                                    app.getClientConnector().selectDocumentType(position);
                                    // When getHistoryInfo returns null for the current capture id,
                                    // no history refresh is done.
                                    JSONObject history = app.getClientConnector().getHistoryInfo(app.getClientConnector().getCaptureUniqueId());
                                    if (history != null) {
                                        app.getClientConnector().refreshCaptureSessionHistory();
                                    }

                                    app.saveChangedDocType(position);
                                    settingsAdapter.notifyDataSetChanged();

                                    // if indexing is visible, close it
                                    IndexingFragment indexingFragment = (IndexingFragment)getSupportFragmentManager().findFragmentByTag("indexing");
                                    PreviewFragment previewFragment = (PreviewFragment)getSupportFragmentManager().findFragmentByTag("preview");

                                    if (indexingFragment != null && indexingFragment.isVisible()) {
                                        getSupportFragmentManager().popBackStack();
                                    } else if (previewFragment != null && previewFragment.isVisible()) {
                                        previewFragment.resetPreviewSession();
                                    }

                                } catch (JSONException e) { e.printStackTrace(); }
                                // Dismissal and drawer close run after the try block, so they
                                // happen even when a JSONException was logged.
                                dialogDoctypes.dismiss();
                                drawerLayout.closeDrawer(Gravity.START);
                            }
                        };

                        RecyclerItemClickListener itemClickListener = new RecyclerItemClickListener(CaptureActivity.this, recyclerView, onItemClickListener);
                        recyclerView.addOnItemTouchListener(itemClickListener);

                        dialogDoctypes.show();
                    } else {
                        Toast.makeText(CaptureActivity.this, getString(R.string.doctype_reloaded), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The warning is shown independently of the list handling above, so an error can
                // bring up both the toast or picker and this dialog, which has a single close
                // button.
                if (err != null) {
                    final Dialog dialogWarning = new Dialog(CaptureActivity.this);
                    dialogWarning.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialogWarning.setContentView(R.layout.dialog_warning);

                    // set Warning text
                    TextView dialogTitle = dialogWarning.findViewById(R.id.txt_dialog_warning_title);
                    dialogTitle.setText(getResources().getString(R.string.dialog_warning_title));
                    TextView dialogContent = dialogWarning.findViewById(R.id.txt_dialog_warning_content);
                    dialogContent.setText(getResources().getString(R.string.dialog_warning_reload_doctypes));

                    // Close dialog
                    TextView dialogButton = dialogWarning.findViewById(R.id.btn_dialog_warning);
                    dialogButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialogWarning.dismiss();
                        }
                    });

                    dialogWarning.show();
                }
            }
        });
    }
}
