/*
 * Stand-in for the GDT ad SDK (no registry serves it): only what GDTAd calls. It keeps the app id
 * it is started with; the ads themselves come from the RewardVideoAD stand-in.
 */
package com.qq.e.comm.managers;

import android.content.Context;

public class GDTAdSdk {
    private static String appId;

    public static void init(Context context, String appId) {
        GDTAdSdk.appId = appId;
    }
}
