// Stand-in for the GCM client library's registrar: keeps the registration id in the app's private
// preferences, and asks the push service to register or unregister.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;

public final class GCMRegistrar {
    private static final String PREFS = "com.google.android.gcm";
    private static final String GSF = "com.google.android.gsf";

    /**
     * Checks nothing, while the library throws when the device or manifest cannot support GCM.
     */
    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("regId", "");
    }

    static void setRegistrationId(Context context, String id) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("regId", id).commit();
    }

    public static void register(Context context, String... senderIds) {
        Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER").setPackage(GSF);
        intent.putExtra("sender", android.text.TextUtils.join(",", senderIds));
        context.startService(intent);
    }

    public static void unregister(Context context) {
        context.startService(new Intent("com.google.android.c2dm.intent.UNREGISTER").setPackage(GSF));
    }
}
