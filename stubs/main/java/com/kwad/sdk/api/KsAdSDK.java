/*
 * Stand-in for the Kuaishou ad SDK's entry point (no registry serves it, and the ad service is
 * not rebuilt): only what KSAd calls. Loads made before init fail with an error.
 */
package com.kwad.sdk.api;

import android.content.Context;
import android.util.Log;

public class KsAdSDK {
    private static SdkConfig config;
    private static final KsLoadManager loadManager = new KsLoadManager();

    public static void init(Context context, SdkConfig sdkConfig) {
        config = sdkConfig;
        Log.i("KsStandIn", "init appId=" + sdkConfig.appId);
    }

    static boolean isInitialized() {
        return config != null;
    }

    public static KsLoadManager getLoadManager() {
        return loadManager;
    }
}
