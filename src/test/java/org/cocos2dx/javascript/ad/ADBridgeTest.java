/*
 * Robolectric tests of ADBridge's reward-video flow for the GDT and Kuaishou agents, plus the
 * script callbacks of a bare agent. Each test starts a fresh app, so no agent or loaded ad carries
 * over, and checks the scripts sent to the game in order. Loads complete before loadAd returns
 * here, so canShowAd is checked straight after.
 */
package org.cocos2dx.javascript.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.cocos2dx.javascript.TestApp;
import org.cocos2dx.javascript.ad.gdt.GDTAd;
import org.cocos2dx.javascript.ad.kuaishou.KSAd;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ADBridgeTest {

    @Before
    public void start() throws Exception {
        TestApp.start();
    }

    @Test
    public void gdtRewardVideoRewardsClosesAndReloads() {
        ADBridge.initGDTSDK("1110000001");
        ADBridge.loadAd("1001", "s1", "user1", "u1");
        ADBridge.loadAd("1002", "s2", "user1", "u2");
        assertTrue(ADBridge.canShowAd("1001"));
        assertTrue(ADBridge.canShowAd("1002"));

        // One show sends two scripts, the reward then the close. The reward script carries the
        // position, a token of word characters and the ad's ECPM level.
        assertTrue(ADBridge.showAd("1001"));
        String ecpm = ((GDTAd) ADBridge.getInstance().mADAgent).getECPMLevel("1001");
        List<String> scripts = TestApp.scripts();
        assertEquals(2, scripts.size());
        assertTrue(scripts.get(0), scripts.get(0).matches(
                "window\\.gdt\\.native_onRewardVideoRewarded\\(1001, \"\\w+\" , \"" + ecpm + "\"\\);"));
        assertEquals("window.gdt.native_onRewardVideoClosed(1001);", scripts.get(1));
        // Each loaded ad shows once; 1002 keeps its own ad and still shows.
        assertFalse(ADBridge.canShowAd("1001"));
        assertFalse(ADBridge.showAd("1001"));
        assertTrue(ADBridge.showAd("1002"));

        // Destroying and then loading gives the position a fresh ad to show.
        ADBridge.destroyRewardAd("1001");
        ADBridge.loadAd("1001", "s1", "user1", "u1");
        assertTrue(ADBridge.showAd("1001"));

        ADBridge.loadAd("", "s", "user1", "u");
        assertFalse(ADBridge.canShowAd(""));
        // Index trace: 0-1 come from showing 1001, 2-3 from 1002 and 4-5 from the reloaded 1001.
        // So 6 is the failure for the empty position, which appears as nothing before the comma.
        assertTrue(TestApp.scripts().get(6).startsWith("window.gdt.native_onRewardVideoLoadFailed(,"));
    }

    @Test
    public void gdtDetailsComeFromTheLoadedAdAndVolumeReachesTheNextAd() {
        ADBridge.initGDTSDK("1110000001");
        GDTAd gdt = (GDTAd) ADBridge.getInstance().mADAgent;
        ADBridge.loadAd("1001", "s1", "user1", "u1");

        assertFalse(gdt.getECPMLevel("1001").isEmpty());
        assertTrue(gdt.getVideoDuration("1001") > 0);
        // The expiry is a time on the elapsedRealtime clock that lies after now. Unknown positions
        // give an empty level and zeros.
        assertTrue(gdt.getAdExpireDuration("1001") > SystemClock.elapsedRealtime());
        assertEquals("", gdt.getECPMLevel("9999"));
        assertEquals(0, gdt.getVideoDuration("9999"));
        assertEquals(0, gdt.getAdExpireDuration("9999"));

        // This does not change the ad already loaded, whose play logs volumeOn=true. The ad loaded
        // afterwards logs volumeOn=false.
        gdt.setVolumeOn(false);
        ADBridge.showAd("1001");
        ADBridge.destroyRewardAd("1001");
        ADBridge.loadAd("1001", "s1", "user1", "u1");
        ADBridge.showAd("1001");
        List<ShadowLog.LogItem> plays = ShadowLog.getLogsForTag("GDTStandIn");
        assertTrue(plays.get(0).msg.contains("volumeOn=true"));
        assertTrue(plays.get(1).msg.contains("volumeOn=false"));
    }

    @Test
    public void gdtExpiredAdIsNotShownAndLoadsAgain() {
        ADBridge.initGDTSDK("1110000001");
        ADBridge.loadAd("1001", "s1", "user1", "u1");
        // An hour on the clock takes the loaded ad past its expiry, so it is neither showable nor
        // shown until it is loaded again.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));

        assertFalse(ADBridge.canShowAd("1001"));
        assertFalse(ADBridge.showAd("1001"));
        ADBridge.loadAd("1001", "s1", "user1", "u1");
        assertTrue(ADBridge.showAd("1001"));
    }

    @Test
    public void ksRewardVideoRewardsClosesAndReloads() {
        ADBridge.initKSSDK("90010");
        ADBridge.loadAd("2001", "s1", "user1", "u1");
        ADBridge.loadAd("2002", "s2", "user1", "u2");
        assertTrue(ADBridge.canShowAd("2001"));

        assertTrue(ADBridge.showAd("2001"));
        List<String> scripts = TestApp.scripts();
        assertEquals(2, scripts.size());
        // The Kuaishou token is 32 hex characters, and the level comes from the static
        // KSAd.getECPMLevel.
        assertTrue(scripts.get(0), scripts.get(0).matches("window\\.ks\\.native_onRewardVideoRewarded\\(2001, \"[0-9a-f]{32}\" , \""
                + KSAd.getECPMLevel(2001) + "\"\\);"));
        assertEquals("window.ks.native_onRewardVideoClosed(2001);", scripts.get(1));
        assertFalse(ADBridge.canShowAd("2001"));
        assertTrue(ADBridge.showAd("2002"));

        ADBridge.destroyRewardAd("2001");
        ADBridge.loadAd("2001", "s1", "user1", "u1");
        assertTrue(ADBridge.canShowAd("2001"));

        ADBridge.loadAd("abc", "s", "user1", "u");
        assertFalse(ADBridge.canShowAd("abc"));
        // Index trace: 0-1 come from showing 2001 and 2-3 from 2002, and the reload of 2001 sends
        // nothing. So 4 is the failure for the non-numeric "abc", reported as position 0.
        assertTrue(TestApp.scripts().get(4).startsWith("window.ks.native_onRewardVideoLoadFailed(0,"));
    }

    @Test
    public void callbacksGoToThePlatformsScriptsAndNowhereBeforeInit() {
        ADAgent agent = new GDTAd();
        // The agent is given no platform here, so its closed and click callbacks send nothing.
        agent.onAdClosed("1");
        agent.onAdClick("1");
        assertTrue(TestApp.scripts().isEmpty());

        agent.platform = ADAgentPlatform.GDT;
        agent.onAdError("1", "5");
        agent.onAdClick("1");
        agent.platform = ADAgentPlatform.KUAI_SHOU;
        agent.onAdError("1", "5");
        agent.onAdClick("1");
        // Errors send the position and code separated by a comma, and clicks send no arguments.
        // The platform picks window.gdt or window.ks.
        assertEquals(List.of("window.gdt.native_onRewardVideoLoadFailed(1,5);", "window.gdt.native_onADClick();",
                "window.ks.native_onRewardVideoLoadFailed(1,5);", "window.ks.native_onADClick();"), TestApp.scripts());
    }
}
