/*
 * Copies one file and reports a status code instead of throwing. It returns 2 when the target
 * exists and overwrite is false, and 1 after a copy that replaces any existing target. It returns
 * 0 when the copy throws an IOException, such as for a missing source.
 */
package cn.alletia.nga.shell.util;

import cn.alletia.nga.shell.log.ShellLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileCopier {

    /**
     * @return 小于1失败，1已拷贝，2目标已存在且不覆盖
     */
    public static int copy(String src, String dst, boolean overwrite) {
        File dstFile = new File(dst);
        if (dstFile.exists() && !overwrite) {
            return 2;
        }
        try {
            Files.copy(new File(src).toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return 1;
        } catch (IOException e) {
            ShellLogger.error(e);
            return 0;
        }
    }
}
