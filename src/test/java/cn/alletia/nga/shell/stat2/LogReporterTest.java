/*
 * Robolectric tests for LogReporter reaching the AdServer stub's sdk.shell.log endpoint. Each test
 * inits the SDK against a fresh stub, then reads back every log line the stub recorded; each line
 * carries backtick-wrapped key=value pairs. One test follows plugin-load stats, reported stats and
 * crash content to the server. The other has the server forbid an action and checks that this
 * action and the ones in shellLogConfig are dropped.
 */
package cn.alletia.nga.shell.stat2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.alletia.nga.shell.ShellBridge;
import cn.alletia.nga.shell.TestSupport;
import cn.alletia.nga.shell.api.ApiConstants;
import cn.alletia.nga.shell.http.crypto.RsaKeyConfig;
import cn.alletia.nga.shell.stat.PluginAction;
import cn.alletia.nga.shell.storage.PrefsHelper;
import cn.alletia.nga.stubs.AdServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Stats and crash logs reach the server's sdk.shell.log, but for forbidden actions. */
@RunWith(RobolectricTestRunner.class)
public class LogReporterTest {

    private AdServer server;

    @Before
    public void initSdk() throws Exception {
        server = new AdServer();
        ApiConstants.baseUrl = server.baseUrl();
        RsaKeyConfig.getInstance().loadKey(server.keyInfo());
        TestSupport.initSdk("app-log");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Flattens data.logs from every recorded sdk.shell.log request, in the order recorded, into
     * one list.
     */
    private List<String> lines() throws Exception {
        List<String> lines = new ArrayList<>();
        for (JSONObject request : server.requests("sdk.shell.log")) {
            JSONArray logs = request.getJSONObject("data").getJSONArray("logs");
            for (int i = 0; i < logs.length(); i++) {
                lines.add(logs.getString(i));
            }
        }
        return lines;
    }

    /**
     * Wraps the checked exception so the check can run inside await's lambda.
     */
    private boolean received(String part) {
        try {
            return lines().stream().anyMatch(line -> line.contains(part));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void statsAndCrashesReachServer() throws Exception {
        // Init itself reports the start and the success of plugin loading.
        TestSupport.await(() -> received("`action=load_plugin_start`") && received("`action=load_plugin_success`"));
        // a reported action's description maps back to its action
        assertEquals(PluginAction.LOAD_PLUGIN_SUCCESS, PluginAction.fromDesc("load_plugin_success"));

        ShellBridge.getInstance().reportStat(Map.of("action", "a1", "k", "v"));
        // Content is sent as a catchCrash line, with newlines turned into <br>.
        ShellBridge.getInstance().reportContent("line1\nline2");

        TestSupport.await(() -> received("`action=a1`") && received("action=catchCrash"));
        assertTrue(received("`k=v`"));
        assertTrue(received("`content=line1<br>line2`"));
        // The appId given at init goes in each request's data.
        assertEquals("app-log", server.requests("sdk.shell.log").get(0).getJSONObject("data").getString("appId"));
    }

    @Test
    public void forbiddenActionsAreNotSent() throws Exception {
        // The answer carries state 50000012 and the list of actions the server forbids.
        server.answer("sdk.shell.log", 200,
                "{\"state\":{\"code\":50000012,\"msg\":\"forbidden\"},\"data\":{\"forbiddenActions\":[\"a1\"]}}");
        // shellLogConfig in prefs lists further actions, p1 and p2, that are dropped as well.
        PrefsHelper.putString("shellLogConfig", "p1,p2");
        // The static forbiddenActions set is read by reflection to see when the server's answer
        // has been applied.
        Field field = LogReporter.class.getDeclaredField("forbiddenActions");
        field.setAccessible(true);
        Set<?> forbidden = (Set<?>) field.get(null);

        // A first stat triggers a send whose answer fills the set.
        ShellBridge.getInstance().reportStat(Map.of("action", "x1"));
        TestSupport.await(() -> forbidden.contains("a1"));
        ShellBridge.getInstance().reportStat(Map.of("action", "a1"));
        ShellBridge.getInstance().reportStat(Map.of("action", "p2"));
        ShellBridge.getInstance().reportStat(Map.of("action", "x2"));

        // x2 is reported after a1 and p2, so the absence checks run only after that later stat has
        // arrived.
        TestSupport.await(() -> received("`action=x2`"));
        assertFalse(received("`action=a1`"));
        assertFalse(received("`action=p2`"));
    }
}
