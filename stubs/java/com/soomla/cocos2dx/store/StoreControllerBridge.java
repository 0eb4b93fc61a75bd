// Stand-in for Soomla's cocos2d-x store bridge (billing): keeps the view and the activity that it
// is given, and logs each activity result, handling none, as a store where nothing was paid.
package com.soomla.cocos2dx.store;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.util.Log;

public class StoreControllerBridge {
    public static GLSurfaceView glView;
    public static Activity activity;

    public static void initialize(GLSurfaceView view, Activity owner) {
        glView = view;
        activity = owner;
    }

    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("StoreControllerBridge", "handleActivityResult " + requestCode);
        return false;
    }
}
