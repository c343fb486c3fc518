/*
 * Robolectric tests of KSAd's feed ads, which sit in a container in the Activity's content, and of
 * one reward video entity used on its own. Each test starts a fresh app, inits KSAd and reads the
 * scripts sent to the game.
 */
package org.cocos2dx.javascript.ad.kuaishou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.TestApp;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KSAdTest {
    private AppActivity activity;

    @Before
    public void start() throws Exception {
        activity = TestApp.start();
        KSAd.initSDK("90010");
    }

    /** The ad container at the bottom of the Activity's content. */
    private FrameLayout container() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (FrameLayout) ((FrameLayout) content.findViewWithTag("ks_feed_ad_layout_tag")).getChildAt(0);
    }

    /** As the engine's script bridge calls it: the method is private. */
    private static boolean checkFeedAdReady(String posId) throws Exception {
        Method method = KSAd.class.getDeclaredMethod("checkFeedAdReady", String.class);
        method.setAccessible(true);
        return (Boolean) method.invoke(null, posId);
    }

    @Test
    public void feedAdShowsHidesAndIsReplacedAfterAClick() throws Exception {
        // The position is not ready before preloading; preLoadFeedAd loads at once and sends the
        // loaded script.
        assertFalse(checkFeedAdReady("3001"));
        KSAd.preLoadFeedAd("3001");
        assertTrue(checkFeedAdReady("3001"));
        assertEquals(List.of("window.ks.onNativeAdLoaded(3001);"), TestApp.scripts());

        KSAd.showFeedAd("3001");
        FrameLayout container = container();
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // Height is the screen width × 106 / 375, truncated: a 480-pixel width gives 50880 / 375 =
        // 135.68, so 135.
        assertEquals((int) (size.x * 106f / 375), container.getLayoutParams().height);
        assertEquals(View.VISIBLE, container.getVisibility());
        View first = container.getChildAt(0);

        // Hiding only makes the container GONE, and the same view comes back on the next show.
        KSAd.hideFeedAd("3001");
        assertEquals(View.GONE, container.getVisibility());
        KSAd.showFeedAd("3001");
        assertEquals(first, container.getChildAt(0));

        // After a click, hiding removes the view, and the next show builds a new one.
        first.performClick();
        KSAd.hideFeedAd("3001");
        assertEquals(0, container.getChildCount());
        KSAd.showFeedAd("3001");
        View second = container.getChildAt(0);
        assertNotSame(first, second);
        ((ViewGroup) second).getChildAt(1).performClick();
        assertEquals(List.of("window.ks.onNativeAdLoaded(3001);", "window.ks.onNativeAdClick(3001);",
                "window.ks.onNativeAdCloseButtonTapped(3001);"), TestApp.scripts());

        KSAd.destroyFeedAd("3001");
        assertEquals(0, container.getChildCount());

        KSAd.preLoadFeedAd("abc");
        // A non-numeric position never becomes ready.
        assertFalse(checkFeedAdReady("abc"));
        assertEquals(4, TestApp.scripts().size());
    }

    @Test
    public void feedAdLoadsOnShowAndReloadsOnlyWhenNoAdIsLeft() throws Exception {
        // Showing without a preload loads an ad and shows it, leaving one child in the container.
        KSAd.showFeedAd("3002");
        assertEquals(1, container().getChildCount());
        KSAd.destroyFeedAd("3002");
        // As asserted, the position is still ready after the first destroy, with one load script.
        // A second show and destroy brings the count to 2, and the position is ready again.
        assertTrue(checkFeedAdReady("3002"));
        assertEquals(1, TestApp.scripts().size());

        KSAd.showFeedAd("3002");
        KSAd.destroyFeedAd("3002");
        assertEquals(2, TestApp.scripts().size());
        assertTrue(checkFeedAdReady("3002"));
        // Hiding when nothing is shown leaves the container empty.
        KSAd.hideFeedAd("3002");
        assertEquals(0, container().getChildCount());
    }

    @Test
    public void rewardEntityShowsEachLoadedAdOnce() {
        // The entity is built directly with its own KSAd, so nothing loads until loadAd.
        KSAd.KsRewardVideoAdEntity entity = new KSAd.KsRewardVideoAdEntity("2001", "s", "user1", "u", new KSAd());
        assertFalse(entity.canShowAd());
        assertFalse(entity.showAd());

        entity.loadAd();
        assertTrue(entity.canShowAd());
        // Each load allows one show.
        assertTrue(entity.showAd());
        assertFalse(entity.canShowAd());
        assertFalse(entity.showAd());

        entity.loadAd();
        assertTrue(entity.canShowAd());
        // Destroying drops the loaded ad, and the ECPM then reads 0.
        entity.destroyRewardAd();
        assertFalse(entity.canShowAd());
        assertEquals(0, entity.getECPM());
    }
}
