/*
 * Checks that an APK file is signed with one expected signature. It reads the APK's first signing
 * certificate through PackageManager, hashes its character form with Md5Utils, and compares that
 * text to a Base64-decoded constant.
 */
package cn.alletia.nga.shell.plugin;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;
import android.util.Base64;

import cn.alletia.nga.shell.log.ShellLogger;
import cn.alletia.nga.shell.util.Md5Utils;

/**
 * 匹配包的签名验证
 *
 */
public class SignatureChecker {

    /**
     * 正确签名
     */
    private final String expectedSignature = "NDgwZmJhZTBkMWE0M2JiYWU1OWFkMWYzZTExMjkyZjU=";
    /**
     * 需要检查的包路径
     */
    private String apkPath;

    private String signature;

    public SignatureChecker(String apkPath) {
        this.apkPath = apkPath;
    }

    /**
     * 包签名验证
     *
     * @param context
     */
    public boolean verify(Context context) {
        // Any failure gives false: an empty path, a mismatch, or an exception. When readSignature
        // returns null, new String(null) throws, and the catch turns that into false.
        try {
            // 检查文件
            if (TextUtils.isEmpty(apkPath)) {
                return false;
            }
            // 读取签名
            byte[] bytes = readSignature(context, apkPath);
            // 读取到的签名
            String sign = new String(bytes);
            // 期望的签名
            String publicKey = new String(Base64.decode(expectedSignature, Base64.DEFAULT));
            // 校验
            if (!TextUtils.equals(publicKey, sign)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * 读取包中第一个签名的摘要数据
     *
     * @param context
     * @return
     */
    private byte[] readSignature(Context context, String apkPath) {
        byte[] bytes = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            // Reads the archive without installing it. A null PackageInfo makes the next line
            // throw, which is logged, and null is returned.
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(apkPath,
                    PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            if (signs != null && signs.length > 0) {
                Signature sign = signs[0];
                // Only the first signature counts. Its MD5 text is what verify compares against
                // the decoded expected value.
                String signString = Md5Utils.md5(sign.toCharsString());
                bytes = signString.getBytes();
            }
        } catch (Throwable e) {
            ShellLogger.error(e);
        }

        return bytes;
    }
}
