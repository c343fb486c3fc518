/*
 * Base for ad platform agents: subclasses implement loading and showing per position id and, in
 * init, set platform, which picks the JavaScript object the shared callback methods report to.
 * Each callback builds a script string and passes it to NativeUtils.evalJavaScriptString, aimed at
 * window.gdt for GDT and window.ks for KUAI_SHOU. Any other platform value, including the default
 * UNKNOWN, matches no case and sends nothing.
 */
package org.cocos2dx.javascript.ad;

import android.app.Application;

import org.cocos2dx.javascript.NativeUtils;

public abstract class ADAgent {
    /**
     * Stays UNKNOWN until a subclass's init assigns it, so events raised before init reach no
     * script.
     */
    public ADAgentPlatform platform = ADAgentPlatform.UNKNOWN;

    public abstract void init(Application application, String appId);

    public abstract void loadAd(String posId,String seatId,String uid,String uuid);

    public abstract boolean showAd(String posId);

    public abstract boolean canShowAd(String posId);

    public abstract void destroyRewardAd(String posId);

    /**
     * posId and code are spliced in without quotes, so posId "5" with code "4001" on GDT yields
     * window.gdt.native_onRewardVideoLoadFailed(5,4001);
     */
    public void onAdError(String posId, String code) {
        switch (platform) {
            case GDT: {
                NativeUtils.evalJavaScriptString("window.gdt.native_onRewardVideoLoadFailed(" + posId + "," + code + ");");
            }
            break;
            case KUAI_SHOU: {
                NativeUtils.evalJavaScriptString("window.ks.native_onRewardVideoLoadFailed(" + posId + "," + code + ");");
            }
            break;
        }
    }

    public void onAdClosed(String posId) {
        switch (platform) {
            case GDT: {
                NativeUtils.evalJavaScriptString("window.gdt.native_onRewardVideoClosed(" + posId + ");");
            }
            break;
            case KUAI_SHOU: {
                NativeUtils.evalJavaScriptString("window.ks.native_onRewardVideoClosed(" + posId + ");");
            }
            break;
        }
    }

    /**
     * Unlike posId, transId and ecpm are wrapped in double quotes: posId "5", transId "t1" and
     * ecpm "100" on GDT yield window.gdt.native_onRewardVideoRewarded(5, "t1" , "100");
     */
    public void onVideoRewarded(String posId, String transId, String ecpm) {
        switch (platform) {
            case GDT: {
                NativeUtils.evalJavaScriptString("window.gdt.native_onRewardVideoRewarded(" + posId + ", \"" + transId + "\" , \"" + ecpm + "\");");
            }
            break;
            case KUAI_SHOU: {
                NativeUtils.evalJavaScriptString("window.ks.native_onRewardVideoRewarded(" + posId + ", \"" + transId + "\" , \"" + ecpm + "\");");
                break;
            }
        }
    }

    public void onAdClick(String posId){
        switch (platform) {
            case GDT: {
                NativeUtils.evalJavaScriptString("window.gdt.native_onADClick();");
            }
            break;
            case KUAI_SHOU: {
                NativeUtils.evalJavaScriptString("window.ks.native_onADClick();");
                break;
            }
        }
    }


}
