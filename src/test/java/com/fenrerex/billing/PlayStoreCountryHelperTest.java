/*
 * Checks that PlayStoreCountryHelper sends the store country to Unity's DeviceSettingsManager when
 * billing setup succeeds, and only logs the error code when it fails. The BillingClient used here
 * answers setup with OK only when com.android.vending is installed, and takes the country from the
 * device locale, which @Config sets to de-DE.
 */
package com.fenrerex.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class PlayStoreCountryHelperTest {

    @Before
    public void setUp() {
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    @Test
    public void sendsStoreCountryToUnity() {
        PackageInfo store = new PackageInfo();
        store.packageName = "com.android.vending";
        shadowOf(UnityPlayer.currentActivity.getPackageManager()).installPackage(store);

        // BillingClient posts its answers to the main looper, so nothing reaches UnityPlayer's log
        // until idle() runs them.
        new PlayStoreCountryHelper();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("UnitySendMessage DeviceSettingsManager.OnReceivedStoreCountryCode(\"DE\")",
                ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg);
    }

    @Test
    public void failedSetupOnlyLogsError() {
        // No store package is installed, so setup answers 3,
        // BillingResponseCode.BILLING_UNAVAILABLE; no message reaches Unity, and the code is
        // logged under the helper's tag.
        new PlayStoreCountryHelper();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowLog.getLogsForTag(UnityPlayer.TAG).isEmpty());
        assertEquals("Error code: 3", ShadowLog.getLogsForTag("PlayStoreCountryHelper").get(0).msg);
    }
}
