/*
 * Exercises the app's Firebase services. push builds a RemoteMessage from alternating keys and
 * values and hands it to a freshly created messaging service on its own thread, then joins that
 * thread. A notification posted by the service can therefore be asserted at once, while the
 * message fetch it starts is awaited with waitFor. listOpen signs in as one and opens the
 * notifications list once the stored history has the expected number of rows. Other tests cover a
 * push before any session, a push that races the service connection, and a refreshed token sent
 * with the next login.
 */
package com.galrifen.mobilecapture2;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.galrifen.mobilecapture2.services.MyFirebaseInstanceIDService;
import com.galrifen.mobilecapture2.services.MyFirebaseMessagingService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushServicesTest extends AppTest {

    /** Delivers a push as FCM does: on a worker thread of the messaging service. */
    private void push(String... keysAndValues) throws Exception {
        Map<String, String> data = new HashMap<>();
        // Arguments alternate key and value. An odd count makes keysAndValues[i + 1] run past the
        // end and throw.
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // Only onMessageReceived itself is waited for by join. Any work it starts asynchronously
        // is awaited by callers with waitFor.
        Thread worker = new Thread(() -> service.onMessageReceived(new RemoteMessage(data)));
        worker.start();
        worker.join();
    }

    private CaptureActivity listOpen(int rows) throws Exception {
        CaptureActivity a = capture("one@example.com", "secret1", 0);
        // the login's fetch is stored before the list opens
        waitFor(() -> connector().historyEntries().length() == rows);
        // Tapping the notifications layout opens the list, which is then awaited until it shows
        // the same row count as the stored history.
        a.findViewById(R.id.layout_notifications).performClick();
        waitFor(() -> entries(a) == rows);
        return a;
    }

    @Test
    public void pushPostsANotificationAndFetchesTheMessages() throws Exception {
        // The first message exists before the list opens. The second is posted afterwards, so only
        // the push can bring it into the list.
        postMessage("one@example.com", "Info", "First", null);
        CaptureActivity a = listOpen(1);
        String id = postMessage("one@example.com", "Info", "Second", null);
        push("ActionButton", "Open", "Title", "Second", "LongDescription", "Second details", "MessageUniqueId", id);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by its tag, the message id, and by notification id 1.
        Notification n = shadowOf(nm).getNotification(id, 1);
        assertEquals("Second", n.extras.getString(Notification.EXTRA_TITLE));
        // The pushed message lands at position 0, so the list is newest first.
        waitFor(() -> entries(a) == 2);
        assertEquals("Second", entry(a, 0).title.getText().toString());
    }

    @Test
    public void clearResendPushRemovesThatDocumentsResendMessages() throws Exception {
        // Two Resend messages for different documents and one Received message for doc-A. A Clear
        // Resend for doc-A must drop only Resend A, leaving Got A and Resend B.
        String resendA = postMessage("one@example.com", "Resend", "Resend A", "doc-A");
        postMessage("one@example.com", "Resend", "Resend B", "doc-B");
        postMessage("one@example.com", "Received", "Got A", "doc-A");
        connector();
        push("ActionButton", "Resend", "Title", "Resend A", "MessageUniqueId", resendA);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The Resend push posts a notification under its message id. The later Clear Resend push
        // for the same id cancels it.
        assertNotNull(shadowOf(nm).getNotification(resendA, 1));
        CaptureActivity a = listOpen(3);
        push("ActionButton", "Clear Resend", "DocumentUniqueId", "doc-A", "MessageUniqueId", resendA);
        assertNull(shadowOf(nm).getNotification(resendA, 1));

        waitFor(() -> entries(a) == 2);
        assertEquals("Got A", entry(a, 0).title.getText().toString());
        assertEquals("Resend B", entry(a, 1).title.getText().toString());
        // The two remaining entries are both counted as active notifications.
        assertEquals(2, connector().getActiveNotificationsCount());

        // Removed messages stay removed when the messages are fetched again.
        String id = postMessage("one@example.com", "Info", "Later", null);
        // This push starts a new fetch. The list grows to 3, not 4, so Resend A does not come
        // back.
        push("ActionButton", "Open", "Title", "Later", "MessageUniqueId", id);
        waitFor(() -> "Later".equals(entry(a, 0).title.getText().toString()));
        assertEquals(3, entries(a));
    }

    @Test
    public void pushWithoutSessionLogsInWithSavedDataFirst() throws Exception {
        // Only saved login data exists and there is no session. The push must log in with that
        // data before fetching, after which the single message is history entry 0.
        app.saveLoginData("one@example.com", "secret1", 0);
        String id = postMessage("one@example.com", "Info", "Cold start", null);
        assertTrue(!connector().hasActiveSession());
        push("ActionButton", "Open", "Title", "Cold start", "MessageUniqueId", id);

        waitFor(() -> connector().getActiveNotificationsCount() == 1);
        assertTrue(connector().hasActiveSession());
        assertEquals("Cold start", connector().getHistoryInfo(0).getString("title"));
    }

    @Test
    public void aPushThatArrivesAsTheServiceConnectsGetsIt() throws Exception {
        // The application's private lock is read by reflection, so the test can hold it while the
        // worker asks for the client connector.
        Field f = MobileCaptureApplication.class.getDeclaredField("lock");
        f.setAccessible(true);
        Thread worker = new Thread(() -> app.getClientConnector());
        // The service connects after the worker found it unbound, before the worker waits.
        synchronized (f.get(app)) {
            // The service must still be unbound, or the worker would never reach its wait.
            assertFalse(app.isBound());
            worker.start();
            while (worker.getState() != Thread.State.BLOCKED) Thread.sleep(5);
            idle();
        }
        // A worker that missed the connection would wait forever. Two seconds is the limit, and
        // interrupt frees a hung thread so the test fails instead of stalling.
        worker.join(2000);
        boolean hung = worker.isAlive();
        worker.interrupt();
        assertFalse(hung);
    }

    @Test
    public void refreshedTokenIsStoredAndSentWithTheNextLogin() throws Exception {
        connector();
        // onTokenRefresh stores the token in the tokenprefs preferences under the key token. It is
        // compared with what FirebaseInstanceId gives for the same sender id and scope.
        Robolectric.buildService(MyFirebaseInstanceIDService.class).create().get().onTokenRefresh();
        String token = app.getSharedPreferences("tokenprefs", Context.MODE_PRIVATE).getString("token", null);
        assertNotNull(token);
        assertEquals(FirebaseInstanceId.getInstance().getToken("YOUR_SENDER_ID", "FCM"), token);

        login("one@example.com", "secret1", 0);
        // Holding the server's lock keeps its session map still while the stream looks for a
        // session whose deviceToken is the stored token.
        synchronized (server) {
            assertTrue(serverState("sessions").values().stream().anyMatch(s -> token.equals(((JSONObject) s).optString("deviceToken"))));
        }
    }
}
