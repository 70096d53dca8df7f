/*
 * Stamps and checks a plugin directory. writeVerifyCode stores the MD5 of an apk modification time
 * in a .verify file, and verifyPatch recomputes that hash from the current apk times, then checks
 * the loader apk's signature. UpdateManager writes the stamp while applying an update and checks
 * it before accepting a patch, so both sides rely on getApkModifiedTime giving the same number for
 * unchanged files.
 */
package cn.alletia.nga.shell.verify;

import android.content.Context;

import cn.alletia.nga.shell.util.FileHandle;
import cn.alletia.nga.shell.util.FileUtils;
import cn.alletia.nga.shell.util.IoUtils;
import cn.alletia.nga.shell.util.Md5Utils;
import cn.alletia.nga.shell.plugin.SignatureChecker;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class PatchVerifier {


    private FileHandle patchFile;

    public PatchVerifier(String patchPath) {
        patchFile = new FileHandle(patchPath);
    }


    public boolean writeVerifyCode(long time) {
        // The stamp goes into .verify under the directory the handle resolves to, overwriting any
        // earlier stamp.
        FileHandle verifyFile = patchFile.directory().child(".verify");
        FileOutputStream output = null;
        try {
            output = new FileOutputStream(verifyFile.getPath());
            // The time is hashed as its decimal string. A file that cannot be opened or written
            // gives false rather than an exception.
            String md5Str = Md5Utils.md5(String.valueOf(time));
            output.write(md5Str.getBytes());
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            IoUtils.closeQuietly(output);
        }
    }

    public boolean verifyPatch(Context context) {
        boolean ret = false;
        FileHandle verify = patchFile.directory().child(".verify");
        File verifyFile = new File(verify.getPath());
        if (verifyFile.exists()) {
            InputStreamReader input = null;
            BufferedReader reader = null;
            try {
                input = new InputStreamReader(new FileInputStream(verifyFile));
                reader = new BufferedReader(input);
                // Only the first line is compared. A missing stamp file leaves ret false, so the
                // signature check is skipped.
                String verifyCode = reader.readLine();

                long lastTime = getApkModifiedTime();
                String lastTimeMd5 = Md5Utils.md5(String.valueOf(lastTime));

                // Any change to the apk modification times since the stamp was written makes the
                // hashes differ.
                if (lastTimeMd5.equals(verifyCode)) {
                    ret = true;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                IoUtils.closeQuietly(reader);
                IoUtils.closeQuietly(input);
            }
        }

        // 校验loader apk
        if(ret){
            FileHandle apkPath = patchFile.directory().child("cn.alletia.adpsdk.loader.apk");
            SignatureChecker apkInfo=new SignatureChecker(apkPath.getPath());
            // The loader apk's signature is checked only after the stamp matches, and its result
            // becomes the final answer.
            ret=apkInfo.verify(context);
        }

        return ret;
    }

    public long getApkModifiedTime() {
        return FileUtils.getLastModifiedBySuffix(patchFile.getPath(), ".apk");
    }
}
