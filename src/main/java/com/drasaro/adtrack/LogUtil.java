/*
 * Sends SDK log output under one tag; debug and warning messages appear only when BFTrackManager's
 * debug flag is on, while errors are always logged.
 */
package com.drasaro.adtrack;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "BFTrackSDK";

    public static void LogDebug(String msg){
        if (BFTrackManager.getInstance().isDebug()) {
            Log.d(TAG,msg);
        }
    }

    public static void LogError(String msg){
        Log.e(TAG,msg);
    }

    public static void LogWrong(String msg){
        if (BFTrackManager.getInstance().isDebug()) {
            Log.w(TAG,msg);
        }
    }
}
