/*
 * Stand-in for the Cocos2d-x engine's script bridge, which no registry serves: there is no script
 * runtime here, so each script it is given is logged under the tag "JsBridge" instead of run. A
 * run's log shows what reached the game's scripts.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "JsBridge";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
