/*
 * Supplies the shell's fixed version name and the version of the plugin bundled in assets, reading
 * the latter through VersionUtils and caching it.
 */
package cn.alletia.nga.shell.api;

import android.content.Context;
import android.text.TextUtils;

import cn.alletia.nga.shell.plugin.config.Constants;
import cn.alletia.nga.shell.util.VersionUtils;

class SdkVersion {

    /**
     * 壳的版本名
     */
    private static final String BUILD_VERSION_NAME = "1.0.0";

    static String getBuildVersionName() {
        return BUILD_VERSION_NAME;
    }

    /**
     * assets中自带插件的版本，运行中不变，读取一次
     */
    private static volatile String sdkVersion;

    /**
     * @return assets中自带插件的版本
     */
    static String loadSdkVersion(Context context) {
        // An empty value also means the last read failed, because readAssetsVersion returns an
        // empty string then, so a failed read is retried on the next call.
        if (TextUtils.isEmpty(sdkVersion)) {
            sdkVersion = VersionUtils.readAssetsVersion(context, Constants.MODULES_PATH);
        }
        return sdkVersion;
    }
}
