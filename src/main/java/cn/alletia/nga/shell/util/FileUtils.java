/*
 * Wraps java.io.File for the shell's directory work: creating, emptying and deleting trees,
 * reading sizes and modification times, and resolving paths. Results are booleans, and a target
 * that is already absent counts as success. Directory cleanup deletes soft links themselves
 * without following them, while link creation and removal go to the SoftLinkHelper singleton.
 */
package cn.alletia.nga.shell.util;

import cn.alletia.nga.shell.log.ShellLogger;
import cn.alletia.nga.shell.natives.SoftLinkHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * 文件与目录操作，软链接通过 SoftLinkHelper 的 native 方法
 */
public class FileUtils {

    public static long getFileSize(File file) {
        // Directories and missing paths count as size 0.
        return file.isFile() ? file.length() : 0L;
    }

    /**
     * 确保目录存在
     */
    public static boolean ensureDir(FileHandle dir) {
        return mkdirs(dir.getFullPath());
    }

    public static boolean mkdirs(String path) {
        File dir = new File(path);
        // True when the directory already exists or mkdirs created it; a regular file at the path
        // gives false.
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    public static boolean deleteFile(File file) {
        // A path that does not exist counts as deleted.
        return !file.exists() || file.delete();
    }

    /**
     * 删除目录及其中所有文件
     */
    public static boolean deleteDir(String path) {
        return deleteDir(new File(path));
    }

    private static boolean deleteDir(File file) {
        // Children go first because File.delete fails on a non-empty directory; for a regular file
        // listFiles is null and only the file itself is deleted.
        cleanDir(file);
        // The result ignores cleanDir's and is true once the path itself is gone.
        return file.delete() || !file.exists();
    }

    /**
     * 清空目录，保留目录本身；其中的软链接只删除链接，不进入所指目录
     */
    public static boolean cleanDir(File dir) {
        boolean ret = true;
        File[] files = dir.listFiles();
        // listFiles is null when dir is not a directory or cannot be read, and that counts as
        // success.
        if (files != null) {
            for (File file : files) {
                // &= does not short-circuit, so every entry is tried even after a failure; a link
                // is removed with delete, which leaves the directory it points at untouched.
                ret &= Files.isSymbolicLink(file.toPath()) ? file.delete() : deleteDir(file);
            }
        }
        return ret;
    }

    /**
     * @return 最后修改时间，文件不存在时为0
     */
    public static long getFileLastModified(String path) {
        return new File(path).lastModified();
    }

    /**
     * @return 目录中以suffix结尾的文件的最近修改时间，没有时为0
     */
    public static long getLastModifiedBySuffix(String dir, String suffix) {
        long lastModified = 0L;
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                // Matches on the name only, so directories ending in suffix count too; the newest
                // time wins.
                if (file.getName().endsWith(suffix)) {
                    lastModified = Math.max(lastModified, file.lastModified());
                }
            }
        }
        return lastModified;
    }

    public static String getCanonicalPath(String path) {
        File file = new File(path);
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            // When canonical resolution fails, the error is logged and the absolute path, with
            // links and .. left unresolved, is returned instead.
            ShellLogger.error(e);
            return file.getAbsolutePath();
        }
    }

    /**
     * 创建软链接 link -> target
     */
    public static boolean createSoftLink(String target, String link) {
        return SoftLinkHelper.getInstance().createLink(target, link);
    }

    public static boolean deleteLink(String link) {
        return SoftLinkHelper.getInstance().removeLink(link);
    }
}
