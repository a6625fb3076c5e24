/*
 * Tests the login flow against the test server. signIn drives LoginActivity, and the outcome is
 * read from the connector's session, the selected document type and the warning dialogs. The cases
 * cover one or several document types, a remembered login, a wrong password, deactivated accounts,
 * empty fields and no network.
 */
package com.galrifen.mobilecapture2;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import com.galrifen.mobilecapture2sdk.LoginThrowable;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    @Test
    public void userWithOneDocumentTypeGoesToCapture() throws Exception {
        signIn("one@example.com", "secret1", false);
        // With one document type there is no picker, so the test waits for both the session and
        // the next started activity.
        waitFor(() -> connector().hasActiveSession() && shadowOf(app).peekNextStartedActivity() != null);

        capture();
        assertEquals("Invoice", connector().getDocumentType().getString("Name"));
    }

    @Test
    public void userWithSeveralDocumentTypesChoosesOne() throws Exception {
        signIn("multi@example.com", "secret2", false);
        waitForDialog();
        // Index 2 in the picker is the Claim type.
        pickDocumentType(2);

        capture();
        assertEquals("Claim", connector().getDocumentType().getString("Name"));
        assertFalse(latestDialog().isShowing());
        // Index 3 is outside the type list and throws JSONException; the Claim type must stay
        // selected.
        try {
            connector().selectDocumentType(3);
            fail();
        } catch (JSONException e) {
            assertEquals("Claim", connector().getDocumentType().getString("Name"));
        }
    }

    @Test
    public void rememberedLoginSignsInByItselfWithTheSavedType() throws Exception {
        // true keeps the login; tapping type 1 in the picker must finish this activity.
        LoginActivity first = signIn("multi@example.com", "secret2", true);
        waitForDialog();
        tap(list(latestDialog(), R.id.recycler_doctypes), 1);
        assertTrue(first.isFinishing());
        // As a fresh process would be: no session, first type selected.
        connector().clearSession();
        connector().selectDocumentType(0);

        // The launch must sign in on its own and restore the saved type (Receipt), replacing the
        // index 0 set just before.
        launch();

        capture();
        assertTrue(connector().hasActiveSession());
        assertEquals("Receipt", connector().getDocumentType().getString("Name"));
    }

    @Test
    public void wrongPasswordShowsTheDeniedDialog() throws Exception {
        signIn("one@example.com", "wrong", false);
        waitForDialog();

        Dialog dialog = latestDialog();
        assertEquals(app.getString(R.string.dialog_warning_logindenied), dialogText(dialog, R.id.txt_dialog_warning_content));
        assertTrue(!connector().hasActiveSession());
    }

    @Test
    public void refusalsCarryTheServersDeactivatedFlag() throws Exception {
        Throwable[] refusal = new Throwable[2];
        // Logs in through the application without any activity, keeping each callback's throwable.
        app.login(app, "one@example.com", "wrong", (ok, e) -> refusal[0] = e);
        waitFor(() -> refusal[0] != null);
        app.login(app, "gone@example.com", "secret3", (ok, e) -> refusal[1] = e);
        waitFor(() -> refusal[1] != null);

        // A wrong password is not flagged as deactivated, while the gone account is.
        assertFalse(((LoginThrowable) refusal[0]).isDeactivated());
        assertTrue(((LoginThrowable) refusal[1]).isDeactivated());
    }

    @Test
    public void emptyEmailOrPasswordWarnsWithoutARequest() throws Exception {
        LoginActivity activity = signIn("", "secret1", false);
        // The spinner goes up right before a request and down only in its callback.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_loading).getVisibility());
        // The warning text is the message followed by a newline.
        assertEquals(app.getString(R.string.dialog_warning_emailreq) + "\n", dialogText(latestDialog(), R.id.txt_dialog_warning_content));
        latestDialog().findViewById(R.id.btn_dialog_warning).performClick();

        ((EditText) activity.findViewById(R.id.email)).setText("one@example.com");
        ((EditText) activity.findViewById(R.id.password)).setText("");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_loading).getVisibility());
        assertEquals(app.getString(R.string.dialog_warning_passreq) + "\n", dialogText(latestDialog(), R.id.txt_dialog_warning_content));
        // Exactly two dialogs, one per warning, so no other dialog appeared.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertFalse(connector().hasActiveSession());
    }

    @Test
    public void offlineShowsTheOfflineWarning() throws Exception {
        // The connector is obtained before the network is removed.
        connector();
        network(null);
        signIn("one@example.com", "secret1", false);

        assertEquals(app.getString(R.string.dialog_warning_offline), dialogText(latestDialog(), R.id.txt_dialog_warning_content));
        assertFalse(connector().hasActiveSession());
    }
}
