/*
 * Manages plugin directories under one base path, where named soft links for the stable and
 * updates slots point at real directories listed in update.ini. applyPatch decides whether a
 * downloaded patch is usable. applyUpdate then relinks stable to the current updates directory,
 * stamps it with a verify code, relinks updates to the patch and deletes the old stable directory.
 * Each step records a bit in stepFlags through checkStep, and a failing step triggers rollback,
 * which undoes links from the highest step reached or falls back to a forced relink that throws
 * when it cannot finish.
 */
package cn.alletia.nga.shell.update;

import android.content.Context;
import android.text.TextUtils;

import cn.alletia.nga.shell.util.FileCopier;
import cn.alletia.nga.shell.util.FileUtils;
import cn.alletia.nga.shell.util.IoUtils;
import cn.alletia.nga.shell.util.VersionUtils;
import cn.alletia.nga.shell.log.ShellLogger;
import cn.alletia.nga.shell.plugin.config.Constants;
import cn.alletia.nga.shell.plugin.error.PluginLoadException;
import cn.alletia.nga.shell.stat.ErrorCode;
import cn.alletia.nga.shell.stat.PluginEvent;
import cn.alletia.nga.shell.stat.PluginEventReporter;
import cn.alletia.nga.shell.verify.PatchVerifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Properties;

public class UpdateManager {

    // update.ini
    private static final String INI_FILE_NAME = "update.ini";
    private static final String FLAG_FILE_NAME = ".flag";

    /**
     * Bit flags OR-ed into stepFlags by checkStep. Their numeric order matches the order in which
     * applyUpdate runs the steps, and normalRollback relies on that.
     */
    private static final int STEP_PARSE = 1;
    private static final int STEP_PREPARE = 2;
    private static final int STEP_CHANGE_STABLE_LINK = 4;
    private static final int STEP_VERIFY = 8;
    private static final int STEP_CHANGE_UPDATES_LINK = 16;

    /**
     * Accumulates the bit of every step attempted on this instance, whether it succeeded or not;
     * zero means no step ran.
     */
    private int stepFlags = 0;
    private String basePath = "";
    private String iniPath = "";
    /**
     * Parsed update.ini. Its stable, updates and patch entries are directory names relative to
     * basePath.
     */
    private Properties properties;
    // 记录拷贝的apk文件路径
    private LinkedList<String> copiedApkPaths = null;

    /**
     * Names of the two soft links inside basePath, taken from the first two
     * Constants.SOFT_LINK_NAMES entries.
     */
    private final String stableDirName = Constants.SOFT_LINK_NAMES[0];
    private final String updatesDirName = Constants.SOFT_LINK_NAMES[1];

    public UpdateManager(String path) {
        basePath = path;
        iniPath = basePath + File.separator + INI_FILE_NAME;
    }

    public String getIniPath() {
        return iniPath;
    }

    public String getFlagDate(String folderName) {
        String flagFilePath = basePath + File.separator + folderName + File.separator + FLAG_FILE_NAME;
        // A result of 0 is taken to mean the .flag file is absent, which gives an empty string
        // instead of a date.
        long lastModifiedTime = FileUtils.getFileLastModified(flagFilePath);
        if (lastModifiedTime == 0L) {
            return "";
        }
        // The modification time is reduced to a day string in the yyyy-MM-dd pattern, using the
        // device's default time zone.
        String flagDate = android.text.format.DateFormat.format("yyyy-MM-dd", lastModifiedTime).toString();
        ShellLogger.debug("readFlag, .flag文件最后修改时间:" + flagDate + ", folderName:" + folderName);
        return flagDate;
    }

    public boolean clearFlag(String folderName) {
        String flagFilePath = basePath + File.separator + folderName + File.separator + FLAG_FILE_NAME;
        File flagFile = new File(flagFilePath);
        // A missing flag counts as already cleared, so this returns false only when delete itself
        // fails.
        if (!flagFile.exists()) {
            ShellLogger.debug("clearFlag, .flag文件不存在, folderName:" + folderName);
            return true;
        }
        boolean succ = flagFile.delete();
        ShellLogger.debug("clearFlag, .flag文件删除" + (succ ? "成功" : "失败")
                + ", folderName:" + folderName);
        return succ;
    }

    public boolean applyPatch(Context context) {

        File ini = new File(iniPath);
        // Without update.ini there is nothing to apply and nothing is deleted.
        if (ini.exists()) {
            if (loadPropertiesIfNeeded()) {
                String patchPath = basePath + File.separator + getPatchDir();
                PatchVerifier patchHelper = new PatchVerifier(patchPath);
                // Both the .verify stamp with the loader signature and the version rules must
                // hold. On success the ini is kept so applyUpdate can use it.
                if (patchHelper.verifyPatch(context)&&isPatchValid(context)) {
                    return true;
                } else {
                    // A rejected patch directory is removed, then the ini, so the same patch is
                    // not tried again. If the ini cannot be parsed, only the ini is removed.
                    FileUtils.deleteDir(patchPath);
                }
            }
            FileUtils.deleteFile(ini);
        }
        return false;
    }

    /** patch的 插件版本大于 sdkModules、 插件版本大于 延期链接 */
    private boolean isPatchValid(Context context){
        String patchPath = basePath + File.separator + getPatchDir();
        if (!VersionUtils.isPluginDirValid(context, patchPath)) {
            return false;
        }
        String assetsVersion = VersionUtils.readAssetsVersion(context, Constants.MODULES_PATH);
        String patchVersion = VersionUtils.readPatchVersion(context, basePath, getPatchDir());
        // The patch must be newer than the version bundled in assets, then newer than the updates
        // version if one exists, otherwise newer than the stable version. Example: assets 1.0,
        // updates 1.1 and patch 1.2 pass; with patch 1.1 the updates check fails because
        // compareVersion(1.1, 1.1) is not below zero.
        boolean isVersionValid = (VersionUtils.compareVersion(assetsVersion, patchVersion) < 0);
        String stableVersion = VersionUtils.readModuleVersion(context, basePath + File.separator + stableDirName);
        String updateVersion = VersionUtils.readModuleVersion(context, basePath + File.separator + updatesDirName);
        if (isVersionValid && !TextUtils.isEmpty(updateVersion)) {
            return (VersionUtils.compareVersion(updateVersion, patchVersion) < 0);
        } else if (isVersionValid && !TextUtils.isEmpty(stableVersion)) {
            return (VersionUtils.compareVersion(stableVersion, patchVersion) < 0);
        }
        return isVersionValid;
    }

    private boolean checkStep(int step, boolean ret) {
        // The bit is set before the result is checked, so a failed step still counts as reached
        // and normalRollback undoes its partial link.
        stepFlags |= step;
        if(!ret) {
            // 301: 回滚成功, 302: 回滚失败
            int code = Constants.CODE_ROLLBACK_FAILED;
            try {
                code = rollback() ? Constants.CODE_ROLLBACK_SUCCESS : Constants.CODE_ROLLBACK_FAILED;
            } catch (PluginLoadException e) {
                ShellLogger.error(e, "checkStep,回滚失败");
            }
            ShellLogger.debug("checkStep code=" + code);
        }
        return ret;
    }

    public boolean rollback() throws PluginLoadException {
        // With no step recorded there is no partial state to reverse, so only a forced relink is
        // done. Otherwise the targeted undo runs first, and the forced path runs only when it
        // returns false.
        if (stepFlags == 0) {
            return forceRollback();
        } else {
            return normalRollback() || forceRollback();
        }
    }

    private boolean forceRollback() throws PluginLoadException {
        boolean ret = true;
        // Restores both links to the directories named in the ini, updates first. Because of &&, a
        // failed updates link skips the stable one.
        ret &= linkDirectory(getUpdatesDir(), updatesDirName) && linkDirectory(getStableDir(), stableDirName);
        if (ret) {
            File updateLinkFile = new File(basePath + File.separator + updatesDirName);
            String[] list = updateLinkFile.list();
            // When the restored updates link lists entries, its contents are cleaned. When it is
            // empty or unreadable, the stable link path is deleted instead.
            if (list != null && list.length > 0) {
                ret &= FileUtils.cleanDir(updateLinkFile);
            } else {
                // 无可回滚目录
                ret &= FileUtils.deleteDir(basePath + File.separator + stableDirName);
            }
        }
        if (!ret) {
            // Any failure throws, so whenever this method returns, it returns true.
            throw new PluginLoadException("强制回滚失败,客户端严重异常!");
        }
        return ret;
    }

    private boolean normalRollback() {
        boolean ret = true;
        int topFlag = STEP_PARSE;

        // 找出已执行的最高步骤
        while (topFlag <= stepFlags) {
            topFlag <<= 1;
        }

        // The cases fall through on purpose. From the updates-link step both links are restored,
        // from the stable-link or verify step only the stable link, and earlier steps changed no
        // links.
        switch (topFlag >>= 1) {
            case STEP_CHANGE_UPDATES_LINK:
                ShellLogger.debug("normalRollback, recover updates link");
                ret = linkDirectory(getUpdatesDir(), updatesDirName);
            case STEP_CHANGE_STABLE_LINK:
            case STEP_VERIFY:
                ShellLogger.debug("normalRollback,recover stable link");
                // Using &= keeps a failure from the updates relink visible in the result.
                ret &= linkDirectory(getStableDir(), stableDirName);
            case STEP_PREPARE:
            case STEP_PARSE:
            default:
                break;
        }
        return ret;
    }

    public ErrorCode applyUpdate(String patchVersion) {
        PluginEventReporter.reportApplyUpdateStart();
        long applyUpdateStartTime = System.currentTimeMillis();
        // The patch's download day, read from its .flag file, is reported together with the
        // version.
        String patchFlagDate = getFlagDate(getPatchDir());
        HashMap<String, String> statMap = new HashMap<String, String>(4);
        statMap.put(PluginEvent.PLUGIN_VER_KEY, patchVersion);
        statMap.put(PluginEvent.DOWNLOAD_TIME_KEY, patchFlagDate);

        ErrorCode deployError = null;

        // 加载配置文件
        if (!checkStep(STEP_PARSE, loadPropertiesIfNeeded())) {
            deployError = ErrorCode.PARSE_UPDATE_FAIL;
        } else {
            // 建立stable link
            if (!checkStep(STEP_CHANGE_STABLE_LINK, linkDirectory(getUpdatesDir(), stableDirName))) {
                deployError = ErrorCode.CH_ST_LINK_FAIL;
            } else {
                PatchVerifier helper = new PatchVerifier(basePath + File.separator + stableDirName);
                // The stamp is the MD5 of the .apk modification time that FileUtils reports under
                // the stable link. verifyPatch recomputes this value, so touching those apks
                // afterwards invalidates the stamp.
                long lastTime = helper.getApkModifiedTime();
                boolean stepSucc = helper.writeVerifyCode(lastTime);
                if (!checkStep(STEP_VERIFY, stepSucc)) {
                    deployError = ErrorCode.UP_VERIFY_FAIL;
                } else {
                    // 建立update link
                    stepSucc = linkDirectory(getPatchDir(), updatesDirName);
                    if (!checkStep(STEP_CHANGE_UPDATES_LINK, stepSucc)) {
                        deployError = ErrorCode.CH_UP_LINK_FAIL;
                    } else {
                        // 删除stable目录
                        FileUtils.deleteDir(basePath + File.separator + getStableDir());
                    }
                }
            }
        }

        // The ini is removed whatever the outcome, so a failed update is not retried from the same
        // file.
        FileUtils.deleteFile(iniPath);
        if (deployError == null) {
            ShellLogger.debug("ONLINE_UPDATE_SUCC");
            PluginEventReporter.reportApplyUpdateSuccess(applyUpdateStartTime, statMap);
        } else {
            statMap.put(PluginEvent.CODE_KEY, deployError.getCode());
            statMap.put(PluginEvent.MSG_KEY, deployError.getMsg());
            ShellLogger.debug("ONLINE_UPDATE_FAIL:" + statMap.toString());
            PluginEventReporter.reportApplyUpdateFailure(applyUpdateStartTime, statMap);
        }
        // null means success; any other value is the code of the first failing step.
        return deployError;
    }

    private boolean loadPropertiesIfNeeded() {
        boolean ret = true;
        // Reloads only when nothing is cached or the last load left an empty set, so a failed
        // earlier parse gets another try.
        if (properties == null || properties.isEmpty()) {
            ret = loadProperties();
        }
        return ret;
    }

    public boolean loadProperties() {
        // A fresh Properties replaces the old one before reading. After a failed read the getters
        // see an empty or partly filled set and return null for missing keys.
        properties = new Properties();
        InputStream input = null;
        try {
            input = new FileInputStream(new File(iniPath));
            properties.load(input);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.closeQuietly(input);
        }
        return true;
    }

    public String getStableDir() {
        // Loads only when properties was never loaded; a failed load is not retried here, and the
        // key then yields null.
        if (properties == null) {
            loadProperties();
        }
        return properties.getProperty("stable");
    }

    public String getUpdatesDir() {
        if (properties == null) {
            loadProperties();
        }
        return properties.getProperty("updates");
    }

    public String getPatchDir() {
        if (properties == null) {
            loadProperties();
        }
        return properties.getProperty("patch");
    }

    private boolean copyApkFiles(String src, String dst) {
        src = basePath + File.separator + src;
        dst = basePath + File.separator + dst;
        File srcFile = new File(src);
        int ret = 0;
        if (srcFile.exists() && srcFile.isDirectory()) {
            File dstFile = new File(dst);
            if (dstFile.exists()) {
                File[] listFiles = srcFile.listFiles();
                if (listFiles != null) {
                    for (File f : listFiles) {
                        if (f.getName().endsWith(Constants.APK_SUFFIX)) {
                            String dstPath = dst + File.separator + f.getName();
                            ret = FileCopier.copy(f.getAbsolutePath(), dstPath, false);
                            if (ret < 1) {
                                ShellLogger.error("movePlugins"
                                        + String.format("copy %s failed", f.getAbsolutePath()));
                                break;
                            } else if (ret < 2) {
                                if (copiedApkPaths == null) {
                                    copiedApkPaths = new LinkedList<String>();
                                }
                                copiedApkPaths.addLast(dstPath);
                            }
                        }
                    }
                }
            }
        }
        return ret > 0;
    }

    private boolean linkDirectory(String src, String dst) {
		// Both names are resolved under basePath, and canonical paths follow existing links, so a
		// link already aiming at the source is left alone.
		src = basePath + File.separator + src;
        dst = basePath + File.separator + dst;
        String realSrcPath = FileUtils.getCanonicalPath(src);
        File dstFile = new File(dst);
        String realDstPath = FileUtils.getCanonicalPath(dst);
        // 已指向同一目录, 无需重建链接
        if (realSrcPath.equals(realDstPath)) {
            return true;
        }
        // The old link or file is removed first so the new link can take its path. The link is
        // made to the canonical source, so it targets the resolved directory rather than another
        // link.
        if (dstFile.exists()) {
            dstFile.delete();
        }
        File realSrcFile = new File(realSrcPath);
        String realSrcFileAbsPath = realSrcFile.getAbsolutePath();
        return FileUtils.createSoftLink(realSrcFileAbsPath, dst);
    }

}
