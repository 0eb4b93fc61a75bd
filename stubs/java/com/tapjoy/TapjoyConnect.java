// Stand-in for the Tapjoy ad SDK: keeps the app id of the last connect request.
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {
    public static String appId;

    public static void requestTapjoyConnect(Context context, String id, String secretKey) {
        appId = id;
    }
}
