/*
 * Thin static wrappers that pass a tag and message straight to android.util.Log at the info,
 * warning and error levels.
 */
package com.pellalix.system;

import android.util.Log;

public class YYLog {
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warning(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
