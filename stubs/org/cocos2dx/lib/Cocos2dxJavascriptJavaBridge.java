/*
 * Stand-in for the Cocos2d-x engine's script bridge. There is no script engine here: the script
 * handed to the game is logged, so what reaches the game can be read.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String value) {
        Log.i("Cocos2dxJavascriptJavaBridge", value);
    }
}
