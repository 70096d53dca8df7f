/*
 * Robolectric tests for the SDK's init. A full run checks the extracted native library, the stable
 * loader apk with its .verify file, and the arguments the plugin's init receives. Empty params
 * must be rejected before any plugin call. The plugin side is the PluginEntry stub, whose received
 * map records each call's arguments by method name.
 */
package cn.alletia.nga.shell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.alletia.nga.properties.NGAProperties;
import cn.alletia.nga.shell.api.ApiConstants;
import cn.alletia.nga.shell.log.ShellLogger;
import cn.sirius.adpsdk.loader.v2.PluginEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Init loads the plugin framework from the assets and reaches the plugin's init. */
@RunWith(RobolectricTestRunner.class)
public class NgaShellSdkInitTest {

    @Test
    public void initLoadsPluginAndReportsSuccess() throws Exception {
        // Points the API at a loopback port, so init's requests go to no real server.
        ApiConstants.baseUrl = "http://127.0.0.1:9/";

        // an ad asked for while the plugin still loads waits for it
        Activity activity = TestSupport.initSdk("app-init", loading -> NgaShellSdk.getInstance().loadAd(
                new NGAProperties(loading, "app-init", "pos-1", (code, message) -> { })));
        // The ad requested during loading reaches the plugin only later, so the test polls for it.
        TestSupport.await(() -> PluginEntry.received.containsKey("loadAd"));

        assertTrue(ShellBridge.getInstance().isInitialized());
        assertTrue(ShellLogger.isDebugEnabled());
        File dataDir = activity.getFilesDir().getParentFile();
        // Init releases the native link library under adpsdk/lib in the app's data dir.
        assertTrue(new File(dataDir, "adpsdk/lib/libsoftlink.so").isFile());
        File stable = new File(dataDir, "adpsdk/modules/stable");
        File loaderApk = new File(stable, "cn.alletia.adpsdk.loader.apk");
        assertTrue(new File(stable, ".verify").isFile());
        byte[] assetApk = activity.getAssets().open("adpsdk/modules/cn.alletia.adpsdk.loader.apk").readAllBytes();
        // The stable folder holds a byte-for-byte copy of the asset apk.
        assertArrayEquals(assetApk, Files.readAllBytes(loaderApk.toPath()));
        Object[] args = PluginEntry.received.get("init");
        // The plugin's init gets the loader apk path as its second argument and the params map as
        // its third.
        assertEquals(loaderApk.getPath(), args[1]);
        Map<?, ?> pluginParams = (Map<?, ?>) args[2];
        assertEquals("app-init", pluginParams.get("appId"));
        assertTrue(pluginParams.get("callback") instanceof Invoker);
    }

    @Test
    public void emptyParamsFailWithoutPluginCall() {
        PluginEntry.received.clear();
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        // A null map and an empty map must both fail; the raw Map array allows the null entry.
        for (Map<String, Object> params : new Map[]{null, new HashMap<String, Object>()}) {
            TestSupport.InitResult result = new TestSupport.InitResult();
            NgaShellSdk.getInstance().init(activity, params, result);
            // The failure is read without waiting on the latch, so the callback must have fired
            // before init returns.
            assertEquals("init params is empty!!!", result.failure.getMessage());
        }
        // Neither case may reach the plugin's init.
        assertFalse(PluginEntry.received.containsKey("init"));
    }
}
