/*
 * Writes the kit's messages to logcat under one tag, at the Android priority that each LogType
 * carries.
 */
package com.welvelin.android.utility.logger;

import android.util.Log;

/**
 * The kit's log, written to logcat at the priority of its type.
 */
public class Logger {

    private static final String TAG = "WelvelinKit";

    public enum LogType {
        /**
         * ERROR is the only type, so every message is logged at Log.ERROR.
         */
        ERROR(Log.ERROR);

        private final int priority;

        LogType(int priority) {
            this.priority = priority;
        }
    }

    public static void log(LogType type, String message) {
        Log.println(type.priority, TAG, message);
    }

    public static void log(LogType type, String message, Throwable t) {
        // The stack trace follows the message after a newline, and both go out in one println
        // call.
        Log.println(type.priority, TAG, message + '\n' + Log.getStackTraceString(t));
    }
}
