package org.cocos2dx.javascript;

import com.drasaro.adtrack.BFDeviceIDHelper;
import com.drasaro.adtrack.BFTrackManager;

import org.cocos2dx.javascript.ad.ADBridge;
import org.cocos2dx.javascript.ad.gdt.GDTAd;
import org.cocos2dx.javascript.ad.kuaishou.KSAd;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Starts the app as Android does, with the singletons of an earlier test in the same sandbox
 * dropped, and reads what reached the game's scripts.
 */
public class TestApp {

    public static AppActivity start() throws Exception {
        for (Class<?> type : new Class<?>[]{ADBridge.class, BFTrackManager.class, BFDeviceIDHelper.class}) {
            clear(type, "_instance");
        }
        clear(GDTAd.class, "expressRewardVideoADMap");
        clear(KSAd.class, "expressRewardVideoADMap");
        clear(KSAd.class, "expressFeedAdMap");
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        if (field.get(null) instanceof Map) {
            ((Map<?, ?>) field.get(null)).clear();
        } else {
            field.set(null, null);
        }
    }

    /** The scripts handed to the engine's script bridge, in order. */
    public static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("JsBridge")) {
            scripts.add(item.msg);
        }
        return scripts;
    }
}
