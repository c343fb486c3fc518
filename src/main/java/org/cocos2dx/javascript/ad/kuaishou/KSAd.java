/*
 * Connects the Kuaishou ad SDK to the Cocos game layer for two kinds of ad: rewarded videos,
 * driven through the ADAgent overrides, and feed ads, driven through static methods. Each kind
 * keeps one entity per position id in a static map. The entity is created on first use and then
 * reused, so its state outlives any single call or KSAd instance. Rewarded entities move through
 * AdStatus values as load and playback callbacks arrive, and they report through the KSAd onAd*
 * methods. Feed entities keep a queue of loaded ads and report to JavaScript by evaluating
 * window.ks.* calls. Feed views go into one tagged FrameLayout over the activity content and are
 * changed only through runOnUiThread.
 */
package org.cocos2dx.javascript.ad.kuaishou;

import android.app.Activity;
import android.app.Application;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kwad.sdk.api.KsAdSDK;
import com.kwad.sdk.api.KsFeedAd;
import com.kwad.sdk.api.KsLoadManager;
import com.kwad.sdk.api.KsRewardVideoAd;
import com.kwad.sdk.api.KsScene;
import com.kwad.sdk.api.SdkConfig;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.cocos2dx.javascript.NativeUtils;
import org.cocos2dx.javascript.SDKWrapper;
import org.cocos2dx.javascript.ad.ADAgent;
import org.cocos2dx.javascript.ad.ADAgentPlatform;
import org.cocos2dx.javascript.ad.AdStatus;

public class KSAd extends ADAgent {

    private static final String TAG = "KSAd_Log";
    private static final String KS_FEED_AD_TAG = "ks_feed_ad_layout_tag";
    /**
     * Rewarded entities keyed by the raw position id string. The map is static, so every KSAd
     * instance shares it. getECPMLevel looks keys up with String.valueOf(long), so an entry stored
     * under "0123" is not found for id 123.
     */
    private static final HashMap<String,KsRewardVideoAdEntity> expressRewardVideoADMap = new HashMap<>();
    /**
     * Feed entities keyed by position id. getFeedAdEntity adds entries lazily and the shown code
     * never removes them.
     */
    private static final HashMap<String,KsFeedAdEntity> expressFeedAdMap = new HashMap<>();

    @Override
    public void init(Application application, String adAppId) {
        // Sets the platform tag before the SDK is initialised with the application context.
        platform = ADAgentPlatform.KUAI_SHOU;
        KsAdSDK.init(application, new SdkConfig.Builder().appId(adAppId).appName("").showNotification(true).debug(true).build());
        Log.d(TAG, "ksSdk_init: ");
    }

    /**
     * Static alternative to init that takes its context from SDKWrapper. It does not set platform.
     */
    public static void initSDK(String appId) {
        SdkConfig skConfig = new SdkConfig.Builder()
                .appId(appId)
                .appName("")
                .showNotification(true)
                .debug(true)
                .build();
        KsAdSDK.init(SDKWrapper.getInstance().getContext(), skConfig);
    }

    //加载激励视频
    @Override
    public void loadAd(String posId,String seatId,String uid,String uuid) {
        // A loaded and SDK-enabled ad short-circuits the request. An existing entity keeps the
        // seatId, uid and uuid from its first creation, so later calls with another uid do not
        // update it.
        if (canShowAd(posId)) {            //广告加载完成可以播放,不需要重新加载
            Log.i(TAG,"广告加载完成可以播放了,不需要重新加载,posId:"+posId);
            return;
        }
        Log.i(TAG,"Load Ad for pos: " + posId);
        KsRewardVideoAdEntity mKsRewardVideoAdEntity =  expressRewardVideoADMap.get(posId);
        if (mKsRewardVideoAdEntity == null) {
            mKsRewardVideoAdEntity =  new KsRewardVideoAdEntity(posId,seatId,uid,uuid,this);
            expressRewardVideoADMap.put(posId, mKsRewardVideoAdEntity);
        }
        mKsRewardVideoAdEntity.loadAd();
    }

    //显示激励视频
    @Override
    public boolean showAd(String posId) {
        // Returns false when no load was ever requested for posId. Otherwise the entity decides.
        Log.i(TAG,"Show Ad: " + posId);
        KsRewardVideoAdEntity mKsRewardVideoAdEntity =  expressRewardVideoADMap.get(posId);
        if (mKsRewardVideoAdEntity != null) {
            return mKsRewardVideoAdEntity.showAd();
        } else {
            return false;
        }
    }

    @Override
    public boolean canShowAd(String posId) {
        KsRewardVideoAdEntity mKsRewardVideoAdEntity =  expressRewardVideoADMap.get(posId);
        if (mKsRewardVideoAdEntity != null) {
            return mKsRewardVideoAdEntity.canShowAd();
        } else {
            return false;
        }
    }

    //返回ecpm
    public static String getECPMLevel(long id) {
        // Returns "" when no entity exists for the id, and "0" when the entity holds no loaded ad.
        String ecpm = "";
        KsRewardVideoAdEntity mKsRewardVideoAdEntity =  expressRewardVideoADMap.get(String.valueOf(id));
        if (mKsRewardVideoAdEntity != null) {
            ecpm = String.valueOf(mKsRewardVideoAdEntity.getECPM());
        }
        Log.i(TAG,"获取ecpm : " + ecpm);
        return ecpm;
    }


    @Override
    public void destroyRewardAd(String posId) {
        // Resets the entity to NEW_CREATE but keeps it in the map, so a later loadAd can reuse it.
        KsRewardVideoAdEntity mKsRewardVideoAdEntity =  expressRewardVideoADMap.get(posId);
        if (mKsRewardVideoAdEntity != null) {
            mKsRewardVideoAdEntity.destroyRewardAd();
        }
    }

    /**
     * The load is skipped inside the entity while a request is running or ads are already queued.
     */
    public static void preLoadFeedAd(String posId){
        Log.d(TAG,"preLoadFeedAd " + posId);
        KsFeedAdEntity mKsFeedAdEntity = getFeedAdEntity(posId);
        mKsFeedAdEntity.loadAd();

    }

    public static void showFeedAd(String posId){
        Log.d(TAG,"showFeedAd " + posId);
        KsFeedAdEntity mKsFeedAdEntity = getFeedAdEntity(posId);
        // The flag is set before show so that, if show only starts a load, onFeedAdLoad displays
        // the ad when it arrives.
        mKsFeedAdEntity.needShowAd = true;
        mKsFeedAdEntity.show();
    }

    public static void hideFeedAd(String posId){
        Log.d(TAG,"hideFeedAd " + posId);
        KsFeedAdEntity mKsFeedAdEntity = getFeedAdEntity(posId);
        // Clearing the flag stops an in-flight load from displaying its ad when it completes.
        mKsFeedAdEntity.needShowAd = false;
        mKsFeedAdEntity.hide();
    }

    public static void destroyFeedAd(String posId){
        Log.d(TAG,"destroyFeedAd " + posId);
        KsFeedAdEntity mKsFeedAdEntity = getFeedAdEntity(posId);
        // The flag is cleared first, so an ad reloaded by destroy is queued but not displayed.
        mKsFeedAdEntity.needShowAd = false;
        mKsFeedAdEntity.destroy();
    }

    /**
     * True as soon as at least one ad is queued, whether or not it is on screen.
     */
    private static boolean checkFeedAdReady(String posId){
        Log.d(TAG,"checkFeedAdReady " + posId);
        KsFeedAdEntity mKsFeedAdEntity = getFeedAdEntity(posId);
        return mKsFeedAdEntity.isAdReady();
    }

    /**
     * Get-or-create, so every feed method accepts a position id that was never preloaded.
     */
    private static KsFeedAdEntity getFeedAdEntity(String posId){
        KsFeedAdEntity mKsFeedAdEntity = expressFeedAdMap.get(posId);
        if(mKsFeedAdEntity == null){
            mKsFeedAdEntity = new KsFeedAdEntity(posId);
            expressFeedAdMap.put(posId, mKsFeedAdEntity);
        }
        return mKsFeedAdEntity;
    }

    static class KsFeedAdEntity {

        /**
         * Null when the id string is not numeric. loadAd then refuses to request ads.
         */
        private Long posId;
        public boolean needShowAd;
        /**
         * Guards against a second request while one is outstanding. Every callback path resets it.
         */
        private boolean isLoading = false;
        /**
         * Set by the click callback and consumed by show or hide, which then swap in a fresh ad.
         */
        private boolean clicked;    //是否点击了广告，点击广告后，消失时会去重新拉取广告

        /**
         * Queue of loaded ads. Its head is the next one to display, and only destroy removes
         * entries.
         */
        private final List<KsFeedAd> ksFeedAdList = new ArrayList<>();
        @Nullable
        private KsFeedAd showingFeedAd;

        public KsFeedAdEntity(String posId){
            try{
                this.posId = Long.parseLong(posId);
            }catch (NumberFormatException ignored){
                Log.e(TAG,"广告位id必须是数字类型");
            }
        }

        public void loadAd(){

            // Requests run only to refill an empty queue, so repeated preload or show calls do not
            // stack requests.
            if(isLoading || !ksFeedAdList.isEmpty()) return;
            if(posId == null){
                Log.e(TAG,"广告位id必须是数字类型");
                return;
            }
            Log.d(TAG,"start load feed ad: " + posId);
            isLoading = true;
            // Asks for up to two ads per request, so one can stay queued while the other is shown.
            KsScene scene = new KsScene.Builder(posId).adNum(2).build();
            KsAdSDK.getLoadManager().loadConfigFeedAd(scene, new KsLoadManager.FeedAdListener() {
                @Override
                public void onError(int code, String msg) {
                    Log.e(TAG, "loadConfigFeedAd onError(). code:" + code + " msg:" + msg);
                    isLoading = false;
                    // posId is a Long concatenated into the script, so JavaScript receives it as a
                    // numeric literal.
                    NativeUtils.evalJavaScriptString("window.ks" +
                            ".onNativeAdLoadFail("+ posId+");");
                }

                @Override
                public void onFeedAdLoad(@Nullable List<KsFeedAd> list) {
                    // A null or empty result is reported to JavaScript the same way as an SDK
                    // error.
                    if(list == null || list.isEmpty()){
                        Log.w(TAG,"loadConfigFeedAd onFeedAdLoad. ad length: 0");
                        isLoading = false;
                        NativeUtils.evalJavaScriptString("window.ks" +
                                ".onNativeAdLoadFail("+ posId+");");
                    }else{
                        // Loaded is reported before the ads are queued. If every entry is null,
                        // the queue stays empty even though success was sent.
                        NativeUtils.evalJavaScriptString("window.ks" +
                                ".onNativeAdLoaded("+ posId+");");
                        for(KsFeedAd feedAd : list){
                            if(feedAd == null) continue;
                            ksFeedAdList.add(feedAd);
                        }
                        Log.d(TAG,"loadConfigFeedAd onFeedAdLoad. ad length:" + ksFeedAdList.size());

                        isLoading = false;
                        // Completes a show that was requested while the load was still running.
                        if(needShowAd) show();
                    }
                }
            });
        }

        public void show(){
            // A clicked ad is never shown again. destroy removes it and refills an empty queue,
            // and then the code falls through to show the next queued ad, if one exists. With an
            // empty queue and no click, a load starts and the callback shows the ad through
            // needShowAd.
            if(clicked){
                clicked = false;
                destroy();
            }else if(ksFeedAdList.isEmpty()){
                loadAd();
                return;
            }
            // Stops here when destroy has just started a refill or nothing is queued.
            if(isLoading || ksFeedAdList.isEmpty()) return;
            // The listener is attached only once per ad, so repeated show calls after hide reuse
            // the same ad and listener.
            if(showingFeedAd == null){
                showingFeedAd = ksFeedAdList.get(0);
                showingFeedAd.setAdInteractionListener(new KsFeedAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked() {
                        Log.d(TAG,"KsFeedAd onAdClicked: 广告点击回调");
                        // Marks this ad for replacement the next time the game calls show or hide.
                        clicked = true;
                        NativeUtils.evalJavaScriptString("window.ks" +
                                ".onNativeAdClick("+ posId+");");
                    }

                    @Override
                    public void onAdShow() {
                        Log.d(TAG,"KsFeedAd onAdShow: 广告曝光回调");
                    }

                    @Override
                    public void onDislikeClicked() {
                        Log.d(TAG,"KsFeedAd onDislikeClicked: 广告不喜欢回调");
                        NativeUtils.evalJavaScriptString("window.ks" +
                                ".onNativeAdCloseButtonTapped("+ posId+");");
                    }

                    @Override
                    public void onDownloadTipsDialogShow() {
                        Log.d(TAG,"KsFeedAd onDownloadTipsDialogShow: 广告展示下载合规弹窗");
                    }

                    @Override
                    public void onDownloadTipsDialogDismiss() {
                        Log.d(TAG,"KsFeedAd onDownloadTipsDialogDismiss: 广告关闭下载合规弹窗");
                    }
                });
            }

            // The view helper builds a view only when the container is empty. Otherwise it only
            // makes the existing view visible again.
            showFeedAdView(showingFeedAd);
        }

        public void hide() {
            // A clicked ad is destroyed instead of just hidden, so the next show uses another ad.
            if(clicked){
                destroy();
                clicked = false;
            }else{
                hideFeedAdView();
            }

        }

        public void destroy(){
            // View removal is posted to the UI thread, so it may run after the queue changes
            // below.
            removeFeedAdView();
            if(showingFeedAd != null){
                ksFeedAdList.remove(showingFeedAd);
                showingFeedAd = null;
            }
            if(ksFeedAdList.isEmpty()){
                // Refills the queue as soon as it empties, so an ad is usually ready for the next
                // show.
                loadAd();
            }
        }

        public boolean isAdReady(){
            return !ksFeedAdList.isEmpty();
        }

    }

    /**
     * Looks up the tagged root inside the content view. The first call creates a full-screen root
     * with a bottom-aligned child that is 100 px high, and the child's height is reset later in
     * showFeedAdView. Later calls return child 0 of that root, which is the same ad container.
     */
    private static FrameLayout getFeedAdViewContainer(Activity activity){
        ViewGroup group = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        View view = group.findViewWithTag(KS_FEED_AD_TAG);
        if (view == null) {
            //添加一个布局
            FrameLayout rootLayout = new FrameLayout(activity);
            rootLayout.setTag(KS_FEED_AD_TAG);
            int matchParent  = FrameLayout.LayoutParams.MATCH_PARENT;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(matchParent, matchParent);
            params.gravity = Gravity.END | Gravity.BOTTOM;
            group.addView(rootLayout, params);
            FrameLayout viewGroup = new FrameLayout(activity);//广告视图容器
            params = new FrameLayout.LayoutParams(matchParent, 100);
            params.gravity = Gravity.END | Gravity.BOTTOM;
            rootLayout.addView(viewGroup, params);

            return viewGroup;
        }else {
            return (FrameLayout)((FrameLayout)view).getChildAt(0);
        }
    }


    private static void showFeedAdView(KsFeedAd feedAd){

        // The SDKWrapper context must be an Activity. The work is posted with runOnUiThread
        // because callers include SDK callbacks and JavaScript bridge calls.
        Activity activity = (Activity) SDKWrapper.getInstance().getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout viewGroup = getFeedAdViewContainer(activity);
                viewGroup.setVisibility(View.VISIBLE);
                // A new feed view is inflated only into an empty container. This keeps a hidden
                // view in place across hide and show and avoids stacking duplicates.
                if(viewGroup.getChildCount() == 0){
                    View mFeedView = feedAd.getFeedView(SDKWrapper.getInstance().getContext());
                    // Leaves the container visible but empty when the SDK returns no view.
                    if (mFeedView == null) {
                        Log.e(TAG, "run: 广告非模版类型为空");
                        return;
                    }

                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.START | Gravity.TOP;
                    viewGroup.addView(mFeedView,params);

                    FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) viewGroup.getLayoutParams();
                    // 获取宽高，计算view的高度
                    Point outPoint = new Point();
                    activity.getWindowManager().getDefaultDisplay().getSize(outPoint);
                    int screenWidth = outPoint.x;
                    // The container height scales with screen width. For example, a width of 1080
                    // gives 1080 * 106 / 375 = 305.28, which is truncated to 305 px.
                    float viewHeight = screenWidth * 106f / 375;
                    layoutParams.height = (int) viewHeight;
                    viewGroup.setLayoutParams(layoutParams);
                }
            }
        });
    }

    private static void removeFeedAdView(){
        Activity activity = (Activity) SDKWrapper.getInstance().getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout viewGroup = getFeedAdViewContainer(activity);
                // Emptying the container makes the next showFeedAdView inflate a new view.
                viewGroup.removeAllViews();
            }
        });
    }

    private static void hideFeedAdView(){
        Activity activity = (Activity) SDKWrapper.getInstance().getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout viewGroup = getFeedAdViewContainer(activity);
                // GONE keeps the child view, so a later show only toggles visibility back on.
                viewGroup.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Rewarded video state per position id. loadAd, showAd and the SDK callbacks all read and
     * write status, and canShowAd and loadAd use it to decide whether to act.
     */
    static class KsRewardVideoAdEntity {
        private KsRewardVideoAd mKsRewardVideoAd;
        private String transId;
        private AdStatus status = AdStatus.NEW_CREATE;   //逻辑状态变更
        private KSAd ksAd;
        /**
         * Stays 0 when the id string cannot be parsed, and requests are then built with 0.
         */
        private long posId;
        private String seatId;
        private String uid;
        private String uuid;
        public KsRewardVideoAdEntity(String posId, String seatId,String uid,String uuid,KSAd ksAd){
            this.ksAd = ksAd;
            try {
                this.posId = Long.parseLong(posId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.seatId = seatId;
            this.uid = uid;
            this.uuid = uuid;
        }

        public boolean isAdEnable() {
            if (mKsRewardVideoAd != null) {
                return mKsRewardVideoAd.isAdEnable();
            } else {
                return false;
            }
        }

        /**
         * Lowercase hex MD5 of the content. Single-digit bytes are zero-padded, so byte 0x0A
         * becomes "0a" rather than "a", which keeps the result at 32 characters. Null or empty
         * input returns "".
         */
        private String md5(String content) {
            if (TextUtils.isEmpty(content)) return "";
            try {
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] messageDigest = md.digest(content.getBytes());
                StringBuilder hexString = new StringBuilder();
                for (byte b : messageDigest) {
                    String hex = Integer.toHexString(0xFF & b);
                    if(hex.length() == 1){
                        hex = "0" + hex;
                    }
                    hexString.append(hex);
                }
                return hexString.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }

            return "";
        }

        public void loadAd() {
            //1.0判断是否有广告可以加载或者展示,有直接返回
            switch (status) {
                case LOAD_FINISH:
                case SHOW_FINISH:
                case LOADING:
                case SHOWING:
                case PER_SHOW:
                    Log.i(TAG,"广告加载完成可以播放了,不需要重新加载,posId:"+posId);
                    return;
            }

            //2.0加载广告
            destroyRewardAd();
            status = AdStatus.LOADING;

            Map<String,String> extraMap = new HashMap<>();
            // Passes the user id to the SDK's reward callback data under the key thirdUserId.
            extraMap.put("thirdUserId",uid);
            // A new transaction id for each load: the MD5 of uid, the current millisecond time and
            // a random number from 0 to 9999, joined with "-". onRewardVerify passes it on to
            // onVideoRewarded.
            transId = md5(uid+"-"+new Date().getTime()+"-"+new Random().nextInt(10000));
            KsScene scene = new KsScene.Builder(posId)
                    .screenOrientation(1) // 激励视频的横竖屏
                   .rewardCallbackExtraData(extraMap)
                    .build();
            KsAdSDK.getLoadManager().loadRewardVideoAd(scene, new KsLoadManager.RewardVideoAdListener() {
                @Override
                public void onError(int code, String msg) {
                    status = AdStatus.LOAD_ERROR;
                    Log.i(TAG, "onError: 激励视频广告请求失败 posid= " + posId);
                    Log.i(TAG, "onError: 激励视频广告请求失败 code=" + code+" msg="+msg);
                    ksAd.onAdError(""+posId,""+code);
                }

                @Override
                public void onRequestResult(int adNumber) {
                    Log.i(TAG, "onRequestResult: 激励视频广告请求填充 posId=" + posId+" adNumber="+adNumber);
                }

                @Override
                public void onRewardVideoAdLoad(@Nullable List<KsRewardVideoAd> list) {
                    if(list != null && list.size() > 0){
                        Log.i(TAG, "onRewardVideoAdLoad: 激励视频广告请求成功 posId=" + posId);
                        status = AdStatus.LOAD_FINISH;
                        // Only the first returned ad is kept.
                        mKsRewardVideoAd = list.get(0);
                    }else {
                        Log.i(TAG, "onRewardVideoAdLoad: 激励视频广告返回条数位0 posId=" + posId);
                        status = AdStatus.LOAD_ERROR;
                        ksAd.onAdError(""+posId,"noAd");
                    }

                }
            });
        }

        public boolean showAd() {
            if (isAdEnable()) {
                // The listener is attached on every show, so callbacks always update this entity's
                // current status.
                mKsRewardVideoAd.setRewardAdInteractionListener(new KsRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdClicked() {
                        Log.i(TAG, "onAdClicked: 激励视频广告点击 posId=" + posId);
                        ksAd.onAdClick(""+posId);
                    }


                    @Override
                    public void onPageDismiss() {
                        // CLOSED is not in loadAd's skip list, so the next loadAd fetches a new
                        // ad.
                        status = AdStatus.CLOSED;
                        Log.i(TAG, "onPageDismiss: 激励视频广告关闭 posId=" + posId);
                        ksAd.onAdClosed(""+posId);
                    }

                    @Override
                    public void onVideoPlayError(int code, int extra) {
                        status = AdStatus.SHOW_ERROR;
                        Log.i(TAG, "onVideoPlayError: 激励视频广告播放出错 posId=" + posId);
                        Log.i(TAG, "onVideoPlayError: 激励视频广告播放出错 code=" + code+" extra="+extra);
                        ksAd.onAdError(""+posId,""+code);
                    }

                    @Override
                    public void onVideoPlayEnd() {
                        // SHOW_FINISH is in loadAd's skip list, so a reload waits until close or
                        // destroyRewardAd changes the status.
                        status = AdStatus.SHOW_FINISH;
                        Log.i(TAG, "onVideoPlayEnd: 激励视频广告播放完成 posId=" + posId);
                    }

                    @Override
                    public void onVideoSkipToEnd(long l) {
                        status = AdStatus.SHOW_FINISH;
                        Log.i(TAG, "onVideoSkipToEnd: 激励视频广告跳 posId=" + posId);
                    }

                    @Override
                    public void onVideoPlayStart() {
                        status = AdStatus.SHOWING;
                        Log.i(TAG, "onVideoPlayStart: 激励视频广告播放开始 posId=" + posId);
                    }

                    @Override
                    public void onRewardVerify() {
                        Log.i(TAG, "onRewardVerify: 激励视频广告获取激励 posId=" + posId+" transId="+transId+" ecpm="+getECPM());
                        // Reports the reward with the transId created at load time and the eCPM of
                        // the current ad.
                        ksAd.onVideoRewarded(""+posId,transId,""+getECPM());
                    }

                    @Override
                    public void onRewardStepVerify(int taskType, int currentTaskStatus) {
                        Log.i(TAG, "onRewardStepVerify: 激励视频广告分阶段获取激励 posId=" + posId);
                        Log.i(TAG, "onRewardStepVerify: 激励视频广告分阶段获取激励 taskType=" + taskType+" currentTaskStatus="+currentTaskStatus);
                    }
                });
                // Set before playback starts, so canShowAd returns false and loadAd skips for this
                // position while the ad is being shown.
                status = AdStatus.PER_SHOW;
                mKsRewardVideoAd.showRewardVideoAd((Activity) SDKWrapper.getInstance().getContext(), null);
                return true;
            }
            return false;
        }

        public boolean canShowAd() {
            // Both the entity's logical status and the SDK's own enable check must pass.
            if (status == AdStatus.LOAD_FINISH) {
                return isAdEnable();
            } else {
                return false;
            }
        }

        /**
         * Falls back to 0 when nothing is loaded, and getECPMLevel passes that on as the string
         * "0".
         */
        public int getECPM() {
            if(mKsRewardVideoAd != null)
                return mKsRewardVideoAd.getECPM();
            else
                return 0;
        }

        public void destroyRewardAd() {
            Log.i(TAG, "destroyRewardAd: 激励视频广告销毁 posId=" + posId);
            // Clearing the ad makes isAdEnable false, and NEW_CREATE lets the next loadAd request
            // a new ad.
            mKsRewardVideoAd = null;
            status = AdStatus.NEW_CREATE;
        }
    }
}
