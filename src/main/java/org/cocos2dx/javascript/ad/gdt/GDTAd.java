/*
 * Rewarded-video agent for the GDT SDK that keeps one RewardVideoAD per position id in a static
 * map shared by all instances. loadAd creates the ad on first use and reuses it afterwards,
 * calling loadAD again unless the cached ad is already valid. showAd and canShowAd both call the
 * ad's checkValidity, and only the VALID state shows the ad or reports it ready. SDK listener
 * events go to the inherited ADAgent callbacks, which report reward, click, close and error to
 * window.gdt once init has set the platform.
 */
package org.cocos2dx.javascript.ad.gdt;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.ads.rewardvideo.ServerSideVerificationOptions;
import com.qq.e.comm.managers.GDTAdSdk;
import com.qq.e.comm.managers.setting.GlobalSetting;
import com.qq.e.comm.util.AdError;
import com.qq.e.comm.util.VideoAdValidity;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.javascript.SDKWrapper;
import org.cocos2dx.javascript.ad.ADAgent;
import org.cocos2dx.javascript.ad.ADAgentPlatform;
import org.json.JSONObject;

public class GDTAd extends ADAgent {
    private static String TAG = "GDTAd_Log";
    /**
     * Keyed by posId; because it is static, entries outlive the agent that created them, and a
     * later GDTAd sees the same ads.
     */
    private static final HashMap<String, RewardVideoAD> expressRewardVideoADMap = new HashMap<>();
    /**
     * Handed to each ad built after setVolumeOn; an ad already built keeps its setting.
     */
    private boolean volumeOn = true;
    /**
     * Setting platform to GDT routes the inherited callbacks to window.gdt.
     */
    public void init(Application application, String appid) {
        platform = ADAgentPlatform.GDT;
        Log.d(TAG, "initSdk: " + "--------------------");
        GDTAdSdk.init(application, appid);
        GlobalSetting.setChannel(3);
    }

    /**
     * Skips the request when the cached ad is VALID. Otherwise an ad that was shown, expired or
     * never cached is reloaded on the same object. seatId, uid and uuid only matter the first time
     * a posId is seen, because they are set into the ad when it is created.
     */
    public void loadAd(final String posId,String seatId,String uid,String uuid) {
        if (canShowAd(posId)){
            Log.i(TAG,"广告加载完成可以播放了,不需要重新加载,posId:"+ posId);
            return;
        }
        Log.i(TAG, "Load Ad for pos: " + posId);

            if (!expressRewardVideoADMap.containsKey(posId)) {
                RewardVideoAD expressRewardVideoAD = createExpressRewardVideoAd(posId,seatId,uid,uuid);
                expressRewardVideoADMap.put(posId, expressRewardVideoAD);
            }
            RewardVideoAD expressRewardVideoAD = expressRewardVideoADMap.get(posId);
            expressRewardVideoAD.loadAD();

    }

    /**
     * The listener looks the ad up in the map by posId rather than capturing it, so it relies on
     * loadAd having stored the returned ad under the same key before loadAD triggers any event.
     */
    private RewardVideoAD createExpressRewardVideoAd(final String posId,String seatId,String uid,String uuid) {
        Context context = SDKWrapper.getInstance().getContext();
        RewardVideoAD rewardVideoAD = new RewardVideoAD(context, posId, new RewardVideoADListener() {
            @Override
            public void onADLoad() {
                Log.i(TAG, "onAdLoaded: " + posId);
            }

            @Override
            public void onVideoCached() {
                Log.i(TAG, "onVideoCached: " + posId);
                RewardVideoAD rewardVideoAD = expressRewardVideoADMap.get(posId);
                String ecpm = rewardVideoAD.getECPMLevel();
            }

            @Override
            public void onADShow() {
                RewardVideoAD rewardVideoAD = expressRewardVideoADMap.get(posId);
                String ecpm = rewardVideoAD.getECPMLevel();

                Log.i(TAG, "onShow: " + posId+",ecpm =" + ecpm);
            }

            @Override
            public void onADExpose() {
                Log.i(TAG, "onExpose: " + posId);
            }

            @Override
            public void onReward(Map<String, Object> map) {
                // transId comes from the SDK's reward map and is forwarded with the ad's eCPM
                // level to the JavaScript reward callback.
                String transId = (String) map.get("transId");
                RewardVideoAD rewardVideoAD = expressRewardVideoADMap.get(posId);
                String ecpm = rewardVideoAD.getECPMLevel();

                Log.i(TAG, "onReward , posId : " + posId + " tarnsId："+transId+ ",ecpm =" + ecpm);
                onVideoRewarded(posId,transId,ecpm);
            }

            @Override
            public void onADClick() {
                Log.i(TAG, "onClick: " + posId);
                onAdClick(posId);
            }

            @Override
            public void onVideoComplete() {
                Log.i(TAG, "onVideoComplete: " + posId);
            }

            @Override
            public void onADClose() {
                Log.i(TAG, "onClose: " + posId);
                onAdClosed(posId);
            }

            @Override
            public void onError(AdError adError) {
                Log.d(TAG, "onError: " + posId);
                Log.d(TAG, "onError: code = " + adError.getErrorCode() + ", msg = " + adError.getErrorMsg());
                // The numeric error code is turned into text by string concatenation before being
                // forwarded.
                onAdError(posId,adError.getErrorCode()+"");
            }
        }, volumeOn);

        // The custom data is a JSON object with the keys seatId and uuid; a null value leaves its
        // key out. If building the object throws, the empty initial value is used instead.
        String customData ="";
        try {
            JSONObject object = new JSONObject();
            object.put("seatId",seatId);
            object.put("uuid",uuid);

            customData = object.toString();
        }catch (Exception e){
            Log.i(TAG,e.getLocalizedMessage());
        }
        Log.i(TAG,"加载广告 uid:" + uid + "  seatId:" + seatId + "  uuid:" + uuid +" customData :"+ customData);
        // Attaches the custom data, and uid as the user id, for server-side reward verification.
        ServerSideVerificationOptions options = new ServerSideVerificationOptions.Builder()
                .setCustomData(customData).setUserId(uid).build();
        rewardVideoAD.setServerSideVerificationOptions(options);
        return rewardVideoAD;
    }

    /**
     * Only a VALID ad is shown. SHOWED, OVERDUE and NONE_CACHE are logged and return false, as
     * does a posId with no cached ad. A shown ad stays in the map, so a later loadAd sees SHOWED
     * and reloads it.
     */
    public boolean showAd(String posId) {
        Log.i(TAG, "Show Ad: " + posId);
        if (expressRewardVideoADMap.containsKey(posId)) {
            final RewardVideoAD rewardVideoAD = expressRewardVideoADMap.get(posId);
            VideoAdValidity validity = rewardVideoAD.checkValidity();
            switch (validity) {
                case VALID:
                    // The cast requires SDKWrapper's context to be an Activity.
                    Activity activity = (Activity) SDKWrapper.getInstance().getContext();
                    rewardVideoAD.showAD(activity);
                    return true;
                case SHOWED:
                    Log.i(TAG, "广告已经展示过了！");
                    return false;
                case OVERDUE:
                    Log.i(TAG, "广告已经过期！");
                    return false;
                case NONE_CACHE:
                    Log.i(TAG, "广告素材未缓存成功！");
                    return false;
            }
        }

        return false;
    }

    /**
     * Runs the same check as showAd without showing anything: the non-VALID cases fall out of the
     * switch to the final false.
     */
    public boolean canShowAd(String posId){
        if (expressRewardVideoADMap.containsKey(posId)) {
            final RewardVideoAD rewardVideoAD = expressRewardVideoADMap.get(posId);
            VideoAdValidity validity =  rewardVideoAD.checkValidity();


            switch (validity){
                case VALID:
                    return true;
                case SHOWED:
                case OVERDUE:
                case NONE_CACHE:
            }
        }
        return false;
    }
    /**
     * Returns the cached ad's eCPM level; an absent posId and a null level both come back as the
     * empty string.
     */
    public String getECPMLevel(String posId) {
        String ret = "";
        if (expressRewardVideoADMap.containsKey(posId)) {
            RewardVideoAD rewardVideoAD = expressRewardVideoADMap.get(posId);
            ret = rewardVideoAD != null ? rewardVideoAD.getECPMLevel() : null;
            if (ret == null) {
                ret = "";
            }
        }
        Log.i(TAG, "获取ecpm : " + ret);
        return ret;
    }

    /**
     * Returns 0 when no ad is cached for posId.
     */
    public int getVideoDuration(String posId) {
        int ret = 0;
        if (expressRewardVideoADMap.containsKey(posId)) {
            RewardVideoAD rewardVideoAD = expressRewardVideoADMap.get(posId);
            ret = rewardVideoAD != null ? rewardVideoAD.getVideoDuration() : 0;
        }
        Log.i(TAG,"获取广告时长："+ret);
        return ret;
    }

    /**
     * Removing the entry is the only way to get a new RewardVideoAD for a posId. The next loadAd
     * then builds one with new seatId, uid and uuid and the current volumeOn.
     */
    public void destroyRewardAd(String posId) {
        if (expressRewardVideoADMap.containsKey(posId)) {
            expressRewardVideoADMap.remove(posId);
        }
    }

    /**
     * Despite the name, returns the ad's expire timestamp from getExpireTimestamp, or 0 when no ad
     * is cached.
     */
    public long getAdExpireDuration(String posId){
        long ret = 0;
        if (expressRewardVideoADMap.containsKey(posId)){
            RewardVideoAD rewardVideoAD = expressRewardVideoADMap.get(posId);
            Log.i(TAG,"激励视频过期时间戳："+ rewardVideoAD.getExpireTimestamp());

            ret = rewardVideoAD.getExpireTimestamp();
        }
        return  ret;
    }

    public void setVolumeOn(boolean volumeOn) {
        this.volumeOn = volumeOn;
    }


}
