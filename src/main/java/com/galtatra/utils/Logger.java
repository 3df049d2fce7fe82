/*
 * Sends each message both to the Crashlytics log, which is attached to later crash reports, and to
 * logcat at debug or error level. The Crashlytics instance is fetched once when the class loads
 * and shared by every call.
 */
package com.galtatra.utils;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Logger {

    private static final FirebaseCrashlytics CRASHLYTICS = FirebaseCrashlytics.getInstance();

    public static void log(String tag, String message) {
        CRASHLYTICS.log(message);
        Log.d(tag, message);
    }

    public static void error(String tag, String message, Throwable t) {
        // Only the message goes to Crashlytics; the throwable reaches logcat alone.
        CRASHLYTICS.log(message);
        Log.e(tag, message, t);
    }

    public static void error(String tag, String message) {
        CRASHLYTICS.log(message);
        Log.e(tag, message);
    }
}
