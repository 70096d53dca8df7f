/*
 * Robolectric tests for the API layer against the AdServer stub. Each test points the base URL at
 * a fresh stub and loads the stub's RSA key, so the stub can read what is sent and record it. The
 * tests cover a sync round trip and the client facts it carries, and how state codes, HTTP errors
 * and non-JSON bodies become unsuccessful responses. They also cover the async callback and an AES
 * round trip without an IV.
 */
package cn.alletia.nga.shell.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import cn.alletia.nga.shell.TestSupport;
import cn.alletia.nga.shell.http.Request;
import cn.alletia.nga.shell.http.RequestExecutor;
import cn.alletia.nga.shell.http.Response;
import cn.alletia.nga.shell.http.crypto.AesCipher;
import cn.alletia.nga.shell.http.crypto.RsaKeyConfig;
import cn.alletia.nga.shell.stat2.LogReporter;
import cn.alletia.nga.stubs.AdServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** API requests go encrypted to the server and its answers are parsed. */
@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {

    private AdServer server;
    private Context context;

    @Before
    public void pointAtServer() throws Exception {
        // A new stub for each test, stopped in stopServer, so recorded requests never carry over.
        server = new AdServer();
        ApiConstants.baseUrl = server.baseUrl();
        // Loading must succeed, since requests are encrypted with this key.
        assertTrue(RsaKeyConfig.getInstance().loadKey(server.keyInfo()));
        context = RuntimeEnvironment.getApplication();
        // the app's and device's facts, as init sets them
        new LogReporter().init(context, "app-api", false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void requestSyncRoundTrip() throws Exception {
        // The stub answers some.api with HTTP 200 and this JSON body.
        server.answer("some.api", 200, "{\"ads\":[1,2]}");
        JSONObject params = new JSONObject().put("q", "v");

        AdResponse response = (AdResponse) ApiManager.getInstance().requestSync("some.api", params);

        assertTrue(response.isSuccess());
        assertEquals(200, response.getCode());
        assertEquals("[1,2]", response.getResult().getJSONArray("ads").toString());
        // The stub records each request as decoded: an id, the caller's params under data, and a
        // client block.
        JSONObject request = server.requests("some.api").get(0);
        assertTrue(request.getString("id").length() > 0);
        assertEquals("v", request.getJSONObject("data").getString("q"));
        JSONObject client = request.getJSONObject("client");
        // pkgName comes from the context, and appId from the LogReporter init in setup.
        assertEquals(context.getPackageName(), client.getString("pkgName"));
        assertEquals("app-api", client.getString("appId"));
        assertEquals("1.0.0", client.getString("shellBaseVer"));
        assertTrue(client.getJSONObject("ex").has("res"));
    }

    @Test
    public void serverErrorsAreNotSuccess() {
        // HTTP 200 with a non-success state code in the body still counts as a failure, and the
        // code is kept.
        server.answer("state.api", 200, "{\"state\":{\"code\":40000001,\"msg\":\"bad app\"},\"data\":{}}");
        // An HTTP error with an empty body.
        server.answer("down.api", 503, "");

        AdResponse stateError = (AdResponse) ApiManager.getInstance().requestSync("state.api", new JSONObject());
        AdResponse httpError = (AdResponse) ApiManager.getInstance().requestSync("down.api", new JSONObject());
        // Parsed directly, without a request, to reach the malformed-body path.
        AdResponse badJson = AdResponse.parseResponse(200, "not json".getBytes());

        assertFalse(stateError.isSuccess());
        assertEquals(40000001, stateError.getState().getCode());
        assertFalse(httpError.isSuccess());
        assertEquals(503, httpError.getCode());
        // On an HTTP error the state is built from the status code with the message "connection
        // error".
        assertEquals("{\"code\":503, \"msg\":\"connection error\"}", httpError.getState().toString());
        assertFalse(badJson.isSuccess());
        assertTrue(badJson.getState().toString().contains("wrong data format"));
    }

    @Test
    public void requestAsyncCallsBack() throws Exception {
        server.answer("async.api", 200, "{\"k\":\"v\"}");
        AtomicReference<Response> received = new AtomicReference<>();

        // onFailure does nothing, so a failed request leaves received null and the await below
        // fails at its 20 s limit.
        ApiManager.getInstance().requestAsync("async.api", new JSONObject(), new RequestExecutor.Callback() {
            @Override
            public void onSuccess(Request req, Response resp) {
                received.set(resp);
            }

            @Override
            public void onFailure(Exception error) {
            }
        });

        // The callback may arrive later, hence the polling and the AtomicReference.
        TestSupport.await(() -> received.get() != null);
        assertEquals("v", ((AdResponse) received.get()).getResult().getString("k"));
    }

    @Test
    public void aesWithoutIvDecryptsWhatItEncrypts() {
        AesCipher aes = AesCipher.getInstance();
        byte[] key = aes.newKeySpec().getKey();
        byte[] data = "some data".getBytes();

        // Decrypting what was encrypted with the same key must give back the original bytes.
        assertArrayEquals(data, aes.decrypt(aes.encrypt(data, key), key));
    }
}
