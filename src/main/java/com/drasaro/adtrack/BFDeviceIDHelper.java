/*
 * Collects two device identifiers, an oaid from the mdid SDK and an imei-style id from the
 * telephony service or system settings, and hands both to one caller-supplied updater. getDeviceID
 * answers at once from cached values. Otherwise it stores the Activity and updater and starts the
 * SDK, whose result comes back either at once or later through OnSupport. Both paths go on to
 * requestImei, which may stop to ask for a permission, and then to callbackIds, which reports once
 * and releases the updater and Activity.
 */
package com.drasaro.adtrack;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;

public class BFDeviceIDHelper implements IIdentifierListener {

    private String imei;
    private String oaid;

    public interface DeviceIDUpdater {
        void OnIdsAvalid(String imei, String oaid);
    }

    private Integer permissionRequestCode;
    private DeviceIDUpdater deviceIDUpdater;
    private Activity context;

    // 单例
    private BFDeviceIDHelper () {}
    /**
     * The one shared instance is also the SDK listener, so OnSupport writes into the same cached
     * imei and oaid fields.
     */
    private static BFDeviceIDHelper _instance;
    public static BFDeviceIDHelper getInstance() {
        if (_instance == null) {
            _instance = new BFDeviceIDHelper();
        }
        return _instance;
    }
    /**
     * A non-empty value in either id counts as cached, so the other id may be reported as null
     * with no retry. When nothing is cached, each call replaces the stored Activity and updater,
     * so an earlier updater still waiting is never called.
     */
    public void getDeviceID(Activity activity, Integer permissionRequestCode, DeviceIDUpdater deviceIDUpdater)
    {
        //获取 imei oaid
        if((oaid != null && !oaid.isEmpty()) || (imei != null && !imei.isEmpty()))
        {
            // 缓存已有数据
            if(deviceIDUpdater != null)
                deviceIDUpdater.OnIdsAvalid(imei, oaid);
            return;
        }

        context = activity;
        this.deviceIDUpdater = deviceIDUpdater;

        requestOaid(permissionRequestCode);
    }

    private void requestOaid(Integer permissionRequestCode) {
        // Kept in a field so requestImei, which may run later from OnSupport, can still ask for
        // the permission.
        this.permissionRequestCode = permissionRequestCode;

        long start = System.currentTimeMillis();
        int ret = initMdidSdk(context);
        LogUtil.LogDebug("getDeviceID return value: " + ret + " use " + (System.currentTimeMillis() - start));
        // 1008614：结果稍后通过 OnSupport 回调返回
        if(ret == 1008614) {
            // The Activity and updater stay held until OnSupport continues the flow; any other
            // return code goes straight on to the imei step.
            return;
        }

        // 获取imei
        requestImei();

    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestImei()
    {
        // Any exception, including a failed reflective lookup, is only printed, and callbackIds
        // still runs with whatever imei holds.
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // Checks whether the permission is already granted for this process id and uid; it
                // does not prompt the user.
                int permission = context.checkPermission(Manifest.permission.READ_PHONE_STATE, android.os.Process.myPid(), android.os.Process.myUid());
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    // 用requestPermissions声明 Manifest.permission.READ_PHONE_STATE 权限
                    if(permissionRequestCode != null) {
                        LogUtil.LogWrong("开始请求 Manifest.permission.READ_PHONE_STATE 权限");
                        context.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, permissionRequestCode);
                        permissionRequestCode = null;
                        // Returns without calling back, so the updater and Activity stay held.
                        // requestImei must be called again once the permission result arrives to
                        // finish the request; if it was denied, that call no longer asks again and
                        // calls back without an imei.
                        return;
                    }
                    else
                    {
                        LogUtil.LogError("获取imei失败：无 Manifest.permission.READ_PHONE_STATE 权限");
                    }
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        // From Lollipop up to before Q, getImei is found by reflection; from Q on,
                        // the ANDROID_ID settings value is used instead.
                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                            imei = (String) telephonyManager.getClass().getMethod("getImei").invoke(telephonyManager);
                        } else {
                            imei = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
                        }
                    } else {
                        imei = telephonyManager.getDeviceId();
                    }
                }
            } else {
                // Below M the code skips the runtime check and runs the same lookup directly.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                        imei = (String) telephonyManager.getClass().getMethod("getImei").invoke(telephonyManager);
                    } else {
                        imei = Settings.System.getString(context.getContentResolver(), Settings.System.ANDROID_ID);
                    }
                } else {
                    imei = telephonyManager.getDeviceId();
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        callbackIds();
    }

    public String getOaid() {
        return oaid;
    }

    public String getImei() {
        return imei;
    }

    private int initMdidSdk(Context context) {
        // 通过移动安全联盟 SDK 获取 oaid
        return MdidSdkHelper.InitSdk(context, true, this);
    }

    // 回调工作流程要这样：
    //    getDeviceID() =====> InitSdk ====> if(失败) ==> getImei ==> 获取完毕调用回调
    //                                       if(成功) ====> 等待回调 OnSupport ==> getImei ==> 获取完毕调用回调
    private void callbackIds() {
        // Clearing the updater after the call means it fires at most once per request; clearing
        // context drops the Activity reference.
        if(deviceIDUpdater != null)
        {
            deviceIDUpdater.OnIdsAvalid(imei, oaid);
            deviceIDUpdater = null;
        }
        context = null;
    }
    @Override
    public void OnSupport(boolean b, IdSupplier idSupplier) {
        // With no supplier the oaid stays unset and the flow moves on to the imei.
        if (idSupplier == null) {
            LogUtil.LogError("获取设备oaid失败：不支持的设备");
            requestImei();
            return;
        }
        String oaid = idSupplier.getOAID();
        // The pattern strips every dash and zero, so an id made only of those characters becomes
        // empty and is ignored, and any earlier oaid is kept.
        if(oaid != null && !"".equals(oaid.replaceAll("-*0*", "").trim()))
            this.oaid = oaid;
        // Tests the stored field, so an oaid kept from before prevents this error log.
        if (this.oaid == null || "".equals(this.oaid.trim())) {
            LogUtil.LogError("获取设备oaid失败");
        }
        requestImei();
    }
}
