/*
 * Checks rules of the connector's saved history and of the UploadStatus enum, using a connector
 * logged in by the shared test base.
 */
package com.galrifen.mobilecapture2sdk;

import com.galrifen.mobilecapture2.AppTest;
import com.galrifen.mobilecapture2sdk.ClientConnector.UploadStatus;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class HistoryRulesTest extends AppTest {

    @Test
    public void historyIsNewestFirstPerUserAndSurvivesANewConnector() throws Exception {
        ClientConnector cc = login("multi@example.com", "secret2", 1);
        cc.addCaptureImage(page(200, 300));
        // The first capture is parked open while a second is started and finished. Restoring and
        // finishing the parked one makes it the newest, so it is entry 0 even though it was begun
        // first.
        String parked = cc.getCaptureUniqueId();
        cc.createCaptureSession();
        cc.addCaptureImage(page(200, 300));
        String first = cc.getCaptureUniqueId();
        cc.finishCaptureSession(UploadStatus.WAITING);
        cc.restoreHistory(parked);
        cc.finishCaptureSession(UploadStatus.WAITING);
        assertEquals(parked, cc.historyEntries().getJSONObject(0).getString("uniqueId"));
        assertEquals(first, cc.historyEntries().getJSONObject(1).getString("uniqueId"));

        // A new connector pointed at the same user's cache reads the same history and finds no
        // lost session. Another user's cache has no entries.
        ClientConnector fresh = new ClientConnector(app);
        fresh.setCachePaths(app, "multi@example.com");
        assertEquals(cc.historyEntries().toString(), fresh.historyEntries().toString());
        assertNull(fresh.checkLostSession());
        fresh.setCachePaths(app, "one@example.com");
        assertEquals(0, fresh.historyEntries().length());
    }

    @Test
    public void everyStatusHasItsOwnTextAndAnythingElseIsUnknown() throws Exception {
        Set<String> texts = new HashSet<>();
        for (UploadStatus s : UploadStatus.values()) {
            // Every status round-trips by its name and has a text no other status shares. Null,
            // empty, lowercase or unknown names all give UNKNOWN.
            assertEquals(s, UploadStatus.safeValueOf(s.name()));
            texts.add(app.getString(s.getResourceId()));
        }
        assertEquals(UploadStatus.values().length, texts.size());
        for (String other : new String[] {null, "", "uploaded", "DONE"}) assertEquals(UploadStatus.UNKNOWN, UploadStatus.safeValueOf(other));
        // Asking for the field definitions of an id not in history gives an empty array.
        assertEquals(0, connector().getHistoryFieldDefinitions("none").length());
    }
}
