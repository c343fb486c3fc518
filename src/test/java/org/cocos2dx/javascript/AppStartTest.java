/*
 * Checks that one app start leaves TTApplication.action holding the Application and SDKWrapper
 * holding the Activity.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.cocos2dx.javascript.ad.ADBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startKeepsTheAppAndActivityAndTheBridgeWaitsForAnInit() throws Exception {
        AppActivity activity = TestApp.start();

        assertSame(RuntimeEnvironment.getApplication(), TTApplication.action);
        assertSame(activity, SDKWrapper.getInstance().getContext());
        // With no SDK init yet, loadAd leaves nothing that can be shown.
        ADBridge.loadAd("1001", "s", "u", "uu");
        assertFalse(ADBridge.canShowAd("1001"));
        assertFalse(ADBridge.showAd("1001"));
    }
}
