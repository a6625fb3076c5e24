/*
 * Drives the settings drawer's three rows by position: Wi-Fi mode, document type and logout. Each
 * test checks the app state and row texts that a tap leaves. drawer runs the main looper first, so
 * the rows are bound before they are read or tapped.
 */
package com.galrifen.mobilecapture2;

import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import org.junit.Test;

import java.util.Arrays;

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
        RecyclerView settings = drawer(capture("one@example.com", "secret1", 0));
        // Row 0 reflects the Wi-Fi mode, and row 1 is the document type label followed by the
        // current type's display name.
        assertEquals(Arrays.asList(app.getString(R.string.settings_wifi_always), app.getString(R.string.settings_doctype) + " Invoice",
                app.getString(R.string.settings_logout)), rows(settings, R.id.text));

        // Each tap on row 0 flips both the stored setting and the row text, so two taps return to
        // the start.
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
        RecyclerView settings = drawer(capture("multi@example.com", "secret2", 0));
        tap(settings, 1);
        waitForDialog();
        // Entry 2 is the Claim type, which the drawer shows by the display name Expense claim.
        // Picking it also closes the dialog.
        pickDocumentType(2);
        idle();

        assertEquals("Claim", connector().getDocumentType().getString("Name"));
        assertEquals(app.getString(R.string.settings_doctype) + " Expense claim", rows(settings, R.id.text).get(1));
        assertFalse(latestDialog().isShowing());
    }

    @Test
    public void documentTypeChangeOfflineUsesTheCachedConfiguration() throws Exception {
        // multi's configuration is cached by its login; one's single type is then in memory.
        login("multi@example.com", "secret2", 0);
        // Activities started by the first login are dropped, so waitForNextActivity sees the one
        // started by this sign-in.
        shadowOf(app).clearNextStartedActivities();
        signIn("one@example.com", "secret1", false);
        waitForNextActivity();
        assertEquals(1, connector().getDocumentTypes().length());
        // With the server stopped and no network, the type change can only use the cached
        // configuration.
        server.stop();
        server = null;
        network(null);

        launch();
        RecyclerView settings = drawer(capture());
        tap(settings, 1);
        // Entry 1 is Receipt from multi's cached list, although one has a single type. No session
        // is opened while offline.
        pickDocumentType(1);
        assertEquals("Receipt", connector().getDocumentType().getString("Name"));
        assertFalse(connector().hasActiveSession());
    }

    @Test
    public void logoutGoesBackToLoginAndForgetsTheSavedLogin() throws Exception {
        // Signing in with remember checked saves the login data that logout must remove.
        signIn("one@example.com", "secret1", true);
        waitForNextActivity();
        CaptureActivity activity = capture();
        assertTrue(app.hasLoginData());

        tap(drawer(activity), 2);

        assertTrue(activity.isFinishing());
        assertFalse(app.hasLoginData());
        LoginActivity login = startNext(LoginActivity.class);
        // The login screen opened after logout starts with the remember box unchecked.
        assertFalse(((CheckBox) login.findViewById(R.id.switch_remember)).isChecked());
    }
}
