/*
 * Checks that CrackedAppChecker.getPackageName returns the package of the activity passed to
 * setUnityActivity, and null when that activity is null.
 */
package com.fenrerex.crackedappchecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrackedAppCheckerTest {

    @Test
    public void returnsStartedAppPackageName() {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        CrackedAppChecker.setUnityActivity(activity);

        // The expected name is the app's own package; ScreenshotListenerTest's provider authority
        // starts with the same name.
        assertEquals("com.cybetix.wantedgp", CrackedAppChecker.getPackageName());
    }

    @Test
    public void returnsNullWhenActivityNeverSet() {
        // setUnityActivity is static, so null is passed explicitly and the result does not depend
        // on what another test set.
        CrackedAppChecker.setUnityActivity(null);

        assertNull(CrackedAppChecker.getPackageName());
    }
}
