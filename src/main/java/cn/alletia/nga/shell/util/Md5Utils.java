/*
 * Hashes text as UTF-8 with MD5 into a 32-character lowercase hex string, wrapping any failure in
 * IllegalStateException.
 */
package cn.alletia.nga.shell.util;

import java.security.MessageDigest;

public class Md5Utils {

    /**
     * @return 小写十六进制的MD5
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking gives an int from 0 to 255, so each byte prints as exactly two digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
