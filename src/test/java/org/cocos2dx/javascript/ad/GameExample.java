/*
 * Runs the ad bridge and BFTrack through one session and prints each result. The session covers
 * GDT reward videos on two positions with the volume turned off between them, and a GDT load
 * failure. It then covers Kuaishou reward videos and a failure, a Kuaishou feed-ad cycle on two
 * positions, and finally login, tracking, arrange calls and clearCache against a
 * TrackServerStandIn. Scripts are printed section by section, and the printed counter keeps the
 * place across sections.
 */
package org.cocos2dx.javascript.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.drasaro.adtrack.BFTrackManager;
import com.drasaro.adtrack.standin.TrackServerStandIn;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.TTApplication;
import org.cocos2dx.javascript.TestApp;
import org.cocos2dx.javascript.ad.gdt.GDTAd;
import org.cocos2dx.javascript.ad.kuaishou.KSAd;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * The README's example: `mvn -q test -Dtest=GameExample`. Android (Robolectric) starts the app
 * from its manifest; then this class plays the game scripts' part, calling the ad bridge as the
 * scripts do and printing the scripts that came back, and the app's part for BFTrack, against the
 * server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample {
    /**
     * Index of the first script not yet printed; TestApp.scripts() returns the whole list each
     * time.
     */
    private int printed;

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        System.out.println("started " + activity.getClass().getSimpleName() + " in " + TTApplication.action.getClass().getSimpleName());
        System.out.println("\n== GDT reward video");
        ADBridge.initGDTSDK("1110000001");
        // The cast holds only after initGDTSDK, which made a GDT agent the bridge's agent.
        GDTAd gdt = (GDTAd) ADBridge.getInstance().mADAgent;
        rewardVideos("1001");
        // Affects ads loaded from here on: 1001's reload keeps the volume on, and the 1002 play
        // logs volumeOn=false.
        gdt.setVolumeOn(false);
        rewardVideos("1002");
        // 9999 was never loaded, so it prints an empty level and two zeros.
        for (String posId : new String[]{"1001", "1002", "9999"}) {
            System.out.println("GDTAd " + posId + ": getECPMLevel=\"" + gdt.getECPMLevel(posId) + "\" getVideoDuration="
                    + gdt.getVideoDuration(posId) + " getAdExpireDuration=" + gdt.getAdExpireDuration(posId));
        }
        for (ShadowLog.LogItem play : ShadowLog.getLogsForTag("GDTStandIn")) {
            System.out.println("GDT stand-in " + play.msg);
        }
        ADBridge.loadAd("", "seat-x", "player-1", "uuid-x");
        printScripts();

        System.out.println("\n== Kuaishou reward video");
        ADBridge.initKSSDK("90010");
        rewardVideos("2001", "2002");
        System.out.println("KSAd.getECPMLevel(2001) = " + KSAd.getECPMLevel(2001) + ", (2002) = " + KSAd.getECPMLevel(2002));
        ADBridge.loadAd("abc", "seat-x", "player-1", "uuid-x");
        printScripts();

        System.out.println("\n== Kuaishou feed ad");
        KSAd.initSDK("90010");
        // Reflection is needed because checkFeedAdReady is private.
        Method checkFeedAdReady = KSAd.class.getDeclaredMethod("checkFeedAdReady", String.class);
        checkFeedAdReady.setAccessible(true);
        for (String posId : new String[]{"3001", "3002"}) {
            KSAd.preLoadFeedAd(posId);
            System.out.println("checkFeedAdReady(" + posId + ") = " + checkFeedAdReady.invoke(null, posId));
            KSAd.showFeedAd(posId);
            // The tagged layout in the content view holds the ad container as its first child.
            ViewGroup container = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)
                    .findViewWithTag("ks_feed_ad_layout_tag")).getChildAt(0);
            System.out.println("feed view shown, container height " + container.getLayoutParams().height);
            KSAd.hideFeedAd(posId);
            System.out.println("after hideFeedAd, container " + (container.getVisibility() == View.GONE ? "GONE" : "visible"));
            KSAd.showFeedAd(posId);
            View ad = container.getChildAt(0);
            // After a click, hide removes the ad, so the following show builds a different view.
            ad.performClick();
            KSAd.hideFeedAd(posId);
            KSAd.showFeedAd(posId);
            System.out.println("after a click, hide and show, another ad shown: " + (container.getChildAt(0) != ad));
            ((ViewGroup) container.getChildAt(0)).getChildAt(1).performClick();
            KSAd.destroyFeedAd(posId);
            System.out.println("after destroyFeedAd, views in container: " + container.getChildCount());
            printScripts();
        }

        System.out.println("\n== BFTrack against the server stand-in");
        TrackServerStandIn server = new TrackServerStandIn()
                .addApp("10001", "track-key-0123456789", "convert-1", "aid-1", "account-1", "AD_REWARD")
                .addArrangeApp("20001", "arrange-key-42")
                .start();
        BFTrackManager sdk = BFTrackManager.getInstance();
        sdk.resetTrackUrl(server.trackUrl());
        sdk.resetArrangeUrl(server.arrangeUrl());
        print("Init", callback -> sdk.Init(activity, "10001", "track-key-0123456789", callback));
        System.out.println("convertId=" + sdk.getConvertId() + " aid=" + sdk.getAid() + " accountId=" + sdk.getAccountId() + " oaid=" + sdk.getOaid());
        sdk.trackAdEvent(300);
        // Tracking has no callback, so this polls up to 100 times, 50 ms apart, for the server's
        // count.
        for (int i = 0; i < 100 && server.trackedEvents("10001", sdk.getOaid()) < 1; i++) Thread.sleep(50);
        System.out.println("trackAdEvent(300): events the server counted: " + server.trackedEvents("10001", sdk.getOaid()));
        print("arrangeLogin", callback -> sdk.arrangeLogin("20001", "arrange-key-42", callback));
        String params = "{\"scene\":\"level-end\",\"transid\":\"t-1\",\"ecpm\":300,\"clk\":0}";
        print("arrangeAdTrack", callback -> sdk.arrangeAdTrack(params, callback));
        // Called twice with the same params so the printed view count rises by one.
        print("arrangeAdTrack", callback -> sdk.arrangeAdTrack(params, callback));
        print("clearCache", sdk::clearCache);
        // A negative count means the server no longer knows the device.
        System.out.println("device known to the server after clearCache: " + (server.trackedEvents("10001", sdk.getOaid()) >= 0));
        server.stop();
    }

    /**
     * For each position: load, then show twice (the second show is refused), and print the
     * scripts. Then destroy and load again to show that the position becomes showable again.
     */
    private void rewardVideos(String... posIds) {
        for (String posId : posIds) {
            ADBridge.loadAd(posId, "seat-" + posId, "player-1", "uuid-" + posId);
            System.out.println("canShowAd(" + posId + ") = " + ADBridge.canShowAd(posId));
            System.out.println("showAd(" + posId + ") = " + ADBridge.showAd(posId));
            System.out.println("showAd(" + posId + ") again = " + ADBridge.showAd(posId));
            printScripts();
            ADBridge.destroyRewardAd(posId);
            ADBridge.loadAd(posId, "seat-" + posId, "player-1", "uuid-" + posId);
            System.out.println("after destroyRewardAd and loadAd, canShowAd(" + posId + ") = " + ADBridge.canShowAd(posId));
        }
    }

    private void printScripts() {
        List<String> scripts = TestApp.scripts();
        for (; printed < scripts.size(); printed++) {
            System.out.println("  script: " + scripts.get(printed));
        }
    }

    /**
     * Waits like the tests' call() helper, but prints the flag and message as "name -> flag, msg".
     */
    private static void print(String name, Consumer<BFTrackManager.CompleteCallback> call) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        call.accept((isSuccess, msg) -> result.complete(isSuccess + ", " + msg));
        System.out.println(name + " -> " + result.get(10, TimeUnit.SECONDS));
    }
}
