/*
 * Robolectric tests of BFTrackManager's login, event tracking, arrange calls, signing and OAID
 * handling, run against a TrackServerStandIn started per test. Every test gets a freshly started
 * app, and restartApp points the new manager at that server. call() turns each callback into a
 * string and waits up to 10 seconds for it. awaitTracked polls event counts because tracking takes
 * no callback. The log checks read the "BFTrackSDK" tag.
 */
package com.drasaro.adtrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.drasaro.adtrack.standin.TrackServerStandIn;
import com.sun.net.httpserver.HttpServer;

import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.TestApp;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class BFTrackManagerTest {
    /**
     * These are the credentials registered with the server in start(). Init and arrangeLogin
     * succeed only with these pairs.
     */
    private static final String APP_ID = "10001";
    private static final String APP_KEY = "track-key-0123456789";
    private static final String ARRANGE_ID = "20001";
    private static final String ARRANGE_KEY = "arrange-key-42";

    private AppActivity activity;
    private TrackServerStandIn server;
    private BFTrackManager sdk;

    @Before
    public void start() throws Exception {
        // After the id and key come the values Init is expected to store (convert id, aid, account
        // id) and the one event name that onlyTheServersEventIsSentAfterLogin sees forwarded.
        server = new TrackServerStandIn()
                .addApp(APP_ID, APP_KEY, "convert-1", "aid-1", "account-1", "AD_REWARD")
                .addArrangeApp(ARRANGE_ID, ARRANGE_KEY)
                .start();
        restartApp();
    }

    /**
     * The login callback clears the manager's callback field after calling it, so a second Init
     * made as soon as the first one's callback runs may lose its callback: each network Init here
     * gets a newly started app.
     */
    private void restartApp() throws Exception {
        activity = TestApp.start();
        sdk = BFTrackManager.getInstance();
        // These are set after every restart because TestApp.start drops the singleton that held
        // the previous URLs.
        sdk.resetTrackUrl(server.trackUrl());
        sdk.resetArrangeUrl(server.arrangeUrl());
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Runs a call and waits for its CompleteCallback: "true msg" or "false msg". */
    private static String call(Consumer<BFTrackManager.CompleteCallback> call) throws Exception {
        CompletableFuture<String> result = new CompletableFuture<>();
        // Whether the call succeeds or fails, the future completes with the flag and message
        // joined by a space. get() throws after 10 seconds if no callback arrives, so the test
        // fails instead of hanging.
        call.accept((isSuccess, msg) -> result.complete(isSuccess + " " + msg));
        return result.get(10, TimeUnit.SECONDS);
    }

    private String init() throws Exception {
        return call(callback -> sdk.Init(activity, APP_ID, APP_KEY, callback));
    }

    private void awaitTracked(int count) throws Exception {
        // Polls at most 100 times, 50 ms apart (about 5 s), and stops once the count matches. The
        // assertion after the loop reports the count actually reached.
        for (int i = 0; i < 100 && server.trackedEvents(APP_ID, sdk.getOaid()) != count; i++) {
            Thread.sleep(50);
        }
        assertEquals(count, server.trackedEvents(APP_ID, sdk.getOaid()));
    }

    @Test
    public void initLogsInAndKeepsTheConversion() throws Exception {
        assertEquals("true ok", init());
        assertEquals("convert-1", sdk.getConvertId());
        assertEquals("aid-1", sdk.getAid());
        assertEquals("account-1", sdk.getAccountId());
        assertNotNull(sdk.getOaid());
        // Login alone adds no tracked event.
        assertEquals(0, server.trackedEvents(APP_ID, sdk.getOaid()));
    }

    @Test
    public void initReportsWhatIsWrong() throws Exception {
        // A blank appid gets the same message as an empty one, and each of these three checks
        // expects its exact message.
        assertEquals("false appid 不能为空", call(callback -> sdk.Init(activity, " ", APP_KEY, callback)));
        assertEquals("false appKey 不能为空", call(callback -> sdk.Init(activity, APP_ID, "", callback)));
        assertEquals("false appid和appkey不匹配", call(callback -> sdk.Init(activity, APP_ID, "another-key-000000", callback)));
        restartApp();
        assertEquals("false unknown appid: 777", call(callback -> sdk.Init(activity, "777", APP_KEY, callback)));
    }

    @Test
    public void initAsksForThePhoneStateAndLogsInWhenAnswered() throws Exception {
        Settings.System.putString(activity.getContentResolver(), Settings.System.ANDROID_ID, "android-id-7");
        CompletableFuture<String> granted = new CompletableFuture<>();
        // This overload takes request code 7 and first asks for READ_PHONE_STATE. The callback
        // must not run until the answer arrives; after a grant, the ANDROID_ID set above is
        // expected as the imei.
        sdk.Init(activity, APP_ID, APP_KEY, 7, (isSuccess, msg) -> granted.complete(isSuccess + " " + msg));
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(granted.isDone());

        // The grant is recorded before the answer is forwarded, so a permission check made while
        // handling it sees it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Goes through AppActivity to BFTrackManager; the code 7 matches the one given to Init.
        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("true ok", granted.get(10, TimeUnit.SECONDS));
        assertEquals("android-id-7", sdk.getImei());

        restartApp();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        CompletableFuture<String> denied = new CompletableFuture<>();
        sdk.Init(activity, APP_ID, APP_KEY, 7, (isSuccess, msg) -> denied.complete(isSuccess + " " + msg));
        // A denial still ends in a successful login; only the imei stays null.
        activity.onRequestPermissionsResult(7, new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("true ok", denied.get(10, TimeUnit.SECONDS));
        assertNull(sdk.getImei());
    }

    @Test
    public void onlyTheServersEventIsSentAfterLogin() throws Exception {
        sdk.enableDebug(true);
        // Called before login, and it is not among the messages sent.
        sdk.trackAdEvent(5);
        init();
        sdk.trackEvent("LEVEL_UP", 1);
        sdk.trackEvent("LEVEL_UP");
        sdk.trackAdEvent(5);
        sdk.trackEvent("AD_REWARD");
        // Trace: both LEVEL_UP calls are dropped, while trackAdEvent(5) and AD_REWARD are sent. So
        // the server counts 2 and the log holds 3 sends, the first being login.
        awaitTracked(2);
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("BFTrackSDK")) {
            if (log.msg.startsWith("send message:")) sent.add(log.msg);
        }
        assertEquals(3, sent.size());
        assertTrue(sent.get(0).contains("\"method\":\"login\""));
        assertFalse(sent.toString().contains("LEVEL_UP"));
    }

    @Test
    public void clearCacheMakesTheServerForgetTheDevice() throws Exception {
        init();
        assertEquals("true ok", call(sdk::clearCache));
        // -1 means the server no longer knows the device, unlike the 0 a known device with no
        // events gets after login.
        assertEquals(-1, server.trackedEvents(APP_ID, sdk.getOaid()));
    }

    @Test
    public void debugLogsShowOnlyWhenEnabled() {
        // Debug logging is off until enableDebug, so this call logs nothing, while the same call
        // after it logs exactly one entry.
        sdk.trackEvent("AD_REWARD");
        assertTrue(ShadowLog.getLogsForTag("BFTrackSDK").isEmpty());
        sdk.enableDebug(true);
        sdk.trackEvent("AD_REWARD");
        assertEquals(1, ShadowLog.getLogsForTag("BFTrackSDK").size());
    }

    /** The data of a successful arrange answer, as the callback got it. */
    private static String data(String result) throws Exception {
        // substring(5) skips "true ". Example: login data {"device":"X","views":0} becomes "X 0
        // 2", the last number being the key count.
        assertTrue(result, result.startsWith("true "));
        JSONObject data = new JSONObject(result.substring(5));
        return data.optString("device", data.optString("transid")) + " " + data.getInt("views") + " " + data.length();
    }

    @Test
    public void arrangeLoginAndAdTrackCountTheDevicesViews() throws Exception {
        init();
        // Views start at 0 on login, and each arrangeAdTrack with the same params adds one (1,
        // then 2). The key count of 2 shows that the data handed back holds only two keys.
        assertEquals(sdk.getOaid() + " 0 2", data(call(callback -> sdk.arrangeLogin(ARRANGE_ID, ARRANGE_KEY, callback))));
        String params = "{\"scene\":\"shop\",\"transid\":\"t1\",\"ecpm\":300,\"clk\":1}";
        assertEquals("t1 1 2", data(call(callback -> sdk.arrangeAdTrack(params, callback))));
        assertEquals("t1 2 2", data(call(callback -> sdk.arrangeAdTrack(params, callback))));

        assertEquals("false sign mismatch", call(callback -> sdk.arrangeLogin(ARRANGE_ID, "wrong-key", callback)));
    }

    @Test
    public void arrangeAnswersMustBeSignedWithTheKey() throws Exception {
        init();
        // A local server on a free port (0) answers /login with the entries of data in turn, one
        // per request, counted by answer[0].
        HttpServer forger = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String[] data = {"{\"views\":1}", "{\"views\":1,\"nonce_str\":\"n\",\"sign\":\"0123\"}"};
        int[] answer = {0};
        forger.createContext("/login", exchange -> {
            // The body is the Base64 of a code-200 envelope. The first answer carries no sign and
            // the second a sign not made with the key, so the two calls below fail with two
            // different messages.
            byte[] body = Base64.getEncoder().encode(("{\"code\":200,\"msg\":\"ok\",\"data\":" + data[answer[0]++] + "}").getBytes(StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        forger.start();
        sdk.resetArrangeUrl("http://127.0.0.1:" + forger.getAddress().getPort());
        assertEquals("false 签名不能为空", call(callback -> sdk.arrangeLogin(ARRANGE_ID, ARRANGE_KEY, callback)));
        assertEquals("false 签名不一致", call(callback -> sdk.arrangeLogin(ARRANGE_ID, ARRANGE_KEY, callback)));
        forger.stop(0);
    }

    @Test
    public void signSortsKeysAndSkipsSignAndEmptyValues() {
        // Trace for key k: sign is excluded, and the empty string, null and empty list are
        // skipped. " 2 " is trimmed, the keys are sorted and key=k is appended, giving the
        // upper-cased MD5 of "a=1&b=2&key=k".
        Map<String, Object> params = new HashMap<>();
        params.put("b", " 2 ");
        params.put("a", 1);
        params.put("c", "");
        params.put("d", null);
        params.put("e", List.of());
        params.put("sign", "x");
        assertEquals(sdk.MD5("a=1&b=2&key=k").toUpperCase(), sdk.Sign(params, "k"));
        // MD5 returns lowercase hex, while Sign upper-cases it.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", sdk.MD5("abc"));
    }

    @Test
    public void anOaidOfDashesAndZerosIsNotKept() {
        // An OAID made only of zeros and dashes is dropped, leaving getOaid() null. One with any
        // other character is kept even though it contains zeros.
        BFDeviceIDHelper.getInstance().OnSupport(true, () -> "00000000-0000-0000-0000-000000000000");
        assertNull(BFDeviceIDHelper.getInstance().getOaid());
        BFDeviceIDHelper.getInstance().OnSupport(true, () -> "a1b2-0000");
        assertEquals("a1b2-0000", BFDeviceIDHelper.getInstance().getOaid());
    }
}
