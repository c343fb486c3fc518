package org.cocos2dx.javascript;

import android.content.Context;

/**
 * Holds the game's Activity for the ad SDKs, which cast getContext() to an Activity.
 */
public class SDKWrapper {
    private static SDKWrapper mInstance;
    private Context mainActive;

    public static SDKWrapper getInstance() {
        if (null == mInstance)
            mInstance = new SDKWrapper();

        return mInstance;
    }

    public void init(Context context) {
        mainActive = context;
    }

    public Context getContext() {
        return mainActive;
    }
}
