/*
 * Static entry points that route ad requests to one current ADAgent held by a lazily created
 * singleton. initGDTSDK or initKSSDK builds the matching agent and initializes it. Until one of
 * them has run, loadAd and destroyRewardAd do nothing, and showAd and canShowAd return false.
 */
package org.cocos2dx.javascript.ad;

import org.cocos2dx.javascript.TTApplication;
import org.cocos2dx.javascript.ad.gdt.GDTAd;
import org.cocos2dx.javascript.ad.kuaishou.KSAd;

public class ADBridge {
    private static ADBridge _instance;
    ADAgent mADAgent;

    private ADBridge() {
    }

    public static ADBridge getInstance() {
        if (null == _instance)
            _instance = new ADBridge();

        return _instance;
    }

    /**
     * Replaces any earlier agent; init receives TTApplication.action as the Application.
     */
    public void initAgent(ADAgent agent,String appid) {
        mADAgent = agent;
        mADAgent.init(TTApplication.action,appid);
    }


    public static void initGDTSDK(String appid) {
        ADBridge.getInstance().initAgent(new GDTAd(),appid);
    }

    public static void initKSSDK(String appid) {
        ADBridge.getInstance().initAgent(new KSAd(),appid);
    }


    /**
     * Each static call re-reads the singleton's agent, so it reaches whichever agent was installed
     * last.
     */
    public static void loadAd(String posId,String seatId,String uid,String uuid) {
        if (ADBridge.getInstance().mADAgent == null)
            return;

        ADBridge.getInstance().mADAgent.loadAd( posId, seatId, uid, uuid);
    }

    public static boolean showAd(String posId) {
        if (ADBridge.getInstance().mADAgent == null)
            return false;

        return ADBridge.getInstance().mADAgent.showAd(posId);
    }

    public static boolean canShowAd(String posId) {
        if (ADBridge.getInstance().mADAgent == null)
            return false;

        return ADBridge.getInstance().mADAgent.canShowAd(posId);
    }

    public static void destroyRewardAd(String posId) {
        if (ADBridge.getInstance().mADAgent == null)
            return;

        ADBridge.getInstance().mADAgent.destroyRewardAd(posId);
    }



}
