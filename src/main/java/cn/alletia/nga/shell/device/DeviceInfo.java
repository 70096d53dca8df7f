/*
 * Gathers facts about the device and its environment for reporting: identifiers, time-zone offset,
 * screen size and orientation, network addresses and type, operator, user agent and locale. Each
 * getter reads its value fresh from the system on every call, through the application context kept
 * at construction, and nothing is cached. Values that need a permission the app lacks come back
 * null. The phone, IP and MAC lookups also give null when their system calls fail.
 */
package cn.alletia.nga.shell.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 设备信息，需要应用没有的权限的值为 null
 */
public class DeviceInfo {

    /**
     * Selectors for readPhoneState; any value other than 0 and 1 falls through to the subscriber
     * id.
     */
    private static final int PHONE_DEVICE_ID = 0;
    private static final int PHONE_IMEI = 1;
    private static final int PHONE_SUBSCRIBER_ID = 2;

    private final Context context;

    public DeviceInfo(Context context) {
        // Keeps the application context rather than the one passed in, so an instance does not
        // hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * 设备唯一标识
     */
    public String getDeviceIdentifier() {
        // Uses ANDROID_ID as the device identifier, which needs no runtime permission.
        return getAndroidId();
    }

    public String getDeviceId() {
        return readPhoneState(PHONE_DEVICE_ID);
    }

    public String getImei() {
        return readPhoneState(PHONE_IMEI);
    }

    public String getSubscriberId() {
        return readPhoneState(PHONE_SUBSCRIBER_ID);
    }

    /**
     * 需要 READ_PHONE_STATE 权限
     */
    private String readPhoneState(int which) {
        // Checked first, so a missing READ_PHONE_STATE yields null instead of a telephony call
        // that would throw.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            switch (which) {
                case PHONE_DEVICE_ID:
                    return telephony.getDeviceId();
                case PHONE_IMEI:
                    return telephony.getImei();
                default:
                    return telephony.getSubscriberId();
            }
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * @return 本地时区相对UTC的偏移(ms)
     */
    public long getTimestamp() {
        // Returns the zone's offset from UTC at this instant, daylight saving included, not a
        // timestamp: in UTC+8 it gives 28800000.
        return TimeZone.getDefault().getOffset(System.currentTimeMillis());
    }

    /**
     * Real metrics cover the full display, including system bars, so width and height can exceed
     * the app window's.
     */
    private DisplayMetrics getRealMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getRealMetrics(metrics);
        return metrics;
    }

    public int getRealScreenWidth() {
        return getRealMetrics().widthPixels;
    }

    public int getRealScreenHeight() {
        return getRealMetrics().heightPixels;
    }

    /**
     * @return 屏幕对角线长度(英寸)
     */
    public double getScreenDiagonal() {
        DisplayMetrics metrics = getRealMetrics();
        // Pixels divided by dots per inch gives inches on each axis: 1080×1920 at 480 dpi is 2.25
        // by 4 inches, so the diagonal is about 4.59.
        return Math.hypot(metrics.widthPixels / metrics.xdpi, metrics.heightPixels / metrics.ydpi);
    }

    /**
     * @return 横屏 "l"，竖屏 "p"
     */
    public String getOrientation() {
        // Any orientation other than landscape, including undefined, reports "p".
        return context.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE ? "l" : "p";
    }

    public boolean isTablet() {
        // Masks out the size class; large and xlarge both count as a tablet, normal and small do
        // not.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * @return 第一个非回环IPv4地址
     */
    public String getIpAddress() {
        try {
            // Interfaces and addresses are taken in the order the system lists them, so with
            // several networks the result is whichever comes first.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception ignore) {
        }
        // Reached when no address qualifies or the enumeration throws.
        return null;
    }

    /**
     * @return wlan0 的MAC地址
     */
    public String getMacAddress() {
        try {
            // Only the wlan0 interface is read; a device without it, or one that gives no hardware
            // address, yields null.
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                // The separator is added only once the builder holds a byte, so six bytes give
                // aa:bb:cc:dd:ee:ff with five colons; %02x prints each byte as two lowercase hex
                // digits.
                sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return 当前网络类型，如 WIFI、MOBILE，无网络时为 NONE
     */
    public String getNetworkClass() {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        // No connectivity service, no active network and a network not yet connected all count as
        // NONE.
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        // Any connected type other than Wi-Fi, such as ethernet, is reported as MOBILE.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getNetworkOperator() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Null when the device has no telephony service.
        return telephony == null ? null : telephony.getNetworkOperator();
    }

    public String getUserAgent() {
        // The default HTTP user agent from the system property; null if the runtime does not set
        // it.
        return System.getProperty("http.agent");
    }

    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public String getCountry() {
        return Locale.getDefault().getCountry();
    }
}
