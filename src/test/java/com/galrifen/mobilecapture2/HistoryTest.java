/*
 * Tests the capture history list in CaptureActivity. Captures are built through a ClientConnector,
 * and the list is opened by clicking the notifications layout. The tests then check each row's
 * title, status text, time, and action and trash controls. twoCaptures fills the shared `waiting`
 * and `current` ids, so it must run before shows() or any assertion uses them. The tests also
 * cover removing entries, binding a row whose history is gone, and resuming a saved session.
 */
package com.galrifen.mobilecapture2;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galrifen.mobilecapture2.adapters.NotificationsRecyclerAdapter.ViewHolder;
import com.galrifen.mobilecapture2.adapters.PreviewRecyclerAdapter;
import com.galrifen.mobilecapture2sdk.ClientConnector;
import com.galrifen.mobilecapture2sdk.ClientConnector.UploadStatus;

import org.junit.Test;

import java.io.File;
import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HistoryTest extends AppTest {

    /**
     * Ids of the two captures made by twoCaptures: `waiting` is the finished Receipt and `current`
     * is the Expense claim still open; both are null until twoCaptures runs.
     */
    private String waiting, current;

    /** A Receipt queued offline, then an Expense claim in progress. */
    private ClientConnector twoCaptures() throws Exception {
        ClientConnector cc = login("multi@example.com", "secret2", 1);
        cc.addCaptureImage(page(200, 300));
        // Read before finishCaptureSession so that the id names the Receipt capture that is being
        // queued.
        waiting = cc.getCaptureUniqueId();
        cc.finishCaptureSession(UploadStatus.WAITING);
        // Type index 2 is the one whose rows are titled "Expense claim" in the assertions below.
        cc.selectDocumentType(2);
        cc.addCaptureImage(page(200, 300));
        current = cc.getCaptureUniqueId();
        return cc;
    }

    private CaptureActivity history() throws Exception {
        CaptureActivity a = capture();
        a.findViewById(R.id.layout_notifications).performClick();
        later(100);
        // Fails at once if the click did not leave the "notifications" fragment resumed.
        assertTrue(fragment(a, "notifications").isResumed());
        return a;
    }

    private void shows(ViewHolder row, String title, int status, String id) throws Exception {
        assertEquals(title, row.title.getText().toString());
        assertEquals(app.getString(status), row.description.getText().toString());
        String at = connector().getHistoryInfo(id).getString("datetime");
        // History stores "datetime" as yyyyMMddHHmm and the row shows only h:mm a, so a stored
        // value ending in 1430 must appear as 2:30 PM in an English locale.
        assertEquals(new SimpleDateFormat("h:mm a").format(new SimpleDateFormat("yyyyMMddHHmm").parse(at)), row.time.getText().toString());
    }

    /**
     * Depth-first search for a TextView whose text matches exactly; for a leaf that is not a
     * ViewGroup the loop condition fails at once and the result is false.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsText(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void listShowsEachCaptureNewestFirstWithStatusTitleAndTime() throws Exception {
        twoCaptures();
        CaptureActivity a = history();
        // Newest first: `current` was created after `waiting`, so it is row 0; only the waiting
        // row shows its action layout.
        assertEquals(2, entries(a));
        shows(entry(a, 0), "Expense claim", R.string.upload_status_inprogress, current);
        assertEquals(View.GONE, entry(a, 0).actionLayout.getVisibility());
        shows(entry(a, 1), "Receipt", R.string.upload_status_waiting, waiting);
        assertEquals(View.VISIBLE, entry(a, 1).actionLayout.getVisibility());
    }

    @Test
    public void trashRemovesAnEntryButNotTheCaptureInProgressOrAnUpload() throws Exception {
        ClientConnector cc = twoCaptures();
        // The page file's path is taken before the trash click, so the test can check that removal
        // also deletes it from disk.
        File page = new File(cc.getHistoryInfo(waiting).getJSONArray("thumbnails").getString(0));
        CaptureActivity a = history();

        entry(a, 1).trashLayout.performClick();
        later(100);
        assertEquals(1, entries(a));
        assertNull(cc.getHistoryInfo(waiting));
        assertFalse(page.exists());

        entry(a, 0).trashLayout.performClick();
        later(100);
        // The count stays at 1 because the capture in progress cannot be trashed; an error text is
        // shown in the window instead.
        assertEquals(1, entries(a));
        assertTrue(showsText(a.getWindow().getDecorView(), app.getString(R.string.error_remove_in_progress)));

        // Marking `current` as UPLOADING and opening a new session makes it no longer the capture
        // in progress, so removeHistory reaches the uploading check and returns that error's
        // resource id without removing it.
        cc.setHistoryDataField(current, "status", UploadStatus.UPLOADING.name());
        cc.createCaptureSession();
        assertEquals(Integer.valueOf(R.string.error_remove_uploading), cc.removeHistory(current));
        assertNotNull(cc.getHistoryInfo(current));
    }

    @Test
    public void aRowBoundToAnEntryWithoutHistoryShowsThatEntry() throws Exception {
        ClientConnector cc = twoCaptures();
        CaptureActivity a = history();
        ViewHolder row = entry(a, 0);
        // The list drops the Receipt only when the main thread gets to it, so a bind can come first.
        cc.removeHistory(waiting);
        ((RecyclerView) a.findViewById(R.id.recycler_notifications)).getAdapter().bindViewHolder(row, 1);
        // Position 1 is bound after its history entry has been removed, and the row must still
        // show the Receipt title.
        assertEquals("Receipt", row.title.getText().toString());
    }

    @Test
    public void savedSessionBecomesTheCurrentCaptureAgain() throws Exception {
        ClientConnector cc = login("multi@example.com", "secret2", 1);
        cc.addCaptureImage(page(200, 300));
        cc.addCaptureImage(page(200, 300));
        String saved = cc.getCaptureUniqueId();
        // A new session is started without finishing the first one, which leaves `saved` with the
        // SAVEDSESSION status asserted at row 1.
        cc.createCaptureSession();
        cc.addCaptureImage(page(300, 200));
        String other = cc.getCaptureUniqueId();
        CaptureActivity a = history();
        shows(entry(a, 1), "Receipt", R.string.upload_status_savedsession, saved);

        // The action reopens the saved capture: it becomes current and INPROGRESS, and the capture
        // it displaced becomes SAVEDSESSION.
        entry(a, 1).actionLayout.performClick();
        later(500);
        assertEquals(saved, cc.getCaptureUniqueId());
        assertEquals("INPROGRESS", status(saved));
        assertEquals("SAVEDSESSION", status(other));
        assertTrue(fragment(a, "preview").isResumed());
        // The saved capture's two pages give three items in the preview adapter.
        assertEquals(3, ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount());
        PreviewRecyclerAdapter.ViewHolder card = row(a.findViewById(android.R.id.content), R.id.recycler, 1);
        // Checks the thumbnail height that the preview shows for a 200x300 page.
        assertEquals(360, card.thumbnail.getDrawable().getIntrinsicHeight());
    }
}
