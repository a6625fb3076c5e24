/*
 * Checks the read-only review of a capture finished as WAITING with two pages and two field
 * values. Opening the first notification entry brings up the review fragment, whose image list and
 * field list are read through their view holders.
 */
package com.galrifen.mobilecapture2;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galrifen.mobilecapture2.adapters.IndexingImagesRecyclerAdapter;
import com.galrifen.mobilecapture2.adapters.IndexingRecyclerAdapter;
import com.galrifen.mobilecapture2sdk.ClientConnector;
import com.galrifen.mobilecapture2sdk.ClientConnector.UploadStatus;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ReviewFragmentTest extends AppTest {

    @Test
    public void finishedCaptureOpensReadOnlyWithItsPagesAndValues() throws Exception {
        ClientConnector cc = login("multi@example.com", "secret2", 0);
        cc.setFieldValue("Reference", "INV-7");
        cc.setFieldValue("Total", "12.50");
        cc.addCaptureImage(page(200, 300));
        cc.addCaptureImage(page(220, 330));
        // Finishing moves the capture into history, where the notifications list shows it as entry
        // 0.
        cc.finishCaptureSession(UploadStatus.WAITING);

        CaptureActivity a = capture();
        a.findViewById(R.id.layout_notifications).performClick();
        later(100);
        entry(a, 0).fullLayout.performClick();
        later(500);
        Fragment review = fragment(a, "review");
        assertTrue(review.isResumed());
        View root = review.getView();

        assertEquals(2, ((RecyclerView) root.findViewById(R.id.recyclerimages)).getAdapter().getItemCount());
        IndexingImagesRecyclerAdapter.ViewHolder second = row(root, R.id.recyclerimages, 1);
        // The list shows a scaled thumbnail, 240 wide for the 220-wide page, while fullSize gives
        // the page back at its own 220x330.
        assertEquals(240, second.thumbnail.getDrawable().getIntrinsicWidth());
        Bitmap full = fullSize(second.thumbnail);
        assertEquals(220, full.getWidth());
        assertEquals(330, full.getHeight());

        IndexingRecyclerAdapter.ViewHolder reference = row(root, R.id.recyclerfields, 0);
        assertEquals("INV-7", reference.textInput.getText().toString());
        // The stored value is shown, but the input is disabled because the capture is finished.
        assertFalse(reference.textInput.isEnabled());
        IndexingRecyclerAdapter.ViewHolder total = row(root, R.id.recyclerfields, 1);
        // Only the start of the total is checked, so any display of 12.50 that begins with 12
        // passes.
        assertTrue(total.textInput.getText().toString().startsWith("12"));
    }
}
