/*
 * Stand-in for the Cocos2d-x engine's Cocos2dxActivity (the engine is not part of this project).
 * It holds the frame layout with the game view and the members the app calls; there is no native
 * engine and no GL thread behind it.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

public abstract class Cocos2dxActivity extends Activity {
    private static Context sContext;
    protected FrameLayout mFrameLayout;

    public static Context getContext() {
        return sContext;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.addView(onCreateView());
        setContentView(mFrameLayout);
    }

    public abstract Cocos2dxGLSurfaceView onCreateView();

    // The engine queues this to its GL thread; without one it runs at once.
    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }

    // The engine styles the status bar icons; the stand-in leaves the window as it is.
    protected void setStatusBarContrastStyle(boolean lightIcons) {
    }
}
