/*
 * Collects app and device details into the "client" JSON object, with a nested "ex" object for
 * screen, network and hardware fields. putOpt skips null values, so missing details just leave
 * keys out. Any exception stops the filling and returns what was added so far. Because "ex" is
 * attached only at the end, such a failure always drops the whole "ex" object.
 */
package cn.alletia.nga.shell.api;

import android.os.Build;

import cn.alletia.nga.shell.device.AppEnvironment;
import cn.alletia.nga.shell.device.DeviceInfo;
import cn.alletia.nga.shell.log.ShellLogger;

import org.json.JSONException;
import org.json.JSONObject;

class ClientParamBuilder {
    private static final String extraKey = "ex";

    static JSONObject buildClientParams(AppEnvironment appStatus, DeviceInfo deviceStatus) throws JSONException {
        JSONObject clientParam = new JSONObject();
        JSONObject extra = new JSONObject();
        try {
            clientParam.putOpt("did", deviceStatus.getDeviceIdentifier());  //设备唯一标识
            clientParam.putOpt("shellVer", SdkVersion.getBuildVersionName());
            clientParam.putOpt("shellBaseVer", SdkVersion.loadSdkVersion(appStatus.getContext()));//基础数据包对应的SDK版本
            clientParam.putOpt("sdkVer", "unknown"); //SDK版本
            clientParam.putOpt("pkgName", appStatus.getPackageName()); // 产品包名
            clientParam.putOpt("apiVer", "V2"); //API接口版本
            clientParam.putOpt("caller", "android_sdk"); //请求端 "android_sdk"



            clientParam.putOpt("os", appStatus.getRomName()); //操作系统类型
            clientParam.putOpt("sid", deviceStatus.getDeviceId());
            clientParam.putOpt("osVer", appStatus.getOsVersion()); //操作系统版本

            // The current clock in milliseconds plus the device's stored timestamp value.
            clientParam.putOpt("t", System.currentTimeMillis() + deviceStatus.getTimestamp());
            clientParam.putOpt("ch", "unknown"); //渠道标识


            clientParam.putOpt("appId", appStatus.getAppId());
            clientParam.putOpt("cpVC", appStatus.getCachedVersionCode());
            clientParam.putOpt("cpVN", appStatus.getCachedVersionName());


            // Formatted as width*height, e.g. "1080*2340".
            extra.putOpt("res", "" + deviceStatus.getRealScreenWidth() + "*" + deviceStatus.getRealScreenHeight());//分辨率
            String ori = deviceStatus.getOrientation();
            // "l" maps to 1; any other value, including null, maps to 2.
            extra.putOpt("orientation", "l".equals(ori) ? 1 : 2); //横竖屏
            extra.putOpt("ip", deviceStatus.getIpAddress());
            extra.putOpt("imei", deviceStatus.getImei());
            extra.putOpt("imsi", deviceStatus.getSubscriberId());
            extra.putOpt("mac", deviceStatus.getMacAddress());
            // A null network class throws here, which drops "ex" as described above.
            extra.putOpt("network", deviceStatus.getNetworkClass().toString());
            extra.putOpt("model", Build.MODEL); //手机型号
            extra.putOpt("brand", Build.MANUFACTURER);
            // org.json rejects NaN or infinite numbers, so such a value throws and also drops
            // "ex".
            extra.putOpt("ppi", deviceStatus.getScreenDiagonal());

            extra.putOpt("apiLevel", Build.VERSION.SDK_INT);

            // The same build number that AdRequest puts in the URL as "sb".
            extra.putOpt("build", 181228202150L);
            extra.putOpt("deviceType", deviceStatus.isTablet());
            extra.putOpt("androidId", deviceStatus.getAndroidId());
            extra.putOpt("operator", deviceStatus.getNetworkOperator());

            extra.putOpt("ua", deviceStatus.getUserAgent());
            extra.putOpt("language", deviceStatus.getLanguage());
            extra.putOpt("country", deviceStatus.getCountry());

            clientParam.put(extraKey, extra);
        } catch (Exception e) {
            ShellLogger.error(e);
        }

        return clientParam;
    }

}
