/*
 * Waits for the splash by advancing the main looper in 500 ms steps, at most 20 of them. It then
 * prints the splash's final state, the whole view tree depth-first with each view's class, size
 * and visibility, and the native calls.
 */
package com.solberen.ptandroid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The app in its host (README: mvn test -Dtest=Launch): Robolectric launches PuzzleActivity as
 * Android would on a device with GLES 2, waits until the splash has gone, and prints the screen and
 * the calls that reached native code.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() {
        // Sends Android log output to standard output, so it shows up alongside the printed
        // report.
        ShadowLog.stream = System.out;
        PuzzleActivity activity = TestSupport.launch(0x20000).setup().get();
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The splash is the last child of the game's root view, drawn over the others.
        View splash = screen.getChildAt(screen.getChildCount() - 1);
        // At most 20 rounds of 500 ms give the splash 10 seconds of looper time; the loop stops as
        // soon as the splash is not VISIBLE.
        for (int i = 0; i < 20 && splash.getVisibility() == View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // Anything but GONE, including INVISIBLE, is reported as still shown.
        System.out.println("Splash " + (splash.getVisibility() == View.GONE ? "gone" : "still shown") + "; on screen:");
        print(activity.getWindow().getDecorView(), "  ");
        System.out.println("Calls that reached native code: " + TestSupport.nativeCalls());
    }

    private static void print(View view, String indent) {
        // Indents two more spaces per level of depth and marks every view that is not VISIBLE as
        // hidden.
        System.out.println(indent + view.getClass().getName() + " " + view.getWidth() + "x" + view.getHeight()
                + (view.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
