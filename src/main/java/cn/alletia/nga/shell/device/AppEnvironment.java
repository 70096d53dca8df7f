/*
 * Describes the host app: its app id, application context, package name, ROM and OS version
 * strings, and its version code and name, which are read once from the package manager at
 * construction.
 */
package cn.alletia.nga.shell.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import cn.alletia.nga.shell.log.ShellLogger;

/**
 * 应用信息
 */
public class AppEnvironment {

    private final String appId;
    private final Context context;
    private int cachedVersionCode;
    private String cachedVersionName;

    public AppEnvironment(String appId, Context context) {
        this.appId = appId;
        // Keeps the application context rather than the one passed in, so holding this object does
        // not hold an activity.
        this.context = context.getApplicationContext();
        try {
            PackageInfo info = this.context.getPackageManager().getPackageInfo(getPackageName(), 0);
            cachedVersionCode = info.versionCode;
            cachedVersionName = info.versionName;
        } catch (Exception e) {
            ShellLogger.error(e);
        }
    }

    public Context getContext() {
        return context;
    }

    public String getAppId() {
        return appId;
    }

    public String getPackageName() {
        return context.getPackageName();
    }

    public String getRomName() {
        return Build.DISPLAY;
    }

    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public int getCachedVersionCode() {
        return cachedVersionCode;
    }

    public String getCachedVersionName() {
        return cachedVersionName;
    }
}
