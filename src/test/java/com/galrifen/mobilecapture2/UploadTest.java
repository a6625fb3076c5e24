/*
 * Covers uploads started from the capture screen, through the connector and UploadService, against
 * the test server. Tests check a notification row's progress and final state, indexed field
 * values, failure and retry, cancel, offline queueing and lost-upload recovery. Several tests hold
 * the server's monitor to stall its answers while asserting the first state. Others register an
 * UploadListCallback to record the order of status and progress events. finished adds one page and
 * closes a capture with a given status, and uploadService drains the started-service queue up to
 * the next UploadService intent.
 */
package com.galrifen.mobilecapture2;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galrifen.mobilecapture2.adapters.IndexingRecyclerAdapter;
import com.galrifen.mobilecapture2.adapters.NotificationsRecyclerAdapter;
import com.galrifen.mobilecapture2.services.UploadService;
import com.galrifen.mobilecapture2sdk.ClientConnector;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UploadTest extends AppTest {

    /** A page of noise, so its JPEG is large enough for the upload to report progress several times. */
    private static Mat noisyPage(int w, int h) {
        Mat page = new Mat(h, w, CvType.CV_8UC3);
        // Core.randu fills every channel with uniform values from 0 up to, but not including, 256.
        Core.randu(page, 0, 256);
        return page;
    }

    /** Logs in as multi with that document type, adds noisy pages and opens the capture screen. */
    private CaptureActivity capture(int docType, int pages) throws Exception {
        // In these tests, type 0 has fields and goes through indexing, while type 1 has none and
        // uploads straight from the preview.
        login("multi@example.com", "secret2", docType);
        for (int i = 0; i < pages; i++) connector().addCaptureImage(noisyPage(600, 800));
        return capture();
    }

    @Test
    public void previewUploadMovesTheBarAndEndsUploaded() throws Exception {
        CaptureActivity a = capture(1, 2);
        String id = connector().getCaptureUniqueId();
        List<String> seen = new ArrayList<>();
        NotificationsRecyclerAdapter.ViewHolder row;
        // Holding the server's lock stalls its answers, so the row is on screen before any progress.
        synchronized (server) {
            // The row appears with its progress bar and action area visible before the server has
            // answered anything.
            preview(a).getFab().performClick();
            row = entry(a, 0);
            assertEquals(View.VISIBLE, row.progressBar.getVisibility());
            assertEquals(View.VISIBLE, row.actionLayout.getVisibility());
            // The listener is registered while the server is stalled, so no event can slip past
            // before it exists.
            connector().addUploadListCallback(new ClientConnector.UploadListCallback() {
                public void uploadStatusChanged(String uniqueId, boolean processed, Throwable error) {
                    // Status events record the history status, and progress events record the
                    // bar's value at that moment, so seen interleaves both.
                    seen.add(app.getClientConnector().getHistoryInfo(uniqueId).optString("status"));
                }

                public void uploadProgress(String uniqueId, int percent, long current, long total) {
                    seen.add(String.valueOf(row.progressBar.getProgress()));
                }

                public void uploadMetadataFinished(String uniqueId) {
                }
            });
        }
        waitFor(() -> seen.contains("UPLOADED"));

        // At least one value from 1 to 99 must appear, and the entry just before the final
        // UPLOADED must be 100. A record such as 12, 57, 100, UPLOADED passes.
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.matches("[1-9]\\d?")));
        assertEquals(seen.toString(), "100", seen.get(seen.size() - 2));
        assertEquals(View.GONE, entry(a, 0).progressBar.getVisibility());
        assertEquals(a.getString(R.string.upload_status_uploaded), entry(a, 0).description.getText().toString());
        JSONObject doc = document(id);
        assertEquals("Receipt", doc.getString("documentType"));
        assertEquals(2, doc.getInt("pages"));
    }

    @Test
    public void indexingUploadSendsTheTypedValues() throws Exception {
        CaptureActivity a = capture(0, 1);
        String id = connector().getCaptureUniqueId();
        preview(a).getFab().performClick();
        // Type 0 has fields, so the fab opens the indexing fragment instead of uploading.
        waitFor(() -> fragment(a, "indexing") != null);
        IndexingFragment indexing = fragment(a, "indexing");
        RecyclerView fields = indexing.getView().findViewById(R.id.recyclerfields);
        // The field row is bound later, so the test waits for position 0 before typing into it.
        waitFor(() -> fields.findViewHolderForAdapterPosition(0) != null);
        ((IndexingRecyclerAdapter.ViewHolder) fields.findViewHolderForAdapterPosition(0)).textInput.setText("INV-7");
        indexing.getFab().performClick();
        waitFor(() -> "UPLOADED".equals(status(id)));

        assertEquals("INV-7", document(id).getJSONObject("values").getString("Reference"));
        // Once uploaded, the row hides its action area.
        assertEquals(View.GONE, entry(a, 0).actionLayout.getVisibility());
    }

    @Test
    public void failedUploadShowsTheReasonAndRetryUploads() throws Exception {
        CaptureActivity a = capture(1, 1);
        String id = connector().getCaptureUniqueId();
        // With the server stopped, the upload fails. The row's dialog shows the connection error,
        // whose text contains refused.
        server.stop();
        preview(a).getFab().performClick();
        waitFor(() -> "FAILED".equals(status(id)));

        entry(a, 0).actionLayout.performClick();
        Dialog dialog = latestDialog();
        assertTrue(dialogText(dialog, R.id.txt_dialog_warning_content).contains("refused"));
        // The dialog's button puts the record back to RETRY.
        dialog.findViewById(R.id.btn_dialog_warning).performClick();
        waitFor(() -> "RETRY".equals(status(id)));

        // The stand-in forgets sessions when restarted: log in again as the app does.
        startServer();
        boolean[] loggedIn = {false};
        // app.login reports through a callback, and the one-element array lets the lambda set the
        // flag.
        app.login(a, (ok, e) -> loggedIn[0] = ok);
        waitFor(() -> loggedIn[0]);
        // Tapping the action area of a RETRY row starts the upload again, this time reaching the
        // server with 1 page.
        entry(a, 0).actionLayout.performClick();
        waitFor(() -> "UPLOADED".equals(status(id)));
        assertEquals(1, document(id).getInt("pages"));
    }

    @Test
    public void cancelWhileUploadingLeavesRetry() throws Exception {
        CaptureActivity a = capture(1, 1);
        String id = connector().getCaptureUniqueId();
        // While the server is stalled, the status is UPLOADING straight after the click, and
        // tapping the action area cancels the upload.
        synchronized (server) {
            preview(a).getFab().performClick();
            assertEquals("UPLOADING", status(id));
            entry(a, 0).actionLayout.performClick();
        }
        // RETRY is set before the lock is released and stays after it: no document is stored and
        // the bar is hidden.
        assertEquals("RETRY", status(id));
        waitFor(() -> document(id) == null && entry(a, 0).progressBar.getVisibility() == View.GONE);
        assertEquals("RETRY", status(id));
    }

    @Test
    public void offlineCaptureIsUploadedAfterTheNextLogin() throws Exception {
        CaptureActivity a = capture(1, 1);
        String id = connector().getCaptureUniqueId();
        // With no network, the fab queues the capture as WAITING.
        network(null);
        preview(a).getFab().performClick();
        assertEquals("WAITING", status(id));

        network(ConnectivityManager.TYPE_WIFI);
        // Logging in again on Wi-Fi requests an UploadService start that carries the waiting
        // record as JSON in uploadObject.
        login("multi@example.com", "secret2", 1);
        Intent intent = uploadService();
        assertEquals(id, new JSONObject(intent.getStringExtra("uploadObject")).getString("uniqueId"));
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        synchronized (server) {
            // The service is run by hand with start id 1. Holding the server keeps the upload in
            // progress long enough to see its single notification, which is gone once the status
            // is UPLOADED.
            Robolectric.buildService(UploadService.class, intent).create().startCommand(0, 1);
            waitFor(() -> shadowOf(nm).size() == 1);
        }
        waitFor(() -> "UPLOADED".equals(status(id)) && shadowOf(nm).size() == 0);
        assertEquals(1, document(id).getInt("pages"));
    }

    @Test
    public void uploadRules() throws Exception {
        login("multi@example.com", "secret2", 1);
        ClientConnector cc = connector();
        // A null record and one whose uniqueId has no history entry must each make upload throw
        // JSONException.
        for (JSONObject broken : new JSONObject[]{null, new JSONObject().put("uniqueId", "no-such-record")}) {
            try {
                cc.upload(broken);
                throw new AssertionError("upload(" + broken + ") must throw");
            } catch (JSONException expected) {
            }
        }

        List<String> seen = new ArrayList<>();
        cc.addUploadListCallback(new ClientConnector.UploadListCallback() {
            public void uploadStatusChanged(String uniqueId, boolean processed, Throwable error) {
                // Status events record the status followed by the processed flag. Progress is
                // recorded only once however often it fires, which makes the total exactly 4.
                seen.add(cc.getHistoryInfo(uniqueId).optString("status") + processed);
            }

            public void uploadProgress(String uniqueId, int percent, long current, long total) {
                if (!seen.contains("progress")) seen.add("progress");
            }

            public void uploadMetadataFinished(String uniqueId) {
                seen.add("metadata");
            }
        });
        String id = finished(cc, ClientConnector.UploadStatus.NEW);
        cc.upload(cc.getHistoryInfo(id));
        waitFor(() -> seen.size() == 4);
        // The order is UPLOADING not yet processed, then metadata finished, then file progress,
        // then UPLOADED processed.
        assertEquals("[UPLOADINGfalse, metadata, progress, UPLOADEDtrue]", seen.toString());
    }

    @Test
    public void lostUploadsHonourWifiOnly() throws Exception {
        login("multi@example.com", "secret2", 1);
        ClientConnector cc = connector();
        // One capture stays WAITING, and the other is forced to UPLOADING with no upload running.
        String waiting = finished(cc, ClientConnector.UploadStatus.WAITING);
        String lost = finished(cc, ClientConnector.UploadStatus.NEW);
        cc.setHistoryDataField(lost, "status", "UPLOADING");
        network(ConnectivityManager.TYPE_MOBILE);

        // With Wi-Fi-only true on a mobile network, nothing is started. The stuck UPLOADING record
        // becomes RETRY and WAITING is left alone.
        cc.checkLostUploads(app, true);
        assertNull(uploadService());
        assertEquals("RETRY", status(lost));
        assertEquals("WAITING", status(waiting));
        // Without the Wi-Fi rule, exactly one UploadService start is requested, for the waiting
        // record, and none for the RETRY one.
        cc.checkLostUploads(app, false);
        assertEquals(waiting, new JSONObject(uploadService().getStringExtra("uploadObject")).getString("uniqueId"));
        assertNull(uploadService());
    }

    /**
     * The id is read before finishCaptureSession ends the session.
     */
    private String finished(ClientConnector cc, ClientConnector.UploadStatus status) {
        cc.addCaptureImage(noisyPage(300, 400));
        String id = cc.getCaptureUniqueId();
        cc.finishCaptureSession(status);
        return id;
    }

    /** The next UploadService start the app asked for (the CCService binding is recorded too). */
    private Intent uploadService() {
        // Each call consumes the queue up to and including the match, so a second call returns the
        // next match or null. Other intents on the way are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(UploadService.class.getName())) return i;
        }
        return null;
    }
}
