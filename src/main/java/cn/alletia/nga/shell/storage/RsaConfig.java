/*
 * Loads key=value settings from a file where each line other than a '#' comment is Base64 text
 * that decrypts, with the embedded RSA public key, to one setting. loadConfig replaces the static
 * map each time it can open the file, and getConfigMap returns that map; it stays null until the
 * first such open. Any line that fails to decode or decrypt ends the load with false, and the map
 * keeps the entries read before it.
 */
package cn.alletia.nga.shell.storage;

import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Scanner;

import javax.crypto.Cipher;

public class RsaConfig {

    //公钥
    private static final String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAsFpFM2aVmnxBWfxjjUHxzuE01CM/Fm19N9XdEr0IHMcORDXv3jymhS7r5/R6jXy28ou75jSMwCwClwqt+qm/DnYyFjQOrfw1ohQIME1fjID9Q8l1HeGtR6ultx0WhuXYkNL3jIKYV41XMX5p5Uj6LvLR17Z4pmUulAC/Issy98C7FNsHHeZPQ4UkK8gh2vaifAzfMjyGahXc5r5Ke4rT0LZBNro+y7mE8zXDqTFOHl0pI3U0O/CJyCh/238ZmH1iRiVwUw8X1tdGkPpmXrWWSMG9VnEKiOsnW2NK5AVsOhvoFSxVtydsH+9omx5yPhRUL34aZrDKVJhxDNurOU5oCQIDAQAB";

    /**
     * Replaced on each successful open, never merged, and written and read without
     * synchronization.
     */
    private static HashMap<String, String> configMap;

    /**
     * 解析配置文件
     *
     * @param configFilePath
     */
    public static boolean loadConfig(String configFilePath) {

        // An empty path, a missing file or a directory returns false and keeps the previous map.
        if (TextUtils.isEmpty(configFilePath)) {
            return false;
        }

        File configFile = new File(configFilePath);
        if (configFile.isFile() && configFile.exists()) {
            try (Scanner scanner = new Scanner(configFile)) {
                // Created before any line is read, so a failure partway through leaves a partial
                // map.
                configMap = new HashMap<>();
                String lineOrigin;
                String lineDecoded;
                String[] keyValueItem;

                while (scanner.hasNextLine()) {
                    lineOrigin = scanner.nextLine();

                    //跳过注释
                    if (lineOrigin.startsWith("#")) {
                        continue;
                    }

                    // A failure here leaves the loop and reaches the catch below, which returns
                    // false.
                    lineDecoded = decryptLine(lineOrigin);
                    // split drops trailing empty parts, so "host=a" is kept, while "a=b=c" (3
                    // parts) and "a=" (1 part) are skipped.
                    keyValueItem = lineDecoded.split("=");

                    //避免出现多个等号或没有等号
                    if (keyValueItem.length != 2) {
                        continue;
                    }

                    // A repeated key keeps its last value.
                    configMap.put(keyValueItem[0], keyValueItem[1]);
                }
                return true;
            } catch (Throwable throwable) {
                return false;
            }
        } else {
            return false;
        }
    }

    public static HashMap<String, String> getConfigMap() {
        return configMap;
    }

    /**
     * 公钥解密
     *
     * @param resource
     * @return
     * @throws Exception
     */
    private static synchronized byte[] rsaDecrypt(byte[] resource) throws Exception {
        // The key is rebuilt on every call; synchronized makes calls run one at a time.
        byte[] keyBytes = Base64.decode(publicKey, Base64.NO_WRAP);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        Cipher tempDecrypt = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        // Decrypting under the public key reverses data made with the matching private key, so
        // each line is one RSA block that only that key holder can produce.
        tempDecrypt.init(Cipher.DECRYPT_MODE, factory.generatePublic(keySpec));
        return tempDecrypt.doFinal(resource);
    }

    /**
     * 单行解密
     *
     * @param origin
     * @return
     * @throws Exception
     */
    private static String decryptLine(String origin) throws Exception {
        byte[] data = origin.getBytes("UTF-8");
        // The line's ASCII bytes are Base64-decoded without line wrapping.
        byte[] origin64 = Base64.decode(data, Base64.NO_WRAP);
        byte[] decryptBody = rsaDecrypt(origin64);
        // Decoded with the platform default charset.
        return new String(decryptBody);
    }
}
