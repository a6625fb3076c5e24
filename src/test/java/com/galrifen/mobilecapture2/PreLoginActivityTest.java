/*
 * Checks that, with no saved login, PreLoginActivity starts LoginActivity and finishes itself.
 */
package com.galrifen.mobilecapture2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PreLoginActivityTest {

    @Test
    public void withoutSavedLoginOpensLoginAndFinishes() {
        PreLoginActivity activity = Robolectric.buildActivity(PreLoginActivity.class).setup().get();

        // The next started activity must be LoginActivity, and this activity must be finishing.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
