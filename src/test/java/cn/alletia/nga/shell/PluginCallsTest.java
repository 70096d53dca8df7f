/*
 * Robolectric tests for calls made after a successful init. loadAd is forwarded to the plugin stub
 * with the activity, the stable loader path and a params map. Bad properties give error 10004
 * without any plugin call. Activity and service delegates are fetched from the plugin. Each test
 * starts from a fresh init with the stub's record cleared.
 */
package cn.alletia.nga.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.app.Activity;

import cn.alletia.nga.properties.NGAProperties;
import cn.alletia.nga.shell.api.ApiConstants;
import cn.sirius.adpsdk.loader.v2.PluginEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** After init, ads and delegates come from the loaded plugin. */
@RunWith(RobolectricTestRunner.class)
public class PluginCallsTest {

    private Activity activity;
    /**
     * Collects each error callback as "code message".
     */
    private final List<String> errors = new ArrayList<>();

    @Before
    public void initSdk() throws Exception {
        ApiConstants.baseUrl = "http://127.0.0.1:9/";
        activity = TestSupport.initSdk("app-calls");
        // Cleared after init, so each test sees only its own plugin calls.
        PluginEntry.received.clear();
    }

    private NGAProperties properties(Activity activity, String positionId) {
        return new NGAProperties(activity, "app-calls", positionId, (code, message) -> errors.add(code + " " + message));
    }

    @Test
    public void loadAdReachesPlugin() {
        NGAProperties properties = properties(activity, "pos-1");

        NgaShellSdk.getInstance().loadAd(properties);

        // Read right after loadAd returns, so once init is done the call reaches the plugin on the
        // caller's thread.
        Object[] args = PluginEntry.received.get("loadAd");
        assertSame(activity, args[0]);
        assertEquals(activity.getFilesDir().getParent() + "/adpsdk/modules/stable/cn.alletia.adpsdk.loader.apk", args[1]);
        Map<?, ?> params = (Map<?, ?>) args[2];
        assertEquals("app-calls", params.get("appId"));
        // debugMode from the init params is passed along with each ad request.
        assertEquals(true, params.get("debugMode"));
        assertSame(properties, params.get("adpProperties"));
        assertEquals(0, errors.size());
    }

    @Test
    public void loadAdWithMissingParametersGivesError() {
        // An empty position id and a null activity each count as a parameter error.
        NgaShellSdk.getInstance().loadAd(properties(activity, ""));
        NgaShellSdk.getInstance().loadAd(properties(null, "pos-1"));

        assertEquals(List.of("10004 parameter error", "10004 parameter error"), errors);
        assertFalse(PluginEntry.received.containsKey("loadAd"));
    }

    @Test
    public void delegatesComeFromPlugin() {
        Invoker activityDelegate = ShellBridge.getInstance().fetchActivityDelegate(activity, "app-calls", "token-a");
        Invoker serviceDelegate = ShellBridge.getInstance().fetchServiceDelegate(activity, "app-calls", "token-s");

        // Each delegate carries the token it was asked for, which tells the two calls apart.
        assertEquals("token-a", ((PluginEntry.Delegate) activityDelegate).token);
        assertEquals("token-s", ((PluginEntry.Delegate) serviceDelegate).token);
    }
}
