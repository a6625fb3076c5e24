/*
 * Drives the capture preview grid: pages are added through a logged-in connector, the capture
 * screen opens, and card view holders are clicked, rotated, removed and dragged while the
 * connector's page order and files are checked. The last grid item is an add card rather than a
 * page. The second half shares the id field between goOn and three tests, which check the history
 * status and the server's document for a given network type and Wi-Fi-only setting. goOn must run
 * before status or document is read, because it sets id.
 */
package com.galrifen.mobilecapture2;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.galrifen.mobilecapture2.adapters.PreviewRecyclerAdapter.ViewHolder;
import com.galrifen.mobilecapture2sdk.ClientConnector;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PreviewFragmentTest extends AppTest {

    /**
     * The holder is looked up again at each use rather than kept, so a card redrawn after an
     * action is read in its current state.
     */
    private ViewHolder card(CaptureActivity a, int position) {
        return row(a.findViewById(android.R.id.content), R.id.recycler, position);
    }

    /**
     * A pixel counts as bright when its red channel is above 200 of 255. On the 200x300 page,
     * (100,10) near the top is bright and (100,290) near the bottom is dark, so the bright edge
     * shows which way the page faces.
     */
    private static boolean bright(Bitmap b, int x, int y) {
        return Color.red(b.getPixel(x, y)) > 200;
    }

    /** Long-presses one card and drags it just past another. */
    private void drag(RecyclerView grid, ViewHolder from, View to) {
        View v = from.itemView;
        // The drag starts at the centre of the dragged card. The target keeps that point's offset
        // inside the destination card and adds 10 px. For example, cards 240 wide at left 0 and
        // 250 give x=120 and tx=120+250+10=380.
        float x = v.getLeft() + v.getWidth() / 2f, y = v.getTop() + v.getHeight() / 2f;
        float tx = x + to.getLeft() - v.getLeft() + 10, ty = y + to.getTop() - v.getTop();
        long t = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The pause between down and the first move lets the long-press delay pass, so the grid
        // starts a drag.
        later(1000);
        // Two moves to the same point at 50 and 100 ms after down, then the up. The last pause
        // lets the reorder settle before the connector's order is checked.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, tx, ty, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, tx, ty, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, tx, ty, 0));
        later(1000);
    }

    @Test
    public void pagesOpenRotateGoMoveAndTheAddCardOpensTheCamera() throws Exception {
        ClientConnector cc = login("multi@example.com", "secret2", 1);
        // Three pages give four grid items, because the add card comes after the pages.
        for (int i = 0; i < 3; i++) cc.addCaptureImage(page(200, 300));
        CaptureActivity a = capture();
        RecyclerView grid = a.findViewById(R.id.recycler);
        assertEquals(4, grid.getAdapter().getItemCount());

        Bitmap full = fullSize(card(a, 0).card);
        assertEquals(200, full.getWidth());
        assertEquals(300, full.getHeight());
        assertTrue(bright(full, 100, 10) && !bright(full, 100, 290));

        // Rotation runs in the background and clears isRotating when done. Only then are width and
        // height swapped: 200x300 becomes 300x200, and the bright top edge moves to the right side
        // at (290,100), a clockwise turn.
        card(a, 0).btnRotate.performClick();
        waitFor(() -> !card(a, 0).isRotating);
        full = fullSize(card(a, 0).card);
        assertEquals(300, full.getWidth());
        assertEquals(200, full.getHeight());
        assertTrue(bright(full, 290, 100) && !bright(full, 10, 100));
        assertEquals(160, card(a, 0).thumbnail.getDrawable().getIntrinsicHeight());
        // a page file that cannot be decoded opens an empty preview
        new FileOutputStream(cc.getThumbnail(0).getPath().replace("_thumb", "")).close();
        // Opening the card with the emptied page file must still show a dialog that can be
        // dismissed.
        card(a, 0).card.performClick();
        waitForDialog();
        latestDialog().dismiss();

        // The removed page's file is taken before the click, so that its deletion from disk can be
        // checked afterwards. The first two paths are kept to check the later swap.
        File gone = cc.getThumbnail(2);
        String first = cc.getThumbnail(0).getPath(), second = cc.getThumbnail(1).getPath();
        card(a, 2).btnRemove.performClick();
        later(1000);
        // Three pages minus one leaves 2 in the connector and 3 grid items, counting the add card.
        assertEquals(2, cc.getCaptureCount());
        assertEquals(3, grid.getAdapter().getItemCount());
        assertFalse(gone.exists());

        // Dropping card 0 just past card 1 swaps the first two pages in the connector, as the
        // saved paths show.
        drag(grid, card(a, 0), card(a, 1).itemView);
        assertEquals(second, cc.getThumbnail(0).getPath());
        assertEquals(first, cc.getThumbnail(1).getPath());

        // The package manager reports a camera, so the add card, now at position 2, opens the
        // camera fragment.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        card(a, 2).card.performClick();
        later(50);
        assertNotNull(fragment(a, "camera"));
    }

    /**
     * Unique id of the capture that goOn finished. goOn sets it and each go-on test reads it.
     */
    private String id;

    /** Goes on from the preview of a two-page capture of a type without fields. */
    private CaptureActivity goOn(Integer networkType, boolean wifiOnly) throws Exception {
        // A null network type means no network. After the fab click, the notifications screen must
        // be resumed and the connector's capture emptied, so the finished capture exists only in
        // history.
        ClientConnector cc = login("multi@example.com", "secret2", 1);
        network(networkType);
        app.setUploadWifiOnly(wifiOnly);
        cc.addCaptureImage(page(200, 300));
        cc.addCaptureImage(page(200, 300));
        CaptureActivity a = capture();
        // The id is read while the capture is still open, since going on empties the session.
        id = cc.getCaptureUniqueId();
        preview(a).getFab().performClick();
        later(100);
        assertTrue(fragment(a, "notifications").isResumed());
        assertEquals(0, cc.getCaptureCount());
        return a;
    }

    @Test
    public void noFieldsFinishesAsNewAndUploads() throws Exception {
        // On mobile without the Wi-Fi-only rule, the upload starts at once: the server gets a
        // Receipt with 2 pages, and the status reaches UPLOADED.
        goOn(ConnectivityManager.TYPE_MOBILE, false);
        waitFor(() -> document(id) != null);
        JSONObject doc = document(id);
        assertEquals("Receipt", doc.getString("documentType"));
        assertEquals(2, doc.getInt("pages"));
        waitFor(() -> "UPLOADED".equals(status(id)));
    }

    @Test
    public void wifiOnlyOnAMobileNetworkWaitsForWifi() throws Exception {
        // With Wi-Fi-only on a mobile network, the capture is parked as WIFIPENDING, and half a
        // second later the server still has no document.
        goOn(ConnectivityManager.TYPE_MOBILE, true);
        assertEquals("WIFIPENDING", status(id));
        later(500);
        assertNull(document(id));
    }

    @Test
    public void offlineIsQueuedAsWaiting() throws Exception {
        // With no network at all, the capture is queued as WAITING and nothing reaches the server.
        goOn(null, false);
        assertEquals("WAITING", status(id));
        later(500);
        assertNull(document(id));
    }
}
