/*
 * Stand-in for the GDT ad SDK's global settings (no registry serves it): only what GDTAd calls.
 */
package com.qq.e.comm.managers.setting;

public class GlobalSetting {
    private static int channel;

    public static void setChannel(int channel) {
        GlobalSetting.channel = channel;
    }
}
