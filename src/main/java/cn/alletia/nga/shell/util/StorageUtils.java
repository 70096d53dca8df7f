/*
 * Reports whether external storage is mounted and, through StatFs on the external storage
 * directory, how many bytes are available to the app and how many exist in total.
 */
package cn.alletia.nga.shell.util;

import android.os.Environment;
import android.os.StatFs;

public class StorageUtils {

    public static class StorageInfo {
        public long free;
        public long total;
    }

    public static boolean isSdAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @return 外部存储的可用与总字节数
     */
    public static StorageInfo getStorageInfo() {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        StorageInfo info = new StorageInfo();
        info.free = statFs.getAvailableBytes();
        info.total = statFs.getTotalBytes();
        return info;
    }
}
