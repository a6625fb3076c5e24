package com.galrifen.mobilecapture2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.galrifen.mobilecapture2.adapters.NotificationsRecyclerAdapter;
import com.galrifen.mobilecapture2sdk.ClientConnector;
import com.galrifen.mobilecapture2sdk.CustomPhotoView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.server.CaptureServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test against the capture server stand-in, with the app as Robolectric hosts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected CaptureServer server;
    protected MobileCaptureApplication app;

    @Before
    public void startServer() throws Exception {
        server = CaptureServer.start(8642, new File("stubs/server/data.json"));
        app = (MobileCaptureApplication) RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    /** Runs the main looper, letting background work go on, until the condition holds. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("condition not met in time");
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected ClientConnector connector() throws Exception {
        waitFor(() -> app.isBound());
        return app.getClientConnector();
    }

    /** Starts the activity that the app asked for last, as Android would. */
    protected <T extends Activity> T startNext(Class<T> type) throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null || !type.getName().equals(intent.getComponent().getClassName()))
            fail("expected " + type.getSimpleName() + " to be started, got " + intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the login screen, fills it in and presses its button. */
    protected static LoginActivity signIn(String email, String password, boolean remember) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.switch_remember)).setChecked(remember);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    protected void waitForNextActivity() throws Exception {
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    }

    /** Starts the app as its launcher does and waits until it asks for the next screen. */
    protected void launch() throws Exception {
        // What earlier screens asked for (e.g. the camera permission) is not that screen.
        shadowOf(app).clearNextStartedActivities();
        Robolectric.buildActivity(PreLoginActivity.class).setup();
        waitForNextActivity();
    }

    /** Saves the login data, then launches the app, which logs in with it. */
    protected ClientConnector login(String email, String password, int docType) throws Exception {
        app.saveLoginData(email, password, docType);
        launch();
        return connector();
    }

    protected CaptureActivity capture() throws Exception {
        return startNext(CaptureActivity.class);
    }

    protected CaptureActivity capture(String email, String password, int docType) throws Exception {
        login(email, password, docType);
        return capture();
    }

    /** A dark w x h page with a white band along its top. */
    protected static Mat page(int w, int h) {
        Mat m = new Mat(h, w, CvType.CV_8UC3, new Scalar(40, 40, 40));
        m.rowRange(0, h / 8).setTo(new Scalar(255, 255, 255));
        return m;
    }

    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T fragment(CaptureActivity a, String tag) {
        return (T) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static PreviewFragment preview(CaptureActivity a) {
        return fragment(a, "preview");
    }

    /** null: offline; else a connected network of that ConnectivityManager type. */
    protected void network(Integer type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    protected String status(String uniqueId) throws Exception {
        return connector().getHistoryInfo(uniqueId).getString("status");
    }

    /** The server's copy of a received document, or null. */
    protected static JSONObject document(String uniqueId) throws Exception {
        return http("GET", "documents?uniqueId=" + uniqueId, null);
    }

    /** Posts a message to a user through the server's back office. */
    protected static String postMessage(String email, String type, String title, String documentUniqueId) throws Exception {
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

    /** A map the server keeps but serves no endpoint for (sessions, messages); read under its lock. */
    @SuppressWarnings("unchecked")
    protected Map<String, ?> serverState(String field) throws Exception {
        Field f = CaptureServer.class.getDeclaredField(field);
        f.setAccessible(true);
        return (Map<String, ?>) f.get(server);
    }

    protected static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected void waitForDialog() throws Exception {
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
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

    protected static RecyclerView list(Dialog dialog, int id) {
        idle();
        return dialog.findViewById(id);
    }

    @SuppressWarnings("unchecked")
    protected static <T extends RecyclerView.ViewHolder> T row(View root, int list, int position) {
        idle();
        return (T) ((RecyclerView) root.findViewById(list)).findViewHolderForAdapterPosition(position);
    }

    protected static List<String> rows(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            texts.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView.findViewById(textId)).getText().toString());
        return texts;
    }

    /** A finger tap on a row, as RecyclerItemClickListener sees it. */
    protected static void tap(RecyclerView list, int position) {
        tap(list, list.findViewHolderForAdapterPosition(position).itemView);
    }

    /** A finger tap on the middle of a child, as touch events delivered to its parent. */
    protected static void tap(View parent, View child) {
        float x = child.getLeft() + child.getWidth() / 2f, y = child.getTop() + child.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Checks that the document type dialog lists multi's three types, then taps one. */
    protected static void pickDocumentType(int position) {
        RecyclerView doctypes = list(latestDialog(), R.id.recycler_doctypes);
        assertEquals(Arrays.asList("Invoice", "Receipt", "Expense claim"), rows(doctypes, R.id.text));
        tap(doctypes, position);
    }

    /** A row of the history and messages list. */
    protected static NotificationsRecyclerAdapter.ViewHolder entry(CaptureActivity a, int position) {
        return row(a.findViewById(android.R.id.content), R.id.recycler_notifications, position);
    }

    protected static int entries(CaptureActivity a) {
        idle();
        return ((RecyclerView) a.findViewById(R.id.recycler_notifications)).getAdapter().getItemCount();
    }
}
