/*
 * Stand-in for the Cocos2d-x engine's helper, which no registry serves: only what NativeUtils
 * calls. There is no renderer here, so the calling thread stands in for the engine's GL thread.
 */
package org.cocos2dx.lib;

public class Cocos2dxHelper {
    public static void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
