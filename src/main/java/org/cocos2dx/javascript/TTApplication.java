package org.cocos2dx.javascript;

import android.app.Application;

public class TTApplication extends Application {
    // ADBridge.initAgent hands this to each ad agent's init.
    public static Application action;

    @Override
    public void onCreate() {
        super.onCreate();
        action = this;
    }
}
