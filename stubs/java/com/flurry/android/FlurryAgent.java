// Stand-in for the Flurry analytics SDK: keeps the context whose session is open.
package com.flurry.android;

import android.content.Context;

public class FlurryAgent {
    public static Context session;
    public static boolean captureUncaughtExceptions;

    public static void setCaptureUncaughtExceptions(boolean capture) {
        captureUncaughtExceptions = capture;
    }

    /**
     * Ignores the key; Flurry would start reporting under it.
     */
    public static void onStartSession(Context context, String apiKey) {
        session = context;
    }

    public static void onEndSession(Context context) {
        if (session == context) {
            session = null;
        }
    }
}
