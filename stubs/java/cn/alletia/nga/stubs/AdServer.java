/*
 * Stand-in for the ad server (sdk.shell.log and the other APIs under ApiConstants.baseUrl), on
 * 127.0.0.1 with a free port and its own RSA key pair. It decodes each request body as
 * CryptoCodec.encode made it (RSA-decrypt "k" and "i", AES/CBC-decrypt "d", gunzip), keeps the
 * decoded requests by path, and answers the body set for that path ("{}" by default), encoded as
 * CryptoCodec.decode reads it: {"c": code, "d": base64(AES(gzip(body)))}.
 */
package cn.alletia.nga.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AdServer {

    private final KeyPair keyPair;
    private final HttpServer server;
    private final Map<String, List<JSONObject>> requests = new ConcurrentHashMap<>();
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();

    public AdServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** For ApiConstants.baseUrl. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** For RsaKeyConfig.loadKey: "version|base64 X.509 public key". */
    public String keyInfo() {
        return "1|" + Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded());
    }

    /** What the server answers on that path from now on. */
    public void answer(String path, int httpCode, String body) {
        answers.put(path, new Object[]{httpCode, body});
    }

    /** The decoded requests received on that path, in order. */
    public List<JSONObject> requests(String path) {
        return requests.computeIfAbsent(path, key -> new CopyOnWriteArrayList<>());
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        Object[] answer = answers.getOrDefault(path, new Object[]{200, "{}"});
        int httpCode = (Integer) answer[0];
        byte[] out = new byte[0];
        try {
            JSONObject payload = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] key = rsaDecrypt(payload.getString("k"));
            byte[] iv = rsaDecrypt(payload.getString("i"));
            byte[] body = gunzip(aes(Cipher.DECRYPT_MODE, key, iv, Base64.getDecoder().decode(payload.getString("d"))));
            requests(path).add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
            if (httpCode == 200) {
                byte[] data = aes(Cipher.ENCRYPT_MODE, key, iv, gzip(((String) answer[1]).getBytes(StandardCharsets.UTF_8)));
                out = new JSONObject().put("c", httpCode).put("d", Base64.getEncoder().encodeToString(data))
                        .toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            httpCode = 400;
        }
        exchange.sendResponseHeaders(httpCode, out.length == 0 ? -1 : out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private byte[] rsaDecrypt(String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
        return cipher.doFinal(Base64.getDecoder().decode(base64));
    }

    private static byte[] aes(int mode, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }

    private static byte[] gzip(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
            gzip.write(data);
        }
        return bytes.toByteArray();
    }

    private static byte[] gunzip(byte[] data) throws IOException {
        try (GZIPInputStream gunzip = new GZIPInputStream(new ByteArrayInputStream(data))) {
            return gunzip.readAllBytes();
        }
    }
}
