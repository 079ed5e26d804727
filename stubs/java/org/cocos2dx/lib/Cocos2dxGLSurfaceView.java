/*
 * Stand-in for the cocos2d-x engine's game view (org.cocos2dx.lib.Cocos2dxGLSurfaceView), which no
 * registry serves. It draws nothing; queueEvent runs events in order on a GL thread of its own, as
 * the engine's renderer thread does.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

public class Cocos2dxGLSurfaceView extends View {
    private static Cocos2dxGLSurfaceView sInstance = null;

    private final Handler mGLHandler;
    private boolean mMultipleTouchEnabled = true;

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        HandlerThread glThread = new HandlerThread("GLThread");
        glThread.start();
        mGLHandler = new Handler(glThread.getLooper());
        sInstance = this;
    }

    public static Cocos2dxGLSurfaceView getInstance() {
        return sInstance;
    }

    public void queueEvent(Runnable event) {
        mGLHandler.post(event);
    }

    /**
     * The value is only stored; nothing here handles touches as the engine's view does.
     */
    public void setMultipleTouchEnabled(boolean enabled) {
        mMultipleTouchEnabled = enabled;
    }
}
