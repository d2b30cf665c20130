/*
 * Returns the package name of the activity stored by setUnityActivity; if that was never called,
 * the exception is caught and null is returned.
 */
package com.fenrerex.crackedappchecker;

import android.app.Activity;

public class CrackedAppChecker {

    private static Activity unityActivity;

    public static void setUnityActivity(Activity activity) {
        unityActivity = activity;
    }

    public static String getPackageName() {
        try {
            unityActivity.getPackageManager();

            return unityActivity.getPackageName();
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }
}
