// Stand-in for the MobileAppTracker ad-attribution SDK: keeps its ids, and logs the install.
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
    private final String advertiserId;
    private String siteId;

    public MobileAppTracker(Context context, String advertiserId, String key) {
        this.advertiserId = advertiserId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    public int trackInstall() {
        Log.i("MobileAppTracker", "trackInstall " + advertiserId + " " + siteId);
        return 1;
    }
}
