/*
 * Keeps one process-wide Context in a static field; setContext must run before any caller of
 * getContext, which otherwise gets null.
 */
package com.pellalix.android;

import android.content.Context;

/**
 * Holds the Context that the app hands to the library once, before YYSystem.getInstance().
 */
public class ActivityManager {
    private static Context context = null;

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static Context getContext() {
        return context;
    }
}
