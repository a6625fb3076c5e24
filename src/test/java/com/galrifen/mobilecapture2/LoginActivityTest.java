package com.galrifen.mobilecapture2;

import android.app.Dialog;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class LoginActivityTest extends AppTest {

    static LoginActivity login(String email, String password, boolean remember) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.switch_remember)).setChecked(remember);
        activity.findViewById(R.id.btn_login).performClick();
        return activity;
    }

    /** Signs in through the login screen, picking the given row of the choice dialog when there is one. */
    static CaptureActivity signIn(AppTest t, String email, String password, boolean remember, int row) throws Exception {
        login(email, password, remember);
        t.waitFor(() -> shadowOf(t.app).peekNextStartedActivity() != null || latestDialog() != null && latestDialog().isShowing());
        if (row >= 0) tap(list(latestDialog(), R.id.recycler_doctypes), row);
        return t.startNext(CaptureActivity.class);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static RecyclerView list(Dialog dialog, int id) {
        RecyclerView rv = (RecyclerView) dialog.findViewById(id);
        idle();
        return rv;
    }

    static List<String> rows(RecyclerView rv, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            texts.add(((TextView) rv.findViewHolderForAdapterPosition(i).itemView.findViewById(textId)).getText().toString());
        return texts;
    }

    /** A finger tap on a row, as RecyclerItemClickListener sees it. */
    static void tap(RecyclerView rv, int position) {
        View row = rv.findViewHolderForAdapterPosition(position).itemView;
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        rv.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    static void offline(AppTest t) {
        shadowOf(t.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    @Test
    public void userWithOneDocumentTypeGoesToCapture() throws Exception {
        login("one@example.com", "secret1", false);
        waitFor(() -> connector().hasActiveSession() && shadowOf(app).peekNextStartedActivity() != null);

        startNext(CaptureActivity.class);
        assertEquals("Invoice", connector().getDocumentType().getString("Name"));
    }

    @Test
    public void userWithSeveralDocumentTypesChoosesOne() throws Exception {
        login("multi@example.com", "secret2", false);
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());

        RecyclerView doctypes = list(latestDialog(), R.id.recycler_doctypes);
        assertEquals(Arrays.asList("Invoice", "Receipt", "Expense claim"), rows(doctypes, R.id.text));
        tap(doctypes, 2);

        startNext(CaptureActivity.class);
        assertEquals("Claim", connector().getDocumentType().getString("Name"));
        assertFalse(latestDialog().isShowing());
        try {
            connector().selectDocumentType(3);
            fail();
        } catch (JSONException e) {
            assertEquals("Claim", connector().getDocumentType().getString("Name"));
        }
    }

    @Test
    public void rememberedLoginSignsInByItselfWithTheSavedType() throws Exception {
        LoginActivity first = login("multi@example.com", "secret2", true);
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        tap(list(latestDialog(), R.id.recycler_doctypes), 1);
        assertTrue(first.isFinishing());
        shadowOf(app).clearNextStartedActivities();
        // As a fresh process would be: no session, first type selected.
        connector().clearSession();
        connector().selectDocumentType(0);

        Robolectric.buildActivity(PreLoginActivity.class).setup();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);

        startNext(CaptureActivity.class);
        assertTrue(connector().hasActiveSession());
        assertEquals("Receipt", connector().getDocumentType().getString("Name"));
    }

    @Test
    public void wrongPasswordShowsTheDeniedDialog() throws Exception {
        login("one@example.com", "wrong", false);
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());

        Dialog dialog = latestDialog();
        assertEquals(app.getString(R.string.dialog_warning_logindenied), dialogText(dialog, R.id.txt_dialog_warning_content));
        assertTrue(!connector().hasActiveSession());
    }

    @Test
    public void emptyEmailOrPasswordWarnsWithoutARequest() throws Exception {
        LoginActivity activity = login("", "secret1", false);
        // The spinner goes up right before a request and down only in its callback.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_loading).getVisibility());
        assertEquals(app.getString(R.string.dialog_warning_emailreq) + "\n", dialogText(latestDialog(), R.id.txt_dialog_warning_content));
        latestDialog().findViewById(R.id.btn_dialog_warning).performClick();

        ((EditText) activity.findViewById(R.id.email)).setText("one@example.com");
        ((EditText) activity.findViewById(R.id.password)).setText("");
        activity.findViewById(R.id.btn_login).performClick();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.login_loading).getVisibility());
        assertEquals(app.getString(R.string.dialog_warning_passreq) + "\n", dialogText(latestDialog(), R.id.txt_dialog_warning_content));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertFalse(connector().hasActiveSession());
    }

    @Test
    public void offlineShowsTheOfflineWarning() throws Exception {
        connector();
        offline(this);
        login("one@example.com", "secret1", false);

        assertEquals(app.getString(R.string.dialog_warning_offline), dialogText(latestDialog(), R.id.txt_dialog_warning_content));
        assertFalse(connector().hasActiveSession());
    }
}
