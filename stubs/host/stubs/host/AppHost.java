/*
 * Stand-in for the Android device that hosts the app: starts the capture server stand-in on this
 * machine, then runs the app under Robolectric as Android's launcher starts it (the Application and
 * its bound CCService are created as the device creates them) and prints each screen that opens
 * with its texts. Start it as the README says.
 */
package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import stubs.server.CaptureServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void launch() throws Exception {
        CaptureServer server = CaptureServer.start(8642, new File("stubs/server/data.json"));
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            for (int i = 0; i < 50 && intent != null; i++) {
                Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                intent = null;
                for (int wait = 0; wait < 50 && intent == null && !activity.isFinishing(); wait++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    intent = shadowOf(app).getNextStartedActivity();
                    if (intent == null) Thread.sleep(100);
                }
                System.out.println("== Screen: " + activity.getClass().getSimpleName());
                printTexts(activity.getWindow().getDecorView());
                if (intent == null) intent = shadowOf(app).getNextStartedActivity();
            }
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) System.out.println("   " + text.getText());
            else if (text.getHint() != null) System.out.println("   [" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
