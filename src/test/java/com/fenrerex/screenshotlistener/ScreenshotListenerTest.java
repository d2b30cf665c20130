/*
 * Checks ScreenshotListener's sharing and screenshot detection against a started
 * UnityPlayerActivity. Every share must start an ACTION_CHOOSER wrapping an ACTION_SEND intent. An
 * image share must carry a content Uri from the app's FileProvider with read permission granted,
 * and a file outside the provider's paths is refused. Screen captures are simulated by calling the
 * activity's own capture observer, and they must reach Unity only between
 * startDetectingScreenshots and stopDetectingScreenshots.
 */
package com.fenrerex.screenshotlistener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotListenerTest {

    private Activity activity;

    @Before
    public void setUp() {
        // Each test gets a new activity, and with it an application with its own file directories.
        activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        // FileProvider caches each authority's roots, which belong to the previous test's app.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    /**
     * Takes the next started activity off the queue, asserts it is a chooser wrapping an
     * ACTION_SEND intent, and returns that inner intent.
     */
    private Intent startedShareIntent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share;
    }

    @Test
    public void shareTextStartsChooserForText() {
        ScreenshotListener.shareText("Beat my time!");

        Intent share = startedShareIntent();
        assertEquals("text/plain", share.getType());
        assertEquals("Beat my time!", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareTextAndImageGrantsContentUri() throws IOException {
        File screenshot = new File(activity.getExternalFilesDir(null), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        }

        ScreenshotListener.shareTextAndImage("Look!", screenshot.getPath());

        // peek leaves the chooser queued, so startedShareIntent can still take it; its flags are
        // checked at the end.
        Intent chooser = shadowOf(activity).peekNextStartedActivity();
        Intent share = startedShareIntent();
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The stream is a content Uri under the app's provider authority rather than a file path,
        // and ClipData carries the same Uri.
        assertEquals("content", uri.getScheme());
        assertEquals("com.cybetix.wantedgp.provider", uri.getAuthority());
        assertEquals(uri, share.getClipData().getItemAt(0).getUri());
        assertEquals("image/png", share.getType());
        assertEquals("Look!", share.getStringExtra(Intent.EXTRA_TEXT));
        // Read permission is granted on both the inner share intent and the chooser that launches
        // it.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void fileOutsideConfiguredPathsThrows() {
        // The cache directory is not among the provider's configured paths, so sharing this file
        // throws IllegalArgumentException even though the file was never created.
        File outside = new File(activity.getCacheDir(), "screenshot.png");

        assertThrows(IllegalArgumentException.class,
                () -> ScreenshotListener.shareTextAndImage("Look!", outside.getPath()));
    }

    @Test
    public void screenCaptureIsSentToUnityUntilStopped() {
        ScreenshotListener listener = new ScreenshotListener();
        listener.startDetectingScreenshots();
        captureScreen();
        // The capture reaches Unity as a ScreenshotManager.OnScreenshotTaken message, logged under
        // UnityPlayer's tag.
        assertEquals("UnitySendMessage ScreenshotManager.OnScreenshotTaken(\"\")",
                ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg);

        listener.stopDetectingScreenshots();
        // Clearing the log lets the last check see only what the second capture produced.
        ShadowLog.clear();
        captureScreen();
        assertTrue(ShadowLog.getLogsForTag(UnityPlayer.TAG).isEmpty());
    }

    /** What the system does on a screen capture: it tells the activity's registered observer. */
    private void captureScreen() {
        // Follows private fields of the platform Activity to the observer it registered and calls
        // it. It then idles the main looper so that posted work runs before the caller asserts.
        Object handler = ReflectionHelpers.getField(activity, "mScreenCaptureCallbackHandler");
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(handler, "mObserver"), "onScreenCaptured");
        shadowOf(Looper.getMainLooper()).idle();
    }
}
