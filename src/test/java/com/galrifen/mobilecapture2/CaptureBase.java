package com.galrifen.mobilecapture2;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galrifen.mobilecapture2sdk.ClientConnector;
import com.galrifen.mobilecapture2sdk.CustomPhotoView;

import org.json.JSONObject;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Logged-in capture helpers shared by the capture, history and recovery tests. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class CaptureBase extends AppTest {

    /** Logs in through the app as the login screens do, then picks the document type. */
    protected ClientConnector login(String email, String password, int type) throws Exception {
        boolean[] done = new boolean[1];
        app.login(app, email, password, (ok, e) -> done[0] = ok);
        waitFor(() -> done[0]);
        connector().selectDocumentType(type);
        return connector();
    }

    /** A dark w x h page with a white band along its top. */
    protected static Mat page(int w, int h) {
        Mat m = new Mat(h, w, CvType.CV_8UC3, new Scalar(40, 40, 40));
        m.rowRange(0, h / 8).setTo(new Scalar(255, 255, 255));
        return m;
    }

    protected CaptureActivity capture() {
        return Robolectric.buildActivity(CaptureActivity.class).setup().get();
    }

    protected void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static <T extends RecyclerView.ViewHolder> T row(View root, int recycler, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return (T) ((RecyclerView) root.findViewById(recycler)).findViewHolderForAdapterPosition(position);
    }

    /** Taps the view, waits for the full-size dialog and returns the bitmap it shows. */
    protected Bitmap fullSize(View tap) throws Exception {
        Dialog before = latestDialog();
        tap.performClick();
        waitFor(() -> latestDialog() != before && latestDialog().isShowing());
        Dialog dialog = latestDialog();
        Bitmap shown = ((BitmapDrawable) ((CustomPhotoView) dialog.findViewById(R.id.customPhotoView)).getDrawable()).getBitmap();
        dialog.dismiss();
        return shown;
    }

    /** null: offline; else a connected network of that ConnectivityManager type. */
    protected void network(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** What the capture server holds for that document, or null when it has none. */
    protected static JSONObject document(String uniqueId) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8642/documents?uniqueId=" + uniqueId).openConnection();
        if (c.getResponseCode() != 200) return null;
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    protected String status(String uniqueId) throws Exception {
        return connector().getHistoryInfo(uniqueId).getString("status");
    }
}
