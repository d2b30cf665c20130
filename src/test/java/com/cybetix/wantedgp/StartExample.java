/*
 * Runs the calls the game's scripts make on each plug-in in one test, printing each result to
 * standard output so the run reads as a start-up log. The activity comes first, since later steps
 * need UnityPlayer.currentActivity. Then come connectivity, store country, package name, sharing
 * and screenshot detection, with the main looper idled after steps whose work is posted to it.
 * Messages sent to the game appear as UnityPlayer log entries, and printUnityMessages prints only
 * those it has not printed yet.
 */
package com.cybetix.wantedgp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;

import com.cybetix.core.connectivity.ConnectivityChecker;
import com.fenrerex.billing.PlayStoreCountryHelper;
import com.fenrerex.crackedappchecker.CrackedAppChecker;
import com.fenrerex.screenshotlistener.ScreenshotListener;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric and makes the calls that the game's C# scripts make on each
 * plug-in. Lines marked "device" stand for what the phone does, not the game. Run with
 * mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    /**
     * Index of the next UnityPlayer log entry to print; it only grows, so no message is printed
     * twice.
     */
    private int unityMessagesShown;

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        System.out.println("started " + activity.getComponentName().flattenToShortString()
                + ", label \"" + activity.getApplicationInfo().loadLabel(activity.getPackageManager()) + "\"");

        ConnectivityChecker connectivity = ConnectivityChecker.getInstance();
        System.out.println("isConnectedToInternet: " + connectivity.isConnectedToInternet());
        // Each time the checker calls the proxy, it prints the current connection state; the proxy
        // is registered and monitoring started before the device's network is set below.
        connectivity.registerCSharpProxy(() -> System.out.println("C# proxy: connectivity changed, connected = "
                + connectivity.isConnectedToInternet()));
        connectivity.startMonitoring();
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();  // device: joins a working wifi
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), wifi);
        // Idling runs any proxy call posted to the main looper before monitoring is stopped.
        shadowOf(Looper.getMainLooper()).idle();
        // Stopping removes the network callback, so later steps produce no connectivity output.
        connectivity.stopMonitoring();

        // With a package named com.android.vending installed, BillingClient.startConnection
        // answers OK; without it, setup reports BILLING_UNAVAILABLE.
        PackageInfo store = new PackageInfo();  // device: has the Play Store
        store.packageName = "com.android.vending";
        shadowOf(activity.getPackageManager()).installPackage(store);
        // The instance is not kept: constructing it is enough to start billing setup, whose
        // answers BillingClient posts to the main looper, so the idle() below delivers the country
        // message.
        new PlayStoreCountryHelper();
        shadowOf(Looper.getMainLooper()).idle();
        printUnityMessages();

        // getPackageName answers from the activity given here.
        CrackedAppChecker.setUnityActivity(activity);
        System.out.println("CrackedAppChecker.getPackageName: " + CrackedAppChecker.getPackageName());

        // Each share call starts a chooser activity, and printStartedShare takes it off the
        // shadow's queue, so it must run after every share.
        ScreenshotListener.shareText("Can you beat my score?");
        printStartedShare(activity);

        // The file lies under getExternalFilesDir, which the share accepts; ScreenshotListenerTest
        // shows that a file in the cache dir is refused.
        File screenshot = new File(activity.getExternalFilesDir(null), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(screenshot)) {
            // Writes a few bytes so the file exists before it is shared.
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        }
        ScreenshotListener.shareTextAndImage("Can you beat my score?", screenshot.getPath());
        printStartedShare(activity);

        // Detection is on only between start and stop: the first capture should print a Unity
        // message, and the capture after stop should print none.
        ScreenshotListener listener = new ScreenshotListener();
        listener.startDetectingScreenshots();
        captureScreen(activity);
        listener.stopDetectingScreenshots();
        System.out.println("stopDetectingScreenshots");
        captureScreen(activity);
    }

    /**
     * Prints the UnityPlayer log entries from the saved index to the end, moving the index past
     * each one.
     */
    private void printUnityMessages() {
        List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; unityMessagesShown < messages.size(); unityMessagesShown++) {
            System.out.println("Unity received: " + messages.get(unityMessagesShown).msg);
        }
    }

    /**
     * Takes the next started activity, which the share calls make a chooser. It prints the
     * chooser's action with the inner share intent's action, MIME type, text and stream Uri.
     */
    private static void printStartedShare(Activity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        System.out.println("started " + chooser.getAction() + " for " + share.getAction() + " " + share.getType()
                + " \"" + share.getStringExtra(Intent.EXTRA_TEXT) + "\""
                + " stream " + share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    /** Device: the user takes a screenshot, and the system tells the activity's observer. */
    private void captureScreen(Activity activity) {
        System.out.println("device: screen captured");
        // Reaches, through private fields of the platform Activity, the observer the activity
        // registered for screen captures, and calls onScreenCaptured on it.
        Object handler = ReflectionHelpers.getField(activity, "mScreenCaptureCallbackHandler");
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(handler, "mObserver"), "onScreenCaptured");
        // Idling runs work the observer posted to the main looper before the new messages are
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        printUnityMessages();
    }
}
