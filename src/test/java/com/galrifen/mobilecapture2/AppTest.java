package com.galrifen.mobilecapture2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.galrifen.mobilecapture2sdk.ClientConnector;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.concurrent.Callable;

import stubs.server.CaptureServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs each test against the capture server stand-in, with the app as Robolectric hosts it. */
@RunWith(RobolectricTestRunner.class)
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
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("condition not met in time");
    }

    protected ClientConnector connector() throws Exception {
        waitFor(() -> app.isBound());
        return app.getClientConnector();
    }

    /** Starts the activity that the app asked for last, as Android would. */
    protected <T extends Activity> T startNext(Class<T> type) throws Exception {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName()))
            fail("expected " + type.getSimpleName() + " to be started, got " + intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }
}
