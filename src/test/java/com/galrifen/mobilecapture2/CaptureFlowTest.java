package com.galrifen.mobilecapture2;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galrifen.mobilecapture2.adapters.NotificationsRecyclerAdapter;

import org.json.JSONObject;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import stubs.server.CaptureServer;

import static org.robolectric.Shadows.shadowOf;

/** Helpers for tests that log in with saved data and work in the capture screen. */
public abstract class CaptureFlowTest extends AppTest {

    /** Logs in through PreLoginActivity with saved data, adds noisy pages, then opens the capture screen. */
    protected CaptureActivity capture(String email, String password, int docType, int pages) throws Exception {
        login(email, password, docType);
        for (int i = 0; i < pages; i++) connector().addCaptureImage(page(800, 600));
        return startNext(CaptureActivity.class);
    }

    /** A page of noise, so its JPEG is large enough for the upload to report progress several times. */
    protected static Mat page(int rows, int cols) {
        Mat page = new Mat(rows, cols, CvType.CV_8UC3);
        Core.randu(page, 0, 256);
        return page;
    }

    protected void login(String email, String password, int docType) throws Exception {
        app.saveLoginData(email, password, docType);
        Robolectric.buildActivity(PreLoginActivity.class).setup();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    }

    protected PreviewFragment preview(CaptureActivity a) {
        return (PreviewFragment) a.getSupportFragmentManager().findFragmentByTag("preview");
    }

    protected RecyclerView list(CaptureActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = a.getSupportFragmentManager().findFragmentByTag("notifications").getView()
                .findViewById(R.id.recycler_notifications);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    protected NotificationsRecyclerAdapter.ViewHolder row(CaptureActivity a, int position) {
        return (NotificationsRecyclerAdapter.ViewHolder) list(a).findViewHolderForAdapterPosition(position);
    }

    protected String status(String uniqueId) throws Exception {
        return connector().getHistoryInfo(uniqueId).optString("status");
    }

    /** Sets the active network: a ConnectivityManager.TYPE_*, or null for none. */
    protected void network(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The server's copy of a received document, or null. */
    protected JSONObject document(String uniqueId) throws Exception {
        return http("GET", "documents?uniqueId=" + uniqueId, null);
    }

    /** A map the server keeps but serves no endpoint for (sessions, messages); read under its lock. */
    @SuppressWarnings("unchecked")
    protected Map<String, ?> serverState(String field) throws Exception {
        Field f = CaptureServer.class.getDeclaredField(field);
        f.setAccessible(true);
        return (Map<String, ?>) f.get(server);
    }

    /** Posts a message to a user through the server's back office. */
    protected String postMessage(String email, String type, String title, String documentUniqueId) throws Exception {
        JSONObject body = new JSONObject().put("email", email).put("type", type).put("title", title)
                .put("description", title + " details").put("documentUniqueId", documentUniqueId);
        return http("POST", "backoffice/message", body).getString("messageUniqueId");
    }

    private static JSONObject http(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8642/" + path).openConnection();
        c.setRequestMethod(method);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        if (c.getResponseCode() == 404) return null;
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            in.transferTo(text);
        }
        return new JSONObject(text.toString("UTF-8"));
    }
}
