// Stand-in for the cocos2d-x engine's Cocos2dxActivity: an Activity that keeps itself in `me`, keeps
// the saved state and the GL view, and logs what the game would receive through its native calls.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Cocos2dxActivity extends Activity {
    public static final String TAG = "Cocos2dxActivity";
    public static Context me = null;
    public Bundle savedInstanceState;
    protected Cocos2dxGLSurfaceView mGLView;
    protected String packageName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState = savedInstanceState;
        me = this;
    }

    public Cocos2dxGLSurfaceView getGLView() {
        return mGLView;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public static void nativeSetDeviceRegistrationId(String deviceId) {
        Log.i(TAG, "nativeSetDeviceRegistrationId " + deviceId);
    }

    public static void nativeWebViewCallback(String url) {
        Log.i(TAG, "nativeWebViewCallback " + url);
    }

    public static void nativeWebViewDidStartLoadCallback() {
        Log.i(TAG, "nativeWebViewDidStartLoadCallback");
    }

    public static void nativeWebViewDidFinishLoadCallback() {
        Log.i(TAG, "nativeWebViewDidFinishLoadCallback");
    }
}
