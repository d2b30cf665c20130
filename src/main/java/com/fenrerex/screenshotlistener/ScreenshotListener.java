/*
 * Connects Unity to Android sharing and screenshot detection. The static share methods build an
 * ACTION_SEND intent, wrap it in a system chooser and launch it from Unity's current activity; the
 * image variant exposes the file through a FileProvider URI with read permission. An instance
 * keeps the activity current at construction and, on API 34 and above, registers a screen-capture
 * callback that messages a Unity object. The same callback object is kept so that stopping can
 * unregister it.
 */
package com.fenrerex.screenshotlistener;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.io.File;

public class ScreenshotListener {
    private static final String TAG = "ScreenshotListener";

    private Activity unityActivity;
    /**
     * Typed as Object so the field does not name the API 34 callback type; created once and reused
     * for register and unregister.
     */
    private Object screenCaptureCallback; // Store the callback for unregistering

    public ScreenshotListener() {
        // Access Unity’s main activity
        unityActivity = UnityPlayer.currentActivity;
    }

    public static void startActivityIfNotNull(Activity activity, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        // A null intent is skipped silently, but a null activity is not checked and would throw.
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    public static void shareText(String text) {
        Activity currentActivity = UnityPlayer.currentActivity;

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);

        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // A null title makes the chooser use the system default title.
        Intent chooser = Intent.createChooser(shareIntent, null);

        startActivityIfNotNull(currentActivity, chooser);
    }

    public static void shareTextAndImage(String text, String screenshotPath) {
        Activity currentActivity = UnityPlayer.currentActivity;
        Context context = currentActivity.getApplicationContext();

        File screenshotFile = new File(screenshotPath);
        // The authority is the package name plus ".provider" and must match a provider declared
        // for the app whose paths cover screenshotPath, or getUriForFile throws
        // IllegalArgumentException.
        Uri photoURI = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".provider",
                screenshotFile
        );

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);

        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Setting ClipData together with the read grant lets the chosen app open the URI; the
        // grant is repeated on the chooser so it passes through it.
        shareIntent.setClipData(ClipData.newUri(context.getContentResolver(), "screenshot", photoURI));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(shareIntent, null);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivityIfNotNull(currentActivity, chooser);
    }

    public void startDetectingScreenshots() {
        // The screen-capture callback API exists only from API 34; on older versions detection
        // just logs a warning.
        if (Build.VERSION.SDK_INT >= 34) {
            if (screenCaptureCallback == null) {
                screenCaptureCallback = Api34Wrapper.createCallback();
            }
            Api34Wrapper.register(unityActivity, screenCaptureCallback);
        } else {
            Log.w(TAG, "Screenshot detection API not available on this Android version.");
        }
    }

    public void stopDetectingScreenshots() {
        // The field is not cleared, so a later start registers the same callback object again.
        if (Build.VERSION.SDK_INT >= 34 && screenCaptureCallback != null) {
            Api34Wrapper.unregister(unityActivity, screenCaptureCallback);
        }
    }

    // This inner class is only loaded if SDK >= 34
    private static class Api34Wrapper {

        static Object createCallback() {
            return new Activity.ScreenCaptureCallback() {
                @Override
                public void onScreenCaptured() {
                    Log.d(TAG, "Screenshot detected!");
                    // An empty argument is sent because the Unity side only needs the event
                    // itself.
                    UnityPlayer.UnitySendMessage("ScreenshotManager", "OnScreenshotTaken", "");
                }
            };
        }

        static void register(Activity activity, Object callbackObj) {
            Handler handler = new Handler(Looper.getMainLooper());
            // handler::post serves as the Executor, so onScreenCaptured runs on the main thread.
            activity.registerScreenCaptureCallback(handler::post, (Activity.ScreenCaptureCallback) callbackObj);
        }

        static void unregister(Activity activity, Object callbackObj) {
            activity.unregisterScreenCaptureCallback((Activity.ScreenCaptureCallback) callbackObj);
        }
    }
}
