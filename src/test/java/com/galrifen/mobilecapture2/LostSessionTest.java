/*
 * Simulates a process restart during indexing. The test adds two pages, enters indexing, types a
 * value and waits until that value is saved in history. It then replaces the connector by binding
 * a fresh CCService through the application's private serviceConnection. After the relaunch, the
 * indexing fragment must come back with the typed value, the pages and the same capture id in
 * progress.
 */
package com.galrifen.mobilecapture2;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.support.v4.app.Fragment;
import android.view.View;

import com.galrifen.mobilecapture2.adapters.IndexingImagesRecyclerAdapter;
import com.galrifen.mobilecapture2.adapters.IndexingRecyclerAdapter;
import com.galrifen.mobilecapture2.services.CCService;
import com.galrifen.mobilecapture2sdk.ClientConnector;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class LostSessionTest extends AppTest {

    /** A new process: a fresh CCService (so a fresh connector) bound to the app, same files. */
    private void restart() throws Exception {
        // serviceConnection is private, so reflection hands the app a new service's binder, which
        // gives it a new connector over the same files.
        CCService service = Robolectric.buildService(CCService.class).create().get();
        Field connection = MobileCaptureApplication.class.getDeclaredField("serviceConnection");
        connection.setAccessible(true);
        ((ServiceConnection) connection.get(app)).onServiceConnected(new ComponentName(app, CCService.class), service.onBind(new Intent()));
        // Clears the page resource id the application holds.
        app.setRecoveredPageResourceId(null);
    }

    @Test
    public void restartWhileIndexingReopensIndexingWithThePages() throws Exception {
        ClientConnector before = login("one@example.com", "secret1", 0);
        before.addCaptureImage(page(200, 300));
        before.addCaptureImage(page(200, 300));
        String id = before.getCaptureUniqueId();
        CaptureActivity a = capture();
        preview(a).getFab().performClick();
        later(100);
        View indexing = fragment(a, "indexing").getView();
        ((IndexingRecyclerAdapter.ViewHolder) row(indexing, R.id.recyclerfields, 0)).textInput.setText("INV-9");
        // Waits until the typed value is in the history's fieldValues; a restart before that point
        // would not find it.
        waitFor(() -> before.getHistoryInfo(id).getString("fieldValues").contains("INV-9"));

        restart();
        launch();
        CaptureActivity b = capture();
        later(100);
        ClientConnector after = connector();
        // Different instances prove that the connector really was replaced.
        assertNotSame(before, after);
        Fragment reopened = fragment(b, "indexing");
        assertTrue(reopened.isResumed());
        assertEquals("INV-9", ((IndexingRecyclerAdapter.ViewHolder) row(reopened.getView(), R.id.recyclerfields, 0)).textInput.getText().toString());
        IndexingImagesRecyclerAdapter.ViewHolder second = row(reopened.getView(), R.id.recyclerimages, 1);
        // The second 200x300 page keeps its full height of 300 after the restart.
        assertEquals(300, fullSize(second.thumbnail).getHeight());
        assertEquals(id, after.getCaptureUniqueId());
        assertEquals(2, after.getCaptureCount());
        assertEquals("INPROGRESS", status(id));
    }
}
