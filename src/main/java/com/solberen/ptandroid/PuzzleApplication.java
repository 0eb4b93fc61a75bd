/*
 * Stores the application context statically at process start, starts TestFlight and logs
 * low-memory warnings.
 */
package com.solberen.ptandroid;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.testflightapp.lib.TestFlight;

public class PuzzleApplication extends Application {

    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        TestFlight.takeOff(this, "YOUR_TESTFLIGHT_APP_TOKEN");
    }

    @Override
    public void onLowMemory() {
    	Log.w("PuzzleTrooper", "Low Memory Warning");
    }

    /**
     * Returns null until onCreate has run.
     */
    public static Context getAppContext() {
        return PuzzleApplication.context;
    }
}
