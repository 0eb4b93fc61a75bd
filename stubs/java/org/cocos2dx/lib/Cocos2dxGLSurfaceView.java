// Stand-in for the cocos2d-x engine's GL view: a GLSurfaceView without a GL thread. Queued events
// run on the main looper after the current UI work, and onResume draws one frame.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {
    private final Handler glThread = new Handler(Looper.getMainLooper());
    private Cocos2dxRenderer renderer;
    private Cocos2dxEditText textField;
    private WebView webView;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
    }

    /**
     * Only kept here; cocos2d-x also calls setRenderer, which starts the GL thread.
     */
    public void setCocos2dxRenderer(Cocos2dxRenderer renderer) {
        this.renderer = renderer;
    }

    public void setTextField(Cocos2dxEditText textField) {
        this.textField = textField;
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void queueEvent(Runnable r) {
        glThread.post(r);
    }

    @Override
    public void onResume() {
        if (renderer != null) {
            renderer.onDrawFrame(null);
        }
    }

    /**
     * No-op, where GLSurfaceView would pause rendering.
     */
    @Override
    public void onPause() {
    }
}
