/*
 * Starts PreLoginActivity as a web launch: launch puts web=true and the JSON webData into the
 * intent and runs the activity through setup. With a known configurationUniqueId, the app signs
 * in, selects the named document type, takes the capture uuid and fills the given field values.
 * Without a configuration, or with an unknown one, it shows an error toast and finishes without a
 * session or a next activity.
 */
package com.galrifen.mobilecapture2;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebLaunchTest extends AppTest {

    private PreLoginActivity launch(JSONObject webData) {
        Intent intent = new Intent(app, PreLoginActivity.class).putExtra("web", true).putExtra("webData", webData.toString());
        return Robolectric.buildActivity(PreLoginActivity.class, intent).setup().get();
    }

    private static JSONObject field(String name, String value, boolean hidden) throws Exception {
        // Builds one entry of the fields array with the keys Name, Value and Hidden.
        return new JSONObject().put("Name", name).put("Value", value).put("Hidden", hidden);
    }

    @Test
    public void webLaunchSignsInByConfigurationAndFillsTheFields() throws Exception {
        // VatNumber is hidden: it still gets its value, but it is absent from the four field
        // definitions, which keep the type's own order.
        JSONObject data = new JSONObject().put("uuid", "web-capture-1").put("documentName", "Claim").put("fields", new JSONArray()
                .put(field("SupplierCity", "York", false)).put(field("VatNumber", "GB999", true)));
        launch(new JSONObject().put("configurationUniqueId", "cfg-multi").put("sessionId", "web-session")
                .put("userIdentifier", "web-user").put("data", data));
        waitForNextActivity();

        capture();
        assertTrue(connector().hasActiveSession());
        assertEquals("Claim", connector().getDocumentType().getString("Name"));
        assertEquals("web-capture-1", connector().getCaptureUniqueId());
        assertEquals("York", connector().getFieldValue("SupplierCity"));
        assertEquals("GB999", connector().getFieldValue("VatNumber"));
        JSONArray defs = connector().getFieldDefinitions();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < defs.length(); i++) names.add(defs.getJSONObject(i).getString("Name"));
        assertEquals(Arrays.asList("Supplier", "SupplierCity", "SpentAt", "TicketCode"), names);
        assertEquals(4, connector().getFieldDefinitionCount());
    }

    @Test
    public void webDataWithoutAKnownConfigurationShowsAToast() throws Exception {
        // Data without a configurationUniqueId gives error_web_no_data. An unknown id, cfg-none,
        // gives error_web_fail.
        PreLoginActivity activity = launch(new JSONObject().put("data", new JSONObject().put("documentName", "Claim")));
        waitFor(() -> app.getString(R.string.error_web_no_data).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.isFinishing());

        activity = launch(new JSONObject().put("configurationUniqueId", "cfg-none"));
        waitFor(() -> app.getString(R.string.error_web_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(activity.isFinishing());
        assertTrue(!connector().hasActiveSession());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }
}
