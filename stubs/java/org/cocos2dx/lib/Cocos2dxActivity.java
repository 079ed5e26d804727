/*
 * Stand-in for the cocos2d-x engine's activity base (org.cocos2dx.lib.Cocos2dxActivity), which no
 * registry serves. It loads the game's native library (here the native stand-in built from
 * stubs/native/game.c), makes the game's view and hands activity results to the listeners
 * registered with Cocos2dxHelper. It renders nothing.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

public abstract class Cocos2dxActivity extends Activity {
    private Cocos2dxGLSurfaceView mGLSurfaceView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The name is fixed here; the engine's activity reads it from android.app.lib_name
        // meta-data.
        System.loadLibrary("game");
        Cocos2dxHelper.sActivity = this;
        mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
        setContentView(mGLSurfaceView);
    }

    public Cocos2dxGLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (PreferenceManager.OnActivityResultListener listener : Cocos2dxHelper.sOnActivityResultListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
