package com.galrifen.mobilecapture2;

import android.app.Dialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends AppTest {

    private LoginActivity login(String email, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    @Test
    public void userWithOneDocumentTypeGoesToCapture() throws Exception {
        login("one@example.com", "secret1");
        waitFor(() -> connector().hasActiveSession() && org.robolectric.Shadows.shadowOf(app).peekNextStartedActivity() != null);

        startNext(CaptureActivity.class);
        assertEquals("Invoice", connector().getDocumentType().getString("Name"));
    }

    @Test
    public void wrongPasswordShowsTheDeniedDialog() throws Exception {
        login("one@example.com", "wrong");
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());

        Dialog dialog = latestDialog();
        assertEquals(app.getString(R.string.dialog_warning_logindenied), dialogText(dialog, R.id.txt_dialog_warning_content));
        assertTrue(!connector().hasActiveSession());
    }
}
