/*
 * Manages plugin storage under the app's data directory, in adpsdk/modules. It keeps three
 * update-N slots, a "stable" symlink to the current slot, an "updates" symlink to the next one,
 * and an update.ini file. PluginManager calls prepareDirectories, then cleanUnverifiedDirs, then
 * resetPlugin if needed, then selectLoaderApk. All of these rely on the paths fixed in the
 * constructor. PatchVerifier decides whether link contents are wiped and re-released from assets
 * through AssetCopier.
 */
package cn.alletia.nga.shell.plugin.storage;

import android.content.Context;
import android.text.TextUtils;

import cn.alletia.nga.shell.log.ShellLogger;
import cn.alletia.nga.shell.natives.SoftLinkHelper;
import cn.alletia.nga.shell.plugin.config.Constants;
import cn.alletia.nga.shell.verify.PatchVerifier;
import cn.alletia.nga.shell.util.FileHandle;
import cn.alletia.nga.shell.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 管理软链文件夹
 *
 */
public class PluginDirHelper {

    private Context context;

    /**
     * 根路径
     */
    private String rootPath;

    /**
     * 组件模块路径
     */
    private String modulesPath;

    /**
     * 补丁包路径
     */
    private String updatePath;

    /**
     * stable路径
     */
    private String stablePath;

    /**
     * update.ini
     */
    private static final String UPDATE_INI_NAME = "update.ini";
    private final String updateIniPath;

    /**
     * flag后缀
     */
    private static final String FLAG_SUFFIX = ".flag";

    /**
     * 初始化各路径，调用prepareDirectories准备目录
     *
     * @param context
     */
    public PluginDirHelper(Context context) {
        this.context = context.getApplicationContext();

        // 初始化路径
        modulesPath = Constants.MODULES_PATH;
        // <数据目录>/adpsdk/modules
        rootPath = new FileHandle(this.context.getFilesDir().getParent())
                .append(Constants.MODULES_PATH).toString();
        // <数据目录>/adpsdk/modules/stable
        stablePath = rootPath + File.separator + Constants.SOFT_LINK_NAMES[0];
        // <数据目录>/adpsdk/modules/updates
        updatePath = rootPath + File.separator + Constants.SOFT_LINK_NAMES[1];
        // <数据目录>/adpsdk/modules/update.ini
        updateIniPath = rootPath + File.separator + UPDATE_INI_NAME;

    }

    /**
     * 创建update目录，并在软链接不存在时创建 /stable 与 /updates 软链接
     */
    public final void prepareDirectories() {
        File softLinkRootDir;
        String parentPath = rootPath;
        // 创建update目录
        for (String dirName : Constants.UPDATE_DIR_NAMES) {
            String absPath = parentPath + File.separator + dirName;
            FileUtils.mkdirs(absPath);
        }

        List<String> updatesFolders = new ArrayList<>(
                Arrays.asList(Constants.UPDATE_DIR_NAMES));
        // 循环
        for (int i = 0, n = Constants.SOFT_LINK_NAMES.length; i < n; i++) {
            // 实际操作的可能是 /stable 或 /updates
            String softLinkPath = parentPath + File.separator + Constants.SOFT_LINK_NAMES[i];
            softLinkRootDir = new File(softLinkPath);
            // File.exists follows links, so a missing link and a link whose target is gone are
            // both rebuilt.
            if (!softLinkRootDir.exists()) {
                if (i == 0) {
                    // When /stable is rebuilt, it always points at update-1. The /updates link is
                    // deleted too, so the next loop pass (i == 1) sees it missing and recreates it
                    // next to the new stable slot.
                    FileUtils.deleteLink(softLinkRootDir.getAbsolutePath());

                    // /stable 指向第一个update目录
                    String firstFd = updatesFolders.get(0);
                    FileUtils.createSoftLink(
                            parentPath + File.separator + firstFd,
                            softLinkPath
                    );

                    // 同时移除 /updates 软链接，随后重新创建
                    String updateSoftLinkPath = parentPath + File.separator + Constants.SOFT_LINK_NAMES[1];
                    File updateSoftLinkFile = new File(updateSoftLinkPath);
                    FileUtils.deleteLink(updateSoftLinkFile.getAbsolutePath());
                } else {
                    // /updates 指向 /stable 所用目录的下一个目录
                    int stableIndex = readStableIndex(updatesFolders);
                    // Example: /stable pointing at update-2 gives index 1, so /updates gets
                    // update-3. Index 2 wraps, (2 + 1) % 3 = 0, to update-1.
                    int updatesIndex = (stableIndex + 1) % updatesFolders.size();

                    FileUtils.deleteLink(softLinkRootDir.getAbsolutePath());
                    FileUtils.createSoftLink(
                            parentPath + File.separator + updatesFolders.get(updatesIndex),
                            softLinkPath
                    );
                }
            }
        }
    }

    /**
     * 获取 /stable 指向的实际索引，如 update-1->0，需要比对软链路径
     *
     * @param updatesFolders
     * @return
     */
    private int readStableIndex(List<String> updatesFolders) {
        int stableIndex = 0;
        // 获取/stable
        String softLinkPath = rootPath + File.separator + Constants.SOFT_LINK_NAMES[0];
        File softLinkFile = new File(softLinkPath);
        String realPath = SoftLinkHelper.getInstance().readLink(softLinkFile.getAbsolutePath());

        // 获取目录名
        if (!TextUtils.isEmpty(realPath)) {
            File file = new File(realPath);
            String dirName = "";
            if (file.exists()) {
                dirName = file.getName();
            }
            // If the link target does not exist, dirName stays "" and indexOf gives -1. The caller
            // then computes (−1 + 1) % 3 = 0, which is update-1.
            stableIndex = updatesFolders.indexOf(dirName);
        }
        return stableIndex;
    }

    /**
     * 校验 /stable 与 /updates，未通过校验时清理，/stable 需重新释放
     */
    public final void cleanUnverifiedDirs() {
        // If /stable fails verification, everything is dropped: update.ini, /updates and /stable.
        // /stable is then re-released from assets. New verify info is written only if every listed
        // file copied.
        PatchVerifier stableHelper = new PatchVerifier(stablePath);

        // 验证失败的情况
        if (!stableHelper.verifyPatch(context)) {
            // 删除 update.ini，表示无Update操作
            FileUtils.deleteFile(updateIniPath);
            // 删除 /updates/ 目录
            FileUtils.deleteDir(updatePath);
            // 删除 /stable 目录
            FileUtils.deleteDir(stablePath);

            // 重新释放
            boolean ret = AssetCopier.copyAssetList(context,
                    new FileHandle(Constants.MODULES_PATH),
                    new FileHandle(stablePath)
            );

            if (ret) {
                ShellLogger.debug("cleanUnverifiedDir release OK");

                // 拷贝成功后，写入校验信息
                long time = stableHelper.getApkModifiedTime();
                stableHelper.writeVerifyCode(time);
            }
        } else {
            ShellLogger.debug("cleanUnverifiedDir verify OK");
            // /updates is checked only when /stable passed. If it fails, just the update state and
            // /updates are removed, and /stable is kept.
            PatchVerifier updateHelper = new PatchVerifier(updatePath);
            // 查验补丁包
            if (!updateHelper.verifyPatch(context)) {
                // 删除 update.ini，表示无Update操作
                FileUtils.deleteFile(updateIniPath);
                // 删除 /updates/ 目录
                FileUtils.deleteDir(updatePath);
            }
        }
    }

    /**
     * 优先使用 /updates 中的loader，否则使用 /stable 中的loader
     *
     * @return loader路径，找不到时为空串
     */
    public final String selectLoaderApk() {
        // 准备新版本路径
        String updateLoaderPath = updatePath + File.separator
                + Constants.LOADER_PACKAGE + Constants.APK_SUFFIX;
        // Stays empty when neither location holds the loader APK, and the caller records that as a
        // selection failure.
        String loaderApkPath = "";
        File updateLoaderPathFile = new File(updateLoaderPath);
        if (updateLoaderPathFile.exists()) {
            loaderApkPath = updateLoaderPath;
        } else {
            // 准备老版本路径
            String stableLoaderPath = stablePath + File.separator
                    + Constants.LOADER_PACKAGE + Constants.APK_SUFFIX;
            File stableLoaderPathFile = new File(stableLoaderPath);
            if (stableLoaderPathFile.exists()) {
                loaderApkPath = stableLoaderPath;
            } else {
                ShellLogger.warn("selectLoader,can not find loader plugin: " + Constants.LOADER_PACKAGE + Constants.APK_SUFFIX);
            }
        }

        return loaderApkPath;
    }

    /**
     * 清空update目录并重新释放插件
     */
    public final void resetPlugin() {
        String parentPath = rootPath;

        // 清空几个目录
        for (String path : Constants.UPDATE_DIR_NAMES) {
            String absPath = parentPath + File.separator + path;
            // Deletes the real slot directories the links point into, so all previous plugin files
            // are removed.
            FileUtils.deleteDir(absPath);
        }

        PatchVerifier stableHelper = new PatchVerifier(stablePath);

        // 重新释放到 /stable
        boolean ret = AssetCopier.copyAssetList(context,
                new FileHandle(modulesPath),
                new FileHandle(stablePath)
        );

        if (ret) {
            ShellLogger.debug("reset,release OK");

            // 释放正常后，写入校验信息
            long time = stableHelper.getApkModifiedTime();
            stableHelper.writeVerifyCode(time);
        }
    }


    public String getRootPath() {
        return rootPath;
    }

    public String getModulesPath() {
        return modulesPath;
    }

    public String getUpdatePath() {
        return updatePath;
    }

    public String getStablePath() {
        return stablePath;
    }

    public Context getContext() {
        return context;
    }
}
