package com.galrifen.mobilecapture2;

import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import static com.galrifen.mobilecapture2.LoginActivityTest.idle;
import static com.galrifen.mobilecapture2.LoginActivityTest.list;
import static com.galrifen.mobilecapture2.LoginActivityTest.rows;
import static com.galrifen.mobilecapture2.LoginActivityTest.signIn;
import static com.galrifen.mobilecapture2.LoginActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsDrawerTest extends AppTest {

    private RecyclerView drawer(CaptureActivity activity) {
        idle();
        return (RecyclerView) activity.findViewById(R.id.recycler_settings);
    }

    @Test
    public void wifiOnlyToggleFlipsTheRow() throws Exception {
        RecyclerView settings = drawer(signIn(this, "one@example.com", "secret1", false, -1));
        assertEquals(Arrays.asList(app.getString(R.string.settings_wifi_always), app.getString(R.string.settings_doctype) + " Invoice",
                app.getString(R.string.settings_logout)), rows(settings, R.id.text));

        tap(settings, 0);
        idle();
        assertTrue(app.isUploadWifiOnly());
        assertEquals(app.getString(R.string.settings_wifi_only), rows(settings, R.id.text).get(0));

        tap(settings, 0);
        idle();
        assertFalse(app.isUploadWifiOnly());
        assertEquals(app.getString(R.string.settings_wifi_always), rows(settings, R.id.text).get(0));
    }

    @Test
    public void documentTypeChangeOnlineReloadsTheConfiguration() throws Exception {
        RecyclerView settings = drawer(signIn(this, "multi@example.com", "secret2", false, 0));
        tap(settings, 1);
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());

        RecyclerView doctypes = list(latestDialog(), R.id.recycler_doctypes);
        assertEquals(Arrays.asList("Invoice", "Receipt", "Expense claim"), rows(doctypes, R.id.text));
        tap(doctypes, 2);
        idle();

        assertEquals("Claim", connector().getDocumentType().getString("Name"));
        assertEquals(app.getString(R.string.settings_doctype) + " Expense claim", rows(settings, R.id.text).get(1));
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void documentTypeChangeOfflineUsesTheCachedConfiguration() throws Exception {
        // multi's configuration is cached by its login; one's single type is then in memory.
        signIn(this, "multi@example.com", "secret2", true, 0);
        shadowOf(app).clearNextStartedActivities();
        LoginActivityTest.login("one@example.com", "secret1", false);
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(1, connector().getDocumentTypes().length());
        shadowOf(app).clearNextStartedActivities();
        server.stop();
        server = null;
        LoginActivityTest.offline(this);

        Robolectric.buildActivity(PreLoginActivity.class).setup();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        RecyclerView settings = drawer(startNext(CaptureActivity.class));
        tap(settings, 1);

        RecyclerView doctypes = list(latestDialog(), R.id.recycler_doctypes);
        assertEquals(Arrays.asList("Invoice", "Receipt", "Expense claim"), rows(doctypes, R.id.text));
        tap(doctypes, 1);
        assertEquals("Receipt", connector().getDocumentType().getString("Name"));
        assertFalse(connector().hasActiveSession());
    }

    @Test
    public void logoutGoesBackToLoginAndForgetsTheSavedLogin() throws Exception {
        CaptureActivity activity = signIn(this, "one@example.com", "secret1", true, -1);
        assertTrue(app.hasLoginData());

        tap(drawer(activity), 2);

        assertTrue(activity.isFinishing());
        assertFalse(app.hasLoginData());
        LoginActivity login = startNext(LoginActivity.class);
        assertFalse(((CheckBox) login.findViewById(R.id.switch_remember)).isChecked());
    }
}
