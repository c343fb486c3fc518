/*
 * Stand-in for the Kuaishou ad SDK's ad loader (no registry serves it, and the ad service is not
 * rebuilt): a scene whose position id is above 0 loads at once (one reward ad, or the scene's
 * adNum feed ads); any other fails with an error.
 */
package com.kwad.sdk.api;

import java.util.ArrayList;
import java.util.List;

public class KsLoadManager {
    private static final int ERROR_NOT_INIT = 40001;
    private static final int ERROR_BAD_POS_ID = 40003;

    public interface RewardVideoAdListener {
        void onError(int code, String msg);

        void onRequestResult(int adNumber);

        void onRewardVideoAdLoad(List<KsRewardVideoAd> list);
    }

    public interface FeedAdListener {
        void onError(int code, String msg);

        void onFeedAdLoad(List<KsFeedAd> list);
    }

    public void loadRewardVideoAd(KsScene scene, RewardVideoAdListener listener) {
        if (!KsAdSDK.isInitialized()) {
            listener.onError(ERROR_NOT_INIT, "sdk not initialized");
        } else if (scene.posId <= 0) {
            listener.onError(ERROR_BAD_POS_ID, "invalid posId: " + scene.posId);
        } else {
            List<KsRewardVideoAd> ads = new ArrayList<>();
            ads.add(new KsRewardVideoAd(scene));
            listener.onRequestResult(ads.size());
            listener.onRewardVideoAdLoad(ads);
        }
    }

    public void loadConfigFeedAd(KsScene scene, FeedAdListener listener) {
        if (!KsAdSDK.isInitialized()) {
            listener.onError(ERROR_NOT_INIT, "sdk not initialized");
        } else if (scene.posId <= 0) {
            listener.onError(ERROR_BAD_POS_ID, "invalid posId: " + scene.posId);
        } else {
            List<KsFeedAd> ads = new ArrayList<>();
            for (int i = 0; i < scene.adNum; i++) {
                ads.add(new KsFeedAd(scene.posId));
            }
            listener.onFeedAdLoad(ads);
        }
    }
}
