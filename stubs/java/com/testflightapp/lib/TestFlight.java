// Stand-in for the TestFlight SDK: keeps the token that the app took off with.
package com.testflightapp.lib;

import android.app.Application;

public class TestFlight {
    public static String appToken;

    public static void takeOff(Application application, String token) {
        appToken = token;
    }
}
