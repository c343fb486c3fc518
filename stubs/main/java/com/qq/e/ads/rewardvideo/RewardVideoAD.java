/*
 * Stand-in for the GDT ad SDK's reward video ad (no registry serves it, and the ad service is not
 * rebuilt): only what GDTAd calls. A position id that is a number loads at once, with a random
 * ECPM level; the cached ad expires after a fixed time. Showing it plays nothing: it runs the
 * show, reward and close callbacks in order and logs what a real ad would have played.
 */
package com.qq.e.ads.rewardvideo;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.VideoAdValidity;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class RewardVideoAD {
    private static final String TAG = "GDTStandIn";
    private static final long EXPIRE_MILLIS = 30 * 60 * 1000;
    private static final int VIDEO_DURATION_MILLIS = 15000;

    private final String posId;
    private final RewardVideoADListener listener;
    private final boolean volumeOn;
    private ServerSideVerificationOptions options;
    private boolean cached;
    private boolean showed;
    private long expireTimestamp;
    private String ecpmLevel;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener, boolean volumeOn) {
        this.posId = posId;
        this.listener = listener;
        this.volumeOn = volumeOn;
    }

    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        this.options = options;
    }

    public void loadAD() {
        cached = false;
        if (posId == null || !posId.matches("\\d+")) {
            listener.onError(new AdError(4001, "invalid posId: " + posId));
            return;
        }
        cached = true;
        showed = false;
        expireTimestamp = SystemClock.elapsedRealtime() + EXPIRE_MILLIS;
        ecpmLevel = String.valueOf(100 + new Random().nextInt(900));
        listener.onADLoad();
        listener.onVideoCached();
    }

    public VideoAdValidity checkValidity() {
        if (!cached) return VideoAdValidity.NONE_CACHE;
        if (showed) return VideoAdValidity.SHOWED;
        if (SystemClock.elapsedRealtime() > expireTimestamp) return VideoAdValidity.OVERDUE;
        return VideoAdValidity.VALID;
    }

    public void showAD(Activity activity) {
        showed = true;
        String transId = UUID.randomUUID().toString().replace("-", "");
        Log.i(TAG, "play posId=" + posId + " volumeOn=" + volumeOn + " userId=" + options.userId
                + " customData=" + options.customData + " transId=" + transId);
        listener.onADShow();
        listener.onADExpose();
        Map<String, Object> reward = new HashMap<>();
        reward.put("transId", transId);
        listener.onReward(reward);
        listener.onVideoComplete();
        listener.onADClose();
    }

    public String getECPMLevel() {
        return ecpmLevel;
    }

    public int getVideoDuration() {
        return cached ? VIDEO_DURATION_MILLIS : 0;
    }

    public long getExpireTimestamp() {
        return expireTimestamp;
    }
}
