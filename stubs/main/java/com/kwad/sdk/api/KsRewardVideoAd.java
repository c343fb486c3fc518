/*
 * Stand-in for the Kuaishou ad SDK's reward video ad (no registry serves it, and the ad service
 * is not rebuilt): it has a random ECPM and is enabled until shown. Showing it plays nothing: it
 * runs the play, reward and dismiss callbacks in order and logs what a real ad would have played.
 */
package com.kwad.sdk.api;

import android.app.Activity;
import android.util.Log;

import java.util.Random;

public class KsRewardVideoAd {
    private final KsScene scene;
    private final int ecpm = 100 + new Random().nextInt(900);
    private boolean enabled = true;
    private RewardAdInteractionListener listener;

    public interface RewardAdInteractionListener {
        void onAdClicked();

        void onPageDismiss();

        void onVideoPlayError(int code, int extra);

        void onVideoPlayEnd();

        void onVideoSkipToEnd(long playDuration);

        void onVideoPlayStart();

        void onRewardVerify();

        void onRewardStepVerify(int taskType, int currentTaskStatus);
    }

    KsRewardVideoAd(KsScene scene) {
        this.scene = scene;
    }

    public boolean isAdEnable() {
        return enabled;
    }

    public int getECPM() {
        return ecpm;
    }

    public void setRewardAdInteractionListener(RewardAdInteractionListener listener) {
        this.listener = listener;
    }

    /** The second argument, a play config, is not used by the stand-in. */
    public void showRewardVideoAd(Activity activity, Object videoPlayConfig) {
        enabled = false;
        Log.i("KsStandIn", "play posId=" + scene.posId + " orientation=" + scene.screenOrientation
                + " extra=" + scene.rewardCallbackExtraData);
        if (listener == null) return;
        listener.onVideoPlayStart();
        listener.onRewardVerify();
        listener.onVideoPlayEnd();
        listener.onPageDismiss();
    }
}
