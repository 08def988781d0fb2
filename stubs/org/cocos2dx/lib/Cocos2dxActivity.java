/*
 * Stand-in for the Cocos2d-x engine's activity, which is not rebuilt here: it shows a plain
 * GLSurfaceView with no renderer, and runs GL-thread work on the main thread, as there is no GL
 * thread.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private GLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGLSurfaceView = new GLSurfaceView(this);
        setContentView(mGLSurfaceView);
    }

    public GLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    public void runOnGLThread(Runnable runnable) {
        // Runs on the UI thread, unlike Cocos2d-x, which queues it on the GL renderer thread.
        runOnUiThread(runnable);
    }
}
