/*
 * Checks that messages posted on the server for a user are fetched after login and counted in an
 * unread badge. Opening the list and leaving it must clear the badge, and the server must then
 * mark every message as read.
 */
package com.galrifen.mobilecapture2;

import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;

public class MessagesTest extends AppTest {

    @Test
    public void fetchedMessagesShowTheUnreadBadgeUntilSeen() throws Exception {
        postMessage("one@example.com", "Info", "Welcome", null);
        postMessage("one@example.com", "Resend", "Please resend", "doc-1");
        login("one@example.com", "secret1", 0);
        // Waits until both posted messages have been fetched before the screen is built.
        waitFor(() -> connector().getActiveNotificationsCount() == 2);
        CaptureActivity a = capture();
        View badge = a.findViewById(R.id.layout_unread);
        TextView count = a.findViewById(R.id.txt_unread_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", count.getText().toString());

        a.findViewById(R.id.layout_notifications).performClick();
        // Newest first: the message posted second is in row 0.
        assertEquals("Please resend", entry(a, 0).title.getText().toString());
        assertEquals("Welcome", entry(a, 1).title.getText().toString());
        // Leaving the list counts the messages as seen, so the badge is hidden and the count drops
        // to "0".
        a.onBackPressed();
        waitFor(() -> badge.getVisibility() == View.INVISIBLE);
        assertEquals("0", count.getText().toString());
        assertEquals(0, connector().getActiveNotificationsCount());
        waitFor(() -> {
            // The server's message state is read while holding the server's lock.
            synchronized (server) {
                return ((List<?>) serverState("messages").get("one@example.com")).stream().allMatch(m -> ((JSONObject) m).optBoolean("read"));
            }
        });
    }
}
