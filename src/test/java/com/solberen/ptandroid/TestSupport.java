/*
 * Helpers shared by the Robolectric tests. launch sets the OpenGL ES version that the device
 * reports, then builds PuzzleActivity. await alternates short sleeps with draining the main looper
 * until background work shows its result. nativeCalls reads back the info log lines written under
 * the two tags it filters on.
 */
package com.solberen.ptandroid;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Launches PuzzleActivity as Android would, and waits for work on other threads. */
public final class TestSupport {

    /**
     * reqGlEsVersion holds the major version in its upper 16 bits and the minor version in its
     * lower 16, so 0x20000 reads as 2.0. The controller comes back with no lifecycle step run, so
     * each caller chooses how far to drive the activity.
     */
    public static ActivityController<PuzzleActivity> launch(int glEsVersion) {
        ConfigurationInfo info = new ConfigurationInfo();
        info.reqGlEsVersion = glEsVersion;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(info);
        return Robolectric.buildActivity(PuzzleActivity.class);
    }

    /** Runs the main looper until the condition holds; fails after 10 seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Sleeping gives background threads time to progress. idle then runs what they have
            // posted to the main looper, so a condition that depends on a main-thread callback can
            // turn true.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** What reached native code (the library stand-in logs under "native"), and the engine's calls. */
    public static List<String> nativeCalls() {
        // Idling first lets calls that are still posted to the main looper write their log lines
        // before the logs are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> calls = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only INFO items under the two tags count, and they are kept in the order logged.
            // ShadowLog keeps every line of the current test, so calls made earlier in the test
            // stay in the list.
            if (item.type == Log.INFO && (item.tag.equals("native") || item.tag.equals("Cocos2dxActivity"))) {
                calls.add(item.msg);
            }
        }
        return calls;
    }
}
