/*
 * Implements a singleton client for ad-conversion tracking with two separate channels. On the
 * track channel, Init validates its arguments and records the Activity, credentials and app
 * version, asks BFDeviceIDHelper for IMEI/OAID, and then sends a "login" message. Each track
 * message is a JSON map of the method plus a commData block, AES-encrypted with appKey and posted
 * on a new thread. A successful reply may replace the shared adTrackInfo that trackEvent checks
 * before sending. On the arrange channel, arrangeLogin stores its own credentials, and
 * sendArrangeRequest posts Base64 JSON signed by Sign and verifies the signature of the reply.
 * Init should run first, because the arrange channel reads the context, package and version fields
 * that Init fills.
 */
package com.drasaro.adtrack;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class BFTrackManager {

    private static final String VERSION="1.0.7";
    /**
     * Created on the first getInstance call and then shared by every caller, including LogUtil,
     * which reads the debug flag through it.
     */
    private static BFTrackManager _instance;

    /**
     * Endpoint for every track-channel message; sendMessage reads it on each send, so
     * resetTrackUrl affects only later messages.
     */
    private String trackUrl ="https://adtrack.tracker-service.example/onMessage";
    private String appId;
    private String appKey;
    /**
     * Arrange credentials are kept apart from appId/appKey; only arrangeLogin sets them, and they
     * sign and identify every arrange request.
     */
    private String arrangeAppId;
    private String arrangeAppKey;
    private String arrangeUrl="https://adarrange.tracker-service.example";

    private Activity context;
    /**
     * Null when Init was called without a request code; onRequestPermissionsResult then ignores
     * all results.
     */
    private Integer permissionRequestCode;
    /**
     * Caller's Init callback; login() invokes it once and then clears it, so it fires at most once
     * per Init.
     */
    private CompleteCallback completeCallback;
    /**
     * Volatile so that an object published from the response callback is seen by threads calling
     * trackEvent or the getters. It stays null until a reply carries "adTrackInfo".
     */
    private volatile BFAdTrackInfo adTrackInfo;

    private String appPkg;
    private String appVersionName;
    /**
     * Stays 0 if the package lookup in Init fails, and is still sent as vCode.
     */
    private int appVersionCode;

    private boolean debug;


    private BFTrackManager(){
    }

    public static BFTrackManager getInstance(){
        if (_instance==null){
            _instance= new BFTrackManager();
        }
        return _instance;
    }

    /**
     * 重置track服务地址
     * @param url
     */
    public void resetTrackUrl(String url){
        this.trackUrl=url;
    }

    public boolean isDebug() {
        return debug;
    }

    /**
     * 请在Activity.onRequestPermissionsResult()中调用此方法
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Without a request code from Init, no permission request can be matched, so the result is
        // left to the host app.
        if (permissionRequestCode==null) {
            return;
        }

        if (requestCode==this.permissionRequestCode){
            // Both outcomes continue with requestImei, so the device-ID flow resumes whether or
            // not the permission was granted; only the log line differs.
            if (grantResults.length>0&&grantResults[0]== PackageManager.PERMISSION_GRANTED){
                LogUtil.LogDebug("获取 "+Manifest.permission.READ_PHONE_STATE+" 权限成功");
                BFDeviceIDHelper.getInstance().requestImei();
            }else {
                LogUtil.LogError("获取设备imei失败：无 "+Manifest.permission.READ_PHONE_STATE+" 权限");
                BFDeviceIDHelper.getInstance().requestImei();
            }
        }

    }

    /**
     * For the track channel, errMsg carries the server's msg even on success; for arrange replies
     * with data, it carries the verified data as a JSON string.
     */
    public interface CompleteCallback{
        void onComplete(boolean isSuccess, String errMsg);
    }

    public void Init(Activity activity, String appId, String appKey, CompleteCallback callback){
        // Passes a null request code, so onRequestPermissionsResult returns early for every
        // result.
        Init(activity,appId,appKey,null,callback);
    }

    /**
     * @param context
     * @param appId
     * @param appKey
     * @param permissionRequestCode
     *         获取设备id时使用的权限请求码，
     *         请在Activity的onRequestPermissionsResult()中调用BFTrackManager.onRequestPermissionsResult()方法
     * @param completeCallback 结果回调
     */
    public void Init(Activity context, String appId, String appKey, Integer permissionRequestCode,CompleteCallback completeCallback){
        Log.i("BFTrack", "SDK version:"+VERSION);

        // Checks run in order (context, appId, appKey). The first failure is reported and returns
        // before any field is assigned, so a failed Init leaves earlier state untouched.
        if (context == null){
            LogUtil.LogError("context 不能为空");
            if(completeCallback!=null){
                completeCallback.onComplete(false,"context 不能为空");
            }
            return;
        }

        if (appId==null||"".equals(appId.trim())){
            LogUtil.LogError("appId 不能为空");
            if(completeCallback!=null){
                completeCallback.onComplete(false,"appid 不能为空");
            }
            return;
        }

        if (appKey==null||"".equals(appKey.trim())){
            LogUtil.LogError("appKey 不能为空");
            if(completeCallback!=null){
                completeCallback.onComplete(false,"appKey 不能为空");
            }
            return;
        }

        this.context=context;
        this.appId=appId;
        this.appKey=appKey;
        this.permissionRequestCode=permissionRequestCode;

        // Lookup failures are only printed. appPkg may already be set while the version fields
        // stay null/0, and sendMessage omits a null pkg or vName.
        try {
            appPkg = context.getPackageName();
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(appPkg,0);
            appVersionName = packageInfo.versionName;
            appVersionCode = packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The callback is stored before requestDeviceID so that the login reply can reach it.
        this.completeCallback=completeCallback;
        requestDeviceID(permissionRequestCode);
    }

    /**
     * 获取设备ID
     * @param requestCode 权限请求码
     */
    private void requestDeviceID(Integer requestCode){

        // Login proceeds even when both IDs come back empty, so the server then receives commData
        // with no imei or oaid.
        BFDeviceIDHelper.getInstance().getDeviceID(context, requestCode, new BFDeviceIDHelper.DeviceIDUpdater() {
            @Override
            public void OnIdsAvalid(String imei, String oaid) {
                if( (oaid==null||"".equals(oaid.trim()))&&(imei==null||"".equals(imei.trim()))){
                    LogUtil.LogError("获取设备id失败");
                }else {
                    LogUtil.LogDebug("imei:"+imei+" oaid:"+oaid);
                }
                login();
            }
        });

    }

    /**
     * 登陆
     */
    private void login(){
        // sendMessage may publish adTrackInfo from the login reply before this callback runs, so
        // the getters already see it when the caller is notified.
        sendMessage("login",null, new CompleteCallback() {
            @Override
            public void onComplete(boolean isSuccess, String errMsg) {
                if (completeCallback!=null){
                    completeCallback.onComplete(isSuccess,errMsg);
                    completeCallback =null;
                }
            }
        });
    }

    /**
     * 上报事件
     * @param eventCode 事件代号
     * @param trackVal 事件值
     */
    public void trackEvent(String eventCode,int trackVal){
        // Three gates apply: a non-blank eventCode, an adTrackInfo from an earlier reply, and a
        // match with the server-assigned eventCode. If the server assigned "AD_REWARD",
        // trackEvent("PAY",5) only logs a warning, while trackEvent("AD_REWARD",5) sends
        // {eventCode:"AD_REWARD",trackVal:5,method:"track"}.
        if (eventCode==null||"".equals(eventCode.trim())){
            LogUtil.LogError("eventCode 不能为空");
            return;
        }

        if (this.adTrackInfo==null){
            LogUtil.LogWrong("无需转化");
            return;
        }

        if (!eventCode.equals(this.adTrackInfo.eventCode)){
            LogUtil.LogWrong("此appid不支持"+eventCode);
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("eventCode",eventCode);
        data.put("trackVal",trackVal);
        // No callback is passed; the outcome is only logged.
        sendMessage("track",data,null);
    }

    /**
     * 上报事件
     * @param eventCode 事件代号
     */
    public void trackEvent(String eventCode){
        // Same gates as the two-argument form, but the payload carries no trackVal.
        if (eventCode==null||"".equals(eventCode.trim())){
            LogUtil.LogError("eventCode 不能为空");
            return;
        }

        if (this.adTrackInfo==null){
            LogUtil.LogWrong("无需转化");
            return;
        }

        if (!eventCode.equals(this.adTrackInfo.eventCode)){
            LogUtil.LogWrong("此appid不支持"+eventCode);
            return;
        }

        Map<String, Object> data = new HashMap<>();
        data.put("eventCode",eventCode);
        sendMessage("track",data,null);
    }

    /**
     *
     * @param trackVal 广告数值，引用事件统一为AD_REWARD
     */
    public void trackAdEvent(int trackVal){
        // Passes through every trackEvent gate, so nothing is sent unless the server's eventCode
        // is exactly "AD_REWARD".
        trackEvent("AD_REWARD",trackVal);
    }

    /**
     * 请求后台删除当前设备的记录
     * @param callback
     */
    public void clearCache(CompleteCallback callback){
        // The reply goes through sendMessage, so an "adTrackInfo" in it would also replace the
        // stored tracking info.
        sendMessage("delDevice",null,callback);
    }

    /**
     * 获取账户ID
     * @return 账户Id
     */
    public String getAccountId(){
        // Each getter returns null before a reply with adTrackInfo arrives, and also when the
        // server left that field out.
        if (this.adTrackInfo!=null){
            return this.adTrackInfo.accountId;
        }else {
            return null;
        }
    }

    /**
     * 获取转化目标事件
     * @return 转化目标事件
     */
    public String getConvertId(){
        if (this.adTrackInfo!=null){
            return this.adTrackInfo.convert;
        }else {
            return null;
        }
    }

    /**
     * 获取渠道商id
     * @return 渠道商id
     */
    public String getAid(){
        if (this.adTrackInfo!=null){
            return this.adTrackInfo.aid;
        }else {
            return null;
        }
    }

    public void enableDebug(boolean enable){
        // Gates LogUtil's debug and warning output; errors are logged regardless.
        debug=enable;
    }

    /**
     * 获取imei
     * @return imei
     */
    public String getImei(){
        return BFDeviceIDHelper.getInstance().getImei();
    }
    /**
     * 获取oaid
     * @return oaid
     */
    public String getOaid(){
        return BFDeviceIDHelper.getInstance().getOaid();
    }

    /**
     * 发送请求消息
     * @param method
     * @param data
     * @param callback
     */
    private void sendMessage(final String method,Map<String, Object> data, final CompleteCallback callback) {

        // IDs are read at send time, so a message sent before the helper has resolved them carries
        // no imei or oaid.
        String oaid= BFDeviceIDHelper.getInstance().getOaid();
        String imei= BFDeviceIDHelper.getInstance().getImei();

        //组装请求数据
        Map<String, Object> map = new HashMap<>();
        if (data!=null){
            // Caller data is copied first, and "method" and "commData" are put afterwards, so they
            // override any same-named keys in data.
            map.putAll(data);
        }
        map.put("method", method);
        //公共数据
        Map<String, Object> commData = new HashMap<>();
        if (oaid!=null){
            commData.put("oaid",oaid);
        }
        if (imei!=null){
            commData.put("imei",imei);
        }
        commData.put("os","Android");
        // Milliseconds since the epoch, taken when the message is built.
        commData.put("time",new Date().getTime());
        if (appPkg!=null) {
            commData.put("pkg",appPkg);
        }
        if (appVersionName!=null) {
            commData.put("vName",appVersionName);
        }
        commData.put("vCode",appVersionCode);
        map.put("commData",commData);

        JSONObject jsonObject = new JSONObject(map);
        String json = jsonObject.toString();

        LogUtil.LogDebug("send message:"+json);

        //AES加密
        String secretData = AESUtil.encrypt(json,appKey);
        //发送请求
        Map<String, Object> params = new HashMap<>();
        params.put("appid",appId);
        params.put("message",secretData);

        BFHttpRunnable.HttpRunnableCallback httpRunnableCallback= new BFHttpRunnable.HttpRunnableCallback() {
            @Override
            public void onComplete(int responseCode, String responseText) {
                // For a non-200 HTTP status, the raw responseText is handed to the callback as
                // errMsg.
                if (responseCode == 200) {
                    String responseData = AESUtil.decrypt(responseText,appKey);
                    // decrypt yields null for bad Base64 or a padding failure under the wrong key;
                    // both cases are reported as an appid/appkey mismatch.
                    if(responseData==null){
                        LogUtil.LogError("appid和appkey不匹配");
                        if (callback!=null){
                            callback.onComplete(false,"appid和appkey不匹配");
                        }
                    }else {
                        try {
                            // The reply body is keyed by the method name, e.g.
                            // {"login":{"code":200,"msg":"ok","adTrackInfo":{...}}}. A missing
                            // key, code or msg throws JSONException and leads to the parse-error
                            // callback.
                            JSONObject jsonData = new JSONObject(responseData).getJSONObject(method);
                            int code = jsonData.getInt("code");
                            String ResMsg = jsonData.getString("msg");
                            // This is the application code inside the body, separate from the HTTP
                            // status checked above.
                            if (code == 200) {
                                if (jsonData.has("adTrackInfo")) {
                                    JSONObject trackInfoJson = jsonData.getJSONObject("adTrackInfo");

                                    // A fresh object is filled completely and then published with
                                    // one assignment, so readers never see a half-filled one.
                                    // Absent keys leave null, or 0 for status.
                                    BFAdTrackInfo adTrackInfo= new BFAdTrackInfo();

                                    if (trackInfoJson.has("convert")){
                                        adTrackInfo.convert=trackInfoJson.getString("convert");
                                    }

                                    if (trackInfoJson.has("aid")){
                                        adTrackInfo.aid=trackInfoJson.getString("aid");
                                    }

                                    if (trackInfoJson.has("accountId")){
                                        adTrackInfo.accountId=trackInfoJson.getString("accountId");
                                    }

                                    if (trackInfoJson.has("eventCode")){
                                        adTrackInfo.eventCode=trackInfoJson.getString("eventCode");
                                    }

                                    if (trackInfoJson.has("status")){
                                        adTrackInfo.status = trackInfoJson.getInt("status");
                                    }
                                    // getInstance() returns the same singleton as the enclosing
                                    // instance, so this replaces the field that trackEvent reads.
                                    BFTrackManager.getInstance().adTrackInfo=adTrackInfo;
                                }
                               LogUtil.LogDebug(method + " response: " + jsonData.toString());
                                if (callback!=null){
                                    callback.onComplete(true,ResMsg);
                                }
                            } else {
                                LogUtil.LogError(method + " response: code=" + code + " msg=" + ResMsg);
                                if (callback!=null){
                                    callback.onComplete(false,ResMsg);
                                }
                            }
                        } catch (JSONException e) {
                            LogUtil.LogError(method + " json解析错误 responseText:" + responseData);
                            if (callback!=null){
                                callback.onComplete(false,"json解析错误");
                            }
                        }
                    }
                }else {
                    if (callback!=null){
                        callback.onComplete(false,responseText);
                    }
                    LogUtil.LogError(method+" response: responseCode=" + responseCode+" responseText="+responseText);
                }
            }
        };
        BFHttpRunnable httpRunnable = new BFHttpRunnable(this.trackUrl,"POST",params,httpRunnableCallback);
        //启动线程
        new Thread(httpRunnable).start();
    }


    private enum  BFAdTrackStatus{
        NO_DEMAND,WAITING,SUCCESS,INVALID,FAILED
    }

    /**
     * Holds the server-assigned tracking targets parsed from a reply's "adTrackInfo" object.
     */
    private static class BFAdTrackInfo{
        public String convert;
        public String eventCode;
        public String aid;
        public String accountId;
        public String platform;
        public int status;
    }

    private static class AESUtil {
        private static final String KEY_ALGORITHM = "AES";
        /**
         * ECB with PKCS5 padding rounds the output up to the next 16 bytes. For example, 20 bytes
         * of JSON become 32 bytes, which Base64 encodes as 44 characters plus the trailing newline
         * that DEFAULT adds.
         */
        private static final String DEFAULT_CIPHER_ALGORITHM = "AES/ECB/PKCS5Padding";


        /**
         * 加密
         *
         * @param content    需要加密的内容
         * @param encryptKey 加密密码
         * @return
         */
        static String encrypt(String content, String encryptKey) {
            // Any failure, including a null content or key, collapses to a null result.
            try {
                Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
                byte[] dataBytes = content.getBytes(StandardCharsets.UTF_8);
                cipher.init(Cipher.ENCRYPT_MODE, getSecretKey(encryptKey));
                byte[] encryptedBytes = cipher.doFinal(dataBytes);
                return Base64.encodeToString(encryptedBytes,Base64.DEFAULT);
            } catch (Exception e) {
                return null;
            }
        }

        static String decrypt(String content, String encryptKey) {
            try {
                Cipher cipher = Cipher.getInstance(DEFAULT_CIPHER_ALGORITHM);
                cipher.init(Cipher.DECRYPT_MODE, getSecretKey(encryptKey));
                // A wrong key usually makes doFinal throw on bad padding, which turns into a null
                // result.
                byte[] encryptedBytes = Base64.decode(content,Base64.DEFAULT);
                byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
                return new String(decryptedBytes, StandardCharsets.UTF_8);
            } catch (Exception e) {
                return null;
            }
        }

        private static SecretKeySpec getSecretKey(String key) {
            try {
                KeyGenerator kg = KeyGenerator.getInstance(KEY_ALGORITHM);
                kg.init(128, new SecureRandom(key.getBytes()));
                kg.generateKey();
                // The key actually used is the first 16 UTF-8 bytes of the string, zero-padded
                // when shorter. A 10-byte key gets 6 zero bytes appended; a 20-byte key keeps only
                // its first 16.
                return new SecretKeySpec(Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 16), KEY_ALGORITHM);
            } catch (Exception e) {
                return null;
            }
        }

    }


    //----------------------------arrange----------------------------

    /**
     * 重置调整服务地址
     * @param url
     */
    public void resetArrangeUrl(String url){
        // Base of every arrange request; sendArrangeRequest appends a path such as "/login".
        this.arrangeUrl=url;
    }

    /**
     * Validates and stores the arrange credentials. If the helper already holds an IMEI or OAID,
     * it logs in at once; otherwise it first requests IDs with no permission code, using the
     * context set by Init.
     */
    public void arrangeLogin(String appId, String appKey, CompleteCallback callback){
        if (appId==null||"".equals(appId.trim())){
            LogUtil.LogError("appId 不能为空");
            if(callback!=null){
                callback.onComplete(false,"appid 不能为空");
            }
            return;
        }
        if (appKey==null||"".equals(appKey.trim())){
            LogUtil.LogError("appKey 不能为空");
            if(callback!=null){
                callback.onComplete(false,"appKey 不能为空");
            }
            return;
        }
        this.arrangeAppId =appId;
        this.arrangeAppKey=appKey;

        // isNotNull treats a blank string as absent, so whitespace-only IDs also trigger the ID
        // request.
        if (isNotNull(getImei())||isNotNull(getOaid())){
            sendArrangeRequest("/login",null,callback);
            return;
        }

        BFDeviceIDHelper.getInstance().getDeviceID(context, null, new BFDeviceIDHelper.DeviceIDUpdater() {
            @Override
            public void OnIdsAvalid(String imei, String oaid) {
                if( (oaid==null||"".equals(oaid.trim()))&&(imei==null||"".equals(imei.trim()))){
                    LogUtil.LogError("获取设备id失败");
                }else {
                    LogUtil.LogDebug("imei:"+imei+" oaid:"+oaid);
                }
                sendArrangeRequest("/login",null,callback);
            }
        });
    }

    public void arrangeAdTrack(String params, CompleteCallback callback){
        // Depends only on the credentials stored by arrangeLogin; it does not wait for the login
        // reply.
        if (arrangeAppId==null||"".equals(arrangeAppId.trim())){
            LogUtil.LogError("appId 不能为空");
            if(callback!=null){
                callback.onComplete(false,"appid 不能为空");
            }
            return;
        }
        if (arrangeAppKey==null||"".equals(arrangeAppKey.trim())){
            LogUtil.LogError("appKey 不能为空");
            if(callback!=null){
                callback.onComplete(false,"appKey 不能为空");
            }
            return;
        }

        Map<String,Object> param =new HashMap<>();

        // Only scene, transid, ecpm and clk are copied, and other keys are dropped. Null params
        // sends only the common fields. Malformed JSON reports "params 格式错误" and sends nothing.
        if (params!=null){
            try {
                JSONObject jsonObject = new JSONObject(params);
                if (jsonObject.has("scene")){
                    Object scene = jsonObject.get("scene");
                    if (scene!=null){
                        param.put("scene",scene);
                    }
                }
                if (jsonObject.has("transid")){
                    Object transid= jsonObject.get("transid");
                    if (transid!=null){
                        param.put("transid",transid);
                    }
                }
                if (jsonObject.has("ecpm")){
                    Object ecpm= jsonObject.get("ecpm");
                    if (ecpm!=null){
                        param.put("ecpm",ecpm);
                    }
                }
                if (jsonObject.has("clk")){
                    Object clk= jsonObject.get("clk");
                    if (clk!=null){
                        param.put("clk",clk);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (callback!=null){
                    callback.onComplete(false,"params 格式错误");
                }
                return;
            }
        }



        sendArrangeRequest("/adTrack",param,callback);
    }

    /**
     * Common fields are built first, then caller data is merged over them, so caller keys override
     * common ones. The signature covers the merged map.
     */
    private void sendArrangeRequest(String path,Map<String,Object> dataJson, final CompleteCallback callback){
        //组装请求数据
        Map<String, Object> params = new HashMap<>();
        params.put("appid", this.arrangeAppId);
        params.put("pkg",appPkg);
        params.put("version",appVersionName);
        params.put("ts",""+(new Date().getTime()));
        // imei or oaid may be null here; Sign skips null and blank values, so they do not enter
        // the signature.
        params.put("imei",  BFDeviceIDHelper.getInstance().getImei());
        params.put("oaid", BFDeviceIDHelper.getInstance().getOaid());
        params.put("nonce_str", UUID.randomUUID().toString().replaceAll("-", ""));

        if (dataJson!=null){
            params.putAll(dataJson);
        }

        // Computed before "sign" is added to the map, and Sign skips that key anyway.
        params.put("sign", Sign(params,arrangeAppKey));

        JSONObject jsonObject = new JSONObject(params);
        String json = jsonObject.toString();
        // The body is only Base64-encoded, not encrypted; getBytes uses the platform default
        // charset.
        String secretData = base64Encoder(json);

        Map<String, Object> paramStr=new HashMap<>();
        paramStr.put("value",secretData);

        final String url= arrangeUrl+path;

        BFHttpRunnable.HttpRunnableCallback httpRunnableCallback= new BFHttpRunnable.HttpRunnableCallback() {
            @Override
            public void onComplete(int responseCode, String responseText) {
                if (responseCode == 200) {
                    String responseData = base64Decoder(responseText);
                    if(responseData==null){
                        LogUtil.LogError("数据异常");
                        if (callback!=null){
                            callback.onComplete(false,"数据异常");
                        }
                    }else {
                        try {
                            JSONObject jsonData = new JSONObject(responseData);
                            LogUtil.LogDebug(url + " response: " + jsonData.toString());
                            int code = jsonData.getInt("code");
                            String ResMsg = jsonData.getString("msg");
                            if (code == 200) {
                                // The reply's data object must carry a "sign" equal to Sign over
                                // all its other entries with arrangeAppKey. After that check, sign
                                // and nonce_str are removed and the rest is returned as a JSON
                                // string.
                                if (jsonData.has("data")){
                                    JSONObject jsonObject=jsonData.getJSONObject("data");
                                    Map<String, Object> jsonMap = new HashMap<>();
                                    Iterator<String> keys = jsonObject.keys();
                                    while (keys.hasNext()){
                                        String name = keys.next();
                                        Object value= jsonObject.get(name);
                                        jsonMap.put(name,value);
                                    }
                                    // A non-string sign throws ClassCastException, which the catch
                                    // below reports as "数据异常".
                                    String sign=(String) jsonMap.get("sign");
                                    if(!isNotNull(sign)){
                                        if (callback!=null){
                                            callback.onComplete(false,"签名不能为空");
                                        }
                                        return;
                                    }
                                    String genSign= Sign(jsonMap,arrangeAppKey);
                                    if (!sign.equals(genSign)){
                                        if (callback!=null){
                                            callback.onComplete(false,"签名不一致");
                                        }
                                        return;
                                    }
                                    jsonMap.remove("sign");
                                    jsonMap.remove("nonce_str");
                                    if (callback!=null){
                                        callback.onComplete(true,new JSONObject(jsonMap).toString());
                                    }
                                }else{
                                    // A code-200 reply without data counts as success with a null
                                    // message.
                                    if (callback!=null){
                                        callback.onComplete(true,null);
                                    }
                                }
                            } else {
                                LogUtil.LogError(url + " response: code=" + code + " msg=" + ResMsg);
                                if (callback!=null){
                                    callback.onComplete(false,ResMsg);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LogUtil.LogError(url + " responseText:" + responseData);
                            if (callback!=null){
                                callback.onComplete(false,"数据异常");
                            }
                        }
                    }
                }else {
                    if (callback!=null){
                        callback.onComplete(false,responseText);
                    }
                    LogUtil.LogError(url+" response: responseCode=" + responseCode+" responseText="+responseText);
                }
            }
        };
        BFHttpRunnable httpRunnable = new BFHttpRunnable(url,"POST",paramStr,httpRunnableCallback);
        //启动线程
        new Thread(httpRunnable).start();
    }

    //----------------------------arrange----------------------------
    String Sign(Map<String,Object> params,String key){
        // Keys are sorted in natural String order, "sign" and empty values are skipped, trimmed
        // values are joined as k=v&, then "key=" plus the key is appended and the MD5 is
        // uppercased. For {b:"2", a:" 1 ", c:""} with key "K", the string hashed is
        // "a=1&b=2&key=K".
        String[] keys = params.keySet().toArray(new String[0]);
        Arrays.sort(keys);

        StringBuilder buff= new StringBuilder();
        for (String k : keys) {
            if (k.equals("sign")){
                continue;
            }
            Object value=params.get(k);
            if(isNotNull(value)){
                buff.append(k)
                        .append("=").append((""+value).trim())
                        .append("&");
            }
        }

        buff.append("key=").append(key);

        return MD5(buff.toString()).toUpperCase();
    }


    /**
     * Produces 32 lowercase hex characters, two per digest byte.
     */
    String MD5(String str){
        MessageDigest md5;
        String strMd5="";
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes(StandardCharsets.UTF_8));
            byte[] digest = md5.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Bytes are signed, so masking maps them to 0..255: -1 becomes 255, giving "ff",
                // and 10 gives "a", padded to "0a".
                int a = b & 0xff;
                String s = Integer.toHexString(a);
                if (s.length() < 2) {
                    sb.append(0);
                }
                sb.append(s);
            }
            strMd5 = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // 不支持MD5时返回空字符串
        }
        return strMd5;
    }
    /**
     * Returns false only for null, empty collections and blank strings. Numbers (including 0),
     * maps and every other object count as present.
     */
    boolean isNotNull(Object obj){
        if (obj==null){
            return false;
        }
        if (obj instanceof Collection<?>){//集合
            int size=((Collection<?>) obj).size();
            if(size==0){
                return false;
            }
        }
        if (obj instanceof String){
            if("".equals(((String) obj).trim())){
                return false;
            }
        }
        return true;
    }

    String base64Encoder(String str){
        try {
            // Base64.DEFAULT breaks lines every 76 characters and appends a newline.
            return Base64.encodeToString(str.getBytes(),Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    String base64Decoder(String str){
        try {
            // Invalid Base64 throws IllegalArgumentException, which yields null.
            return new String(Base64.decode(str,Base64.DEFAULT), StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
