/*
 * The game's Activity: on creation it registers itself with SDKWrapper for the ad code, and it
 * passes every permission answer on to BFTrackManager after the framework's own handling.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.os.Bundle;

import com.drasaro.adtrack.BFTrackManager;

public class AppActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SDKWrapper.getInstance().init(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        BFTrackManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
