// Stand-in for the Crittercism crash-reporting SDK: keeps the app id, the user name and the
// breadcrumbs that it is given.
package com.crittercism.app;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Crittercism {
    public static String appId;
    public static String username;
    public static final List<String> breadcrumbs = new ArrayList<String>();

    /**
     * Only keeps the id; Crittercism starts crash reporting here.
     */
    public static void initialize(Context context, String id) {
        appId = id;
    }

    public static void setUsername(String name) {
        username = name;
    }

    public static void leaveBreadcrumb(String breadcrumb) {
        breadcrumbs.add(breadcrumb);
    }
}
