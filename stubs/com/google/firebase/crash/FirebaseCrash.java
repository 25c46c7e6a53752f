package com.google.firebase.crash;

import android.util.Log;

/**
 * Stand-in for Firebase Crash Reporting: log lines and reported errors go to Android's log under
 * the tag "FirebaseCrash".
 */
public class FirebaseCrash {
    private static final String TAG = "FirebaseCrash";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void report(Throwable t) {
        Log.e(TAG, "Reported error", t);
    }
}
