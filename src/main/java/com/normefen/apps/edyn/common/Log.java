/*
 * Static wrapper over android.util.Log at debug, error and info levels. String.valueOf turns a
 * null message into the text "null" before it reaches the platform call. The Throwable-only forms
 * log an empty message together with the stack trace.
 */
package com.normefen.apps.edyn.common;

/**
 * Project logger: forwards to android.util.Log and tolerates null messages.
 */
public final class Log {

    private Log() {
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, String.valueOf(msg), tr);
    }

    public static void d(String tag, Throwable tr) {
        android.util.Log.d(tag, "", tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, String.valueOf(msg), tr);
    }

    public static void e(String tag, Throwable tr) {
        android.util.Log.e(tag, "", tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, String.valueOf(msg));
    }
}
