/*
 * Forwards log lines and throwables to Firebase Crash reporting. reportError and reportCrash make
 * the same report call.
 */
package com.galvilio.strangers.ui;

import com.google.firebase.crash.FirebaseCrash;

final public class Logger {
    public static void log(int priority, String tag, String message) {
        // Each line is written as "tag (Ppriority): message".
        FirebaseCrash.log("" + tag + " (P" + priority + "): " + message);
    }

    public static void reportError(Throwable e) {
        FirebaseCrash.report(e);
    }

    public static void reportCrash(Throwable e) {
        FirebaseCrash.report(e);
    }
}
