/*
 * Reads plugin versions as the versionName of the loader APK, found in assets, in a module
 * directory or in a patch directory under a root, and compares version strings. Each read goes
 * through the package manager's archive parser, so the APK must be a real file. Assets are first
 * copied to a temporary file in the cache directory, which is deleted afterwards whether or not
 * parsing succeeded.
 */
package cn.alletia.nga.shell.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import cn.alletia.nga.shell.log.ShellLogger;
import cn.alletia.nga.shell.plugin.config.Constants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * 插件版本，即loader apk的versionName，读取不到时为空串
 */
public class VersionUtils {

    private static final String LOADER_APK = Constants.LOADER_PACKAGE + Constants.APK_SUFFIX;

    /**
     * assets中插件的版本，从asset的拷贝中读取
     */
    public static String readAssetsVersion(Context context, String modulesPath) {
        File copy = null;
        InputStream input = null;
        try {
            // 每次读取使用各自的临时文件，可在多个线程中同时读取
            copy = File.createTempFile(Constants.LOADER_PACKAGE, Constants.APK_SUFFIX, context.getCacheDir());
            input = context.getAssets().open(modulesPath + File.separator + LOADER_APK);
            Files.copy(input, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return readApkVersion(context, copy);
        } catch (IOException e) {
            ShellLogger.error(e);
            return "";
        } finally {
            IoUtils.closeQuietly(input);
            if (copy != null) {
                copy.delete();
            }
        }
    }

    public static String readModuleVersion(Context context, String dir) {
        return readApkVersion(context, new File(dir, LOADER_APK));
    }

    public static String readPatchVersion(Context context, String root, String patchDir) {
        return readModuleVersion(context, root + File.separator + patchDir);
    }

    /**
     * 目录中有可读取版本的loader apk
     */
    public static boolean isPluginDirValid(Context context, String dir) {
        return !TextUtils.isEmpty(readModuleVersion(context, dir));
    }

    /**
     * 按点分数字比较，空串最低
     *
     * @return 正数 version1 较新，0 相同，负数 version2 较新
     */
    public static int compareVersion(String version1, String version2) {
        // Empty handling: both empty gives 0, only version1 empty gives -1, and only version2
        // empty gives 1.
        if (TextUtils.isEmpty(version1) || TextUtils.isEmpty(version2)) {
            return (TextUtils.isEmpty(version1) ? 0 : 1) - (TextUtils.isEmpty(version2) ? 0 : 1);
        }
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        // Missing parts count as 0, so "1.0" equals "1". Comparing "1.2" with "1.10" compares 2
        // with 10 and returns -1. Results are always -1, 0 or 1.
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
            int ret = Long.compare(versionPart(parts1, i), versionPart(parts2, i));
            if (ret != 0) {
                return ret;
            }
        }
        return 0;
    }

    private static long versionPart(String[] parts, int index) {
        try {
            // A part that is not a number, such as "a" in "1.a", also counts as 0.
            return index < parts.length ? Long.parseLong(parts[index].trim()) : 0L;
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    private static String readApkVersion(Context context, File apk) {
        if (!apk.isFile()) {
            return "";
        }
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        // A file the parser cannot read, or one without a versionName, yields the empty string, as
        // a missing file does.
        return info == null || info.versionName == null ? "" : info.versionName;
    }
}
