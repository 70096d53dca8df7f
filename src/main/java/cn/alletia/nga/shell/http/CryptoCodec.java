/*
 * Wraps outgoing bytes in an encrypted JSON envelope and unwraps replies with the same AES key.
 * encode gzips the data, creates one AES key and IV on first use, RSA-encrypts both with the
 * configured public key, AES-encrypts the compressed bytes and writes a JSON object with fields v,
 * k, i and d. decode parses a JSON reply with fields c and d, records c as the last code,
 * Base64-decodes and AES-decrypts d with the key kept from encode, then gunzips it. encode must
 * run at least once before decode can return anything but null.
 */
package cn.alletia.nga.shell.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

import cn.alletia.nga.shell.http.crypto.AesCipher;
import cn.alletia.nga.shell.http.crypto.Base64Util;
import cn.alletia.nga.shell.http.crypto.RsaKeyConfig;
import cn.alletia.nga.shell.log.ShellLogger;

public class CryptoCodec implements Codec {

    /**
     * Created on the first encode and reused afterwards; decode reads it, so replies are decrypted
     * with the key that was sent in requests.
     */
    private AesCipher.KeySpec keySpec;
    /**
     * Holds the c field of the most recently parsed reply; stays -1 until decode parses one.
     */
    private int lastCode=-1;
    /**
     * Request envelope; toJson maps version, key, iv and data to the short JSON keys v, k, i and
     * d.
     */
    protected static class EncryptedPayload {
        // 密钥版本号
        public int version;

        // 加密后的AES密钥和向量的BASE64编码
        public String key;
        public String iv;

        // 加密后的数据的BASE64编码
        public String data;


        public JSONObject toJson() {
            JSONObject jsonObject=new JSONObject();
            try {
                jsonObject.put("v",version);
                jsonObject.put("k",key);
                jsonObject.put("i",iv);
                jsonObject.put("d",data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

    }

    /**
     * Fills version, key and iv from the RSA config singleton and leaves data for the caller. The
     * AES key and IV are RSA-encrypted again on every call, so each envelope carries them.
     */
    protected EncryptedPayload buildPayload(AesCipher.KeySpec keySpec) throws Exception {
        EncryptedPayload payload = new EncryptedPayload();
        payload.version = RsaKeyConfig.getInstance().getKeyVersion();
        ShellLogger.debug("RSA key:%s %s",RsaKeyConfig.getInstance().keyVersion, Base64Util.encode(RsaKeyConfig.getInstance().publicKey));
        payload.key = RsaKeyConfig.getInstance().encryptToBase64(keySpec.getKey());
        payload.iv = RsaKeyConfig.getInstance().encryptToBase64(keySpec.getIv());
        return payload;
    }
    /**
     * Synchronized so that concurrent first calls create only one key spec. Data flow: data, then
     * gzip, then AES-CBC with keySpec, then Base64 into d; the JSON text is returned as bytes in
     * the platform default charset.
     */
    @Override
    public synchronized byte[] encode(byte[] data) throws Exception {
        if (keySpec == null) {
            keySpec = AesCipher.getInstance().newKeySpec();
        }
        byte[] compressed = gzip(data);
        EncryptedPayload payload = buildPayload(keySpec);
        // 加密数据
        payload.data = Base64Util.encode(AesCipher.getInstance().encrypt(compressed, keySpec.getKey(), keySpec.getIv()));
        String json=payload.toJson().toString();
        return json.getBytes();
    }

    /**
     * Reply envelope: c is a status code and d the Base64 ciphertext. parse uses optInt and
     * optString, so missing fields fall back to their defaults instead of throwing.
     */
    private static class ResponseBody {
        int code = -1;
        String data = "";

        public static ResponseBody parse(JSONObject jsonObject) {
            ResponseBody body = new ResponseBody();
            if (jsonObject != null) {
                body.code=jsonObject.optInt("c");
                body.data=jsonObject.optString("d");
            }
            return body;
        }

        public JSONObject toJson(){
            JSONObject jsonObject=new JSONObject();
            try {
                jsonObject.put("c",code);
                jsonObject.put("d",data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }
    }

    /**
     * Returns null when no key spec exists yet or data is null. A body that is not a JSON object
     * makes the JSONObject constructor throw.
     */
    @Override
    public byte[] decode(byte[] data) throws Exception {
        if (keySpec == null) {
            return null;
        }
        if (data == null) {
            return null;
        }
        ResponseBody responseBody = ResponseBody.parse(new JSONObject(new String(data)));
        byte[] encryptedData = new byte[0];
        if (responseBody != null) {
            // lastCode is recorded before decryption, so the code is kept even if a later step
            // throws.
            lastCode = responseBody.code;
            encryptedData = Base64Util.decode(responseBody.data);
        }
        // This runs encode's steps in reverse order: decrypt first, then gunzip.
        byte[] decryptData = AesCipher.getInstance().decrypt(encryptedData, keySpec.getKey(), keySpec.getIv());
        decryptData = gunzip(decryptData);
        return decryptData;
    }
    public int getLastCode(){
        return lastCode;
    }

    /**
     * The GZIP stream is closed before toByteArray so that the gzip trailer is written. Without
     * that close, the returned bytes would be an incomplete gzip stream.
     */
    public static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        GZIPOutputStream gzip = null;
        try {
            gzip = new GZIPOutputStream(bos);
            gzip.write(data);
            gzip.close();
            bos.close();
            return bos.toByteArray();
        } finally {
            if (gzip != null) {
                gzip.close();
            }
            if (bos != null) {
                bos.close();
            }
        }
    }

    /**
     * gzip解压
     */
    public static byte[] gunzip(byte[] compressed) throws IOException {
        ByteArrayInputStream bis = new ByteArrayInputStream(compressed);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        GZIPInputStream ungzip = null;
        try {
            ungzip = new GZIPInputStream(bis);
            byte[] buffer = new byte[8 * 1024];
            int n;
            // read returns -1 at the end of the stream, which ends the loop; zero-length reads
            // write nothing and the loop reads again.
            do {
                n = ungzip.read(buffer);
                if (n > 0) {
                    bos.write(buffer, 0, n);
                }
            } while (n >= 0);

            return bos.toByteArray();
        } finally {
            if (ungzip != null) {
                ungzip.close();
            }
            if (bos != null) {
                bos.close();
            }
        }
    }
}
