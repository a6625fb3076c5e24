/*
 * Shows the sign-in screen, checks the entered credentials and logs in through
 * MobileCaptureApplication. The form is prefilled from saved credentials when the application has
 * them. The Go key and the login button both start attemptLogin, and the authInProgress flag keeps
 * attempts from overlapping. After a successful login the connector's document types decide the
 * next step: with more than one, a dialog lets the user pick; otherwise index 0 is used. Either
 * way the credentials may be saved, the lost-session and lost-upload checks run, and
 * CaptureActivity is started.
 */
package com.galrifen.mobilecapture2;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatCheckBox;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.galrifen.mobilecapture2.adapters.DoctypesRecyclerAdapter;
import com.galrifen.mobilecapture2.util.RecyclerItemClickListener;
import com.galrifen.mobilecapture2sdk.ClientConnector;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;

public class LoginActivity extends AppCompatActivity {

    private MobileCaptureApplication app;
    private EditText editEmail;
    private EditText editPassword;
    private AppCompatCheckBox switchRemember;
    private FrameLayout loadingSpinner;
    private Button btnLogin;
    /**
     * Re-entry guard: both the editor action and the button listener set it before calling
     * attemptLogin. It is cleared when validation fails, when there is no connection, or when the
     * login callback arrives, so repeated taps cannot start parallel logins.
     */
    private boolean authInProgress;

    private FirebaseAnalytics mFirebaseAnalytics;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The application object holds the saved login preferences and the service-backed
        // ClientConnector that performs the actual login.
        app = (MobileCaptureApplication) getApplication();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        TextView versionNumber = findViewById(R.id.versionNr);
        try {
            // Shows the installed package's versionName. If the package lookup fails, the stack
            // trace is printed and the text view keeps its layout default.
            versionNumber.setText(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        editEmail = findViewById(R.id.email);
        editPassword = findViewById(R.id.password);
        editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // IME_NULL covers the Enter key from a hardware keyboard. Returning true consumes
                // the event even when an attempt is already running, so the key is not handled
                // further.
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_NULL) {
                    if(!authInProgress) {
                        authInProgress = true;
                        attemptLogin();
                    }
                    return true;
                }
                return false;
            }
        });
        
        switchRemember = findViewById(R.id.switch_remember);

        // Prefills only when saveLoginData has written its dataKnown flag. Ticking the box keeps
        // remembering on unless the user clears it.
        if(app.hasLoginData()) {
            editEmail.setText(app.getSavedEmail());
            editPassword.setText(app.getSavedPassword());
            switchRemember.setChecked(true);
        }

        btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!authInProgress) {
                    authInProgress = true;
                    attemptLogin();
                }
            }
        });

        loadingSpinner = findViewById(R.id.login_loading);

        TextView forgotPass = findViewById(R.id.btn_forgot);
        forgotPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the forgot-password address from string resources in whichever app handles
                // ACTION_VIEW for that URI.
                Uri adres = Uri.parse(getResources().getString(R.string.forgotPasswordURL));
                Intent intent = new Intent(Intent.ACTION_VIEW, adres);
                startActivity(intent);
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Tags the current screen for Firebase Analytics each time the activity comes back to the
        // foreground.
        mFirebaseAnalytics.setCurrentScreen(this, getString(R.string.title_activity_login), "LoginActivity");
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Attempts to sign in the account specified by the login form.
     * If there are form errors (invalid email, missing fields, etc.), the
     * errors are presented and no actual login attempt is made.
     */
    private void attemptLogin() {

        // Store values at the time of the login attempt.
        String email = editEmail.getText().toString();
        String password = editPassword.getText().toString();

        // cancel records whether any check failed, and warningText collects one line per problem.
        // The email message is assigned and the password message appended, so an empty email and
        // an empty password show both required-field messages, each ending in a newline.
        boolean cancel = false;
        String warningText = "";

        // Check for a valid email address.
        if (TextUtils.isEmpty(email)) {
            cancel = true;
            warningText = getResources().getString(R.string.dialog_warning_emailreq) + "\n";
        } else if (!isEmailValid(email)) {
            cancel = true;
            warningText = getResources().getString(R.string.dialog_warning_emailinvalid) + "\n";
        }

        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            cancel = true;
            warningText += getResources().getString(R.string.dialog_warning_passreq) + "\n";
        } else if (!isPasswordValid(password)) {
            cancel = true;
            warningText += getResources().getString(R.string.dialog_warning_passinvalid) + "\n";
        }

        if (cancel) {
            // There was an error; don't attempt login.

            // Show popup.
            final Dialog dialogWarning = new Dialog(this);
            // Uses the shared dialog_warning layout without a title bar and fills its title,
            // content and button from resources. The login-denied and offline warnings below
            // follow the same pattern.
            dialogWarning.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialogWarning.setContentView(R.layout.dialog_warning);
            TextView warningTextTitle = dialogWarning.findViewById(R.id.txt_dialog_warning_title);
            warningTextTitle.setText(getResources().getString(R.string.dialog_warning_title));
            TextView warningTextContent = dialogWarning.findViewById(R.id.txt_dialog_warning_content);
            warningTextContent.setText(warningText);
            TextView warningButton = dialogWarning.findViewById(R.id.btn_dialog_warning);
            warningButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialogWarning.dismiss();
                }
            });
            dialogWarning.show();

            // The guard is cleared here because no asynchronous work was started, so the user can
            // correct the form and try again.
            authInProgress = false;
        } else {
            // First check if there is a connection
            if (ClientConnector.isConnected(this)) {
                // Show loading spinner.
                loadingSpinner.setVisibility(View.VISIBLE);

                // Attempt login to the galrifen application.
                app.login(this, email, password, new ClientConnector.LoadCallback() {
                    @Override
                    public void loadCompleted(boolean connectorInitializedSuccessfully, Throwable connectorException) {
                        // Hides the spinner and clears the guard before anything else, so every
                        // outcome leaves the form usable again.
                        loadingSpinner.setVisibility(View.INVISIBLE);
                        authInProgress = false;
                        if (connectorInitializedSuccessfully) { // Login successfully
                            try {
                                // With more than one document type the user picks one from a list;
                                // otherwise index 0 is selected without asking. For example, with
                                // three types the list has three rows, and tapping the second
                                // selects position 1.
                                if (app.getClientConnector().getDocumentTypes().length() > 1) // More than one document type selection
                                {
                                    final Dialog dialogDoctypes = new Dialog(LoginActivity.this);
                                    dialogDoctypes.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialogDoctypes.setContentView(R.layout.dialog_doctypes);
                                    RecyclerView rvDoctypes = dialogDoctypes.findViewById(R.id.recycler_doctypes);
                                    rvDoctypes.setHasFixedSize(true);
                                    LinearLayoutManager layoutManager = new LinearLayoutManager(LoginActivity.this);
                                    rvDoctypes.setLayoutManager(layoutManager);
                                    // The adapter renders the same document type collection, so a
                                    // row's position maps directly to the index passed to
                                    // selectDocumentType.
                                    RecyclerView.Adapter doctypesAdapter = new DoctypesRecyclerAdapter(app.getClientConnector().getDocumentTypes(), LoginActivity.this);
                                    rvDoctypes.setAdapter(doctypesAdapter);
                                    rvDoctypes.addOnItemTouchListener(
                                        new RecyclerItemClickListener(LoginActivity.this, rvDoctypes ,new RecyclerItemClickListener.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(View view, int position) {
                                                try {
                                                // The tapped position is both the connector's
                                                // selected index and the docposition value that
                                                // MobileCaptureApplication.setSavedDoctype later
                                                // reads back.
                                                app.getClientConnector().selectDocumentType(position);

                                                // Save login data if 'remember me' active
                                                if (switchRemember.isChecked()) {
                                                    // Stores the email, password and chosen position in
                                                    // the login preferences, which hasLoginData and the
                                                    // prefill in onCreate use on the next launch.
                                                    app.saveLoginData(email, password, position);
                                                    finish();
                                                }

                                                // Keeps the connector's lost-session result on the
                                                // application, where other screens read it through
                                                // getRecoveredPageResourceId.
                                                app.setRecoveredPageResourceId(app.getClientConnector().checkLostSession()); // Check if the session was interrupted

                                                Intent intent = new Intent(LoginActivity.this, CaptureActivity.class);
                                                startActivity(intent);

                                                // Check for lost uploads
                                                app.getClientConnector().checkLostUploads(LoginActivity.this, app.isUploadWifiOnly());

                                                // Fetch messages from server for later notification
                                                app.getClientConnector().fetchNotificationMessages();

                                                // Closes the picker only after all the follow-up
                                                // steps have run. A JSONException from any of them
                                                // skips the remaining steps and leaves the dialog
                                                // open.
                                                dialogDoctypes.cancel();
                                                } catch (JSONException e) {
                                                e.printStackTrace();
                                                }
                                            }
                                        })
                                    );

                                    dialogDoctypes.show();
                                } else { // Only one document type selection
                                    // The single-type path repeats the dialog's item handler with
                                    // position 0.
                                    app.getClientConnector().selectDocumentType(0);

                                    // Save login data if 'remember me' active
                                    if (switchRemember.isChecked()) {
                                        app.saveLoginData(email, password, 0);
                                        finish();
                                    }

                                    app.setRecoveredPageResourceId(app.getClientConnector().checkLostSession()); // Check if the session was interrupted

                                    Intent intent = new Intent(LoginActivity.this, CaptureActivity.class);
                                    startActivity(intent);

                                    // Check for lost uploads
                                    app.getClientConnector().checkLostUploads(LoginActivity.this, app.isUploadWifiOnly());

                                    // Fetch messages from server for later notification
                                    app.getClientConnector().fetchNotificationMessages();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any unsuccessful result shows the same login-denied message,
                            // whatever connectorException holds.
                            String warningText = getResources().getString(R.string.dialog_warning_logindenied);
                            final Dialog dialogWarning = new Dialog(LoginActivity.this);
                            dialogWarning.requestWindowFeature(Window.FEATURE_NO_TITLE);
                            dialogWarning.setContentView(R.layout.dialog_warning);
                            TextView warningTextTitle = dialogWarning.findViewById(R.id.txt_dialog_warning_title);
                            warningTextTitle.setText(getResources().getString(R.string.dialog_warning_title));
                            TextView warningTextContent = dialogWarning.findViewById(R.id.txt_dialog_warning_content);
                            warningTextContent.setText(warningText);
                            TextView warningButton = dialogWarning.findViewById(R.id.btn_dialog_warning);
                            warningButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialogWarning.dismiss();
                                }
                            });
                            dialogWarning.show();
                        }
                    }
                });

            } else {
                // No connection: nothing asynchronous runs, so the guard is cleared at once and
                // the offline warning is shown.
                authInProgress = false;
                final Dialog dialogWarning = new Dialog(LoginActivity.this);
                dialogWarning.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialogWarning.setContentView(R.layout.dialog_warning);
                TextView warningTextTitle = dialogWarning.findViewById(R.id.txt_dialog_warning_title);
                warningTextTitle.setText(getResources().getString(R.string.dialog_warning_title));
                TextView warningTextContent = dialogWarning.findViewById(R.id.txt_dialog_warning_content);
                warningTextContent.setText(getResources().getString(R.string.dialog_warning_offline));
                TextView warningButton = dialogWarning.findViewById(R.id.btn_dialog_warning);
                warningButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialogWarning.dismiss();
                    }
                });
                dialogWarning.show();
            }
        }
    }


    /**
     * Accepts any non-empty string; no format check is applied.
     */
    private boolean isEmailValid(String email) {
        return email.length() > 0;
    }


    /**
     * Like the email check, this accepts any password of length one or more.
     */
    private boolean isPasswordValid(String password) {
        return password.length() > 0;
    }

}
