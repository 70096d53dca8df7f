/*
 * Drives the shell SDK end to end against a local ad server. It points the API base URL and RSA
 * key at that server and initializes through NgaShellSdk with a debug app id. It then issues two
 * ad loads and prints what the plugin entry recorded and which log requests the server received.
 * Initialization is asynchronous, so a latch holds the test until either callback fires. The log
 * upload is also asynchronous, so the end of the test polls the server instead of reading once.
 */
package cn.alletia.nga.example;

import android.app.Activity;

import cn.alletia.nga.NGASDK;
import cn.alletia.nga.properties.NGAProperties;
import cn.alletia.nga.shell.NgaShellSdk;
import cn.alletia.nga.shell.api.ApiConstants;
import cn.alletia.nga.shell.http.crypto.RsaKeyConfig;
import cn.alletia.nga.stubs.AdServer;
import cn.sirius.adpsdk.loader.v2.PluginEntry;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An app's part, run by Robolectric: init the SDK, then load ads. The ad plugin and the ad server
 * are the stand-ins from stubs/. Run: mvn -B -q test -Dtest=ShellSdkExample
 */
@RunWith(RobolectricTestRunner.class)
public class ShellSdkExample {

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer();
        // URL and key are configured before any SDK call, so the requests made later in the test
        // see this server's address and key.
        ApiConstants.baseUrl = server.baseUrl();
        RsaKeyConfig.getInstance().loadKey(server.keyInfo());
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();

        Map<String, Object> params = new HashMap<>();
        params.put("appId", "example-app");
        params.put("debugMode", true);
        CountDownLatch initDone = new CountDownLatch(1);
        NgaShellSdk.getInstance().init(activity, params, new NGASDK.InitCallback() {
            @Override
            public void success() {
                System.out.println("init: success");
                initDone.countDown();
            }

            @Override
            public void fail(Throwable throwable) {
                System.out.println("init: fail " + throwable.getMessage());
                initDone.countDown();
            }
        });
        // The await result is not checked: after 20 seconds the test moves on whether or not a
        // callback ran.
        initDone.await(20, TimeUnit.SECONDS);

        NgaShellSdk.getInstance().loadAd(new NGAProperties(activity, "example-app", "banner-1",
                (code, message) -> System.out.println("listener.onErrorAd: " + code + " " + message)));
        // The recorded loadAd arguments are read by position: index 2 holds the parameter map and
        // index 1 the loader.
        Object[] loadAd = PluginEntry.received.get("loadAd");
        Map<?, ?> loadParams = (Map<?, ?>) loadAd[2];
        System.out.println("plugin loadAd got: appId=" + loadParams.get("appId") + " positionId="
                + ((NGAProperties) loadParams.get("adpProperties")).getPositionId() + " debugMode="
                + loadParams.get("debugMode") + " loader=" + loadAd[1]);
        // A second load, this time with an empty position id; any error it reports is printed by
        // the listener.
        NgaShellSdk.getInstance().loadAd(new NGAProperties(activity, "example-app", "",
                (code, message) -> System.out.println("listener.onErrorAd: " + code + " " + message)));

        // the stats of the plugin's load reach the server in the background
        long deadline = System.currentTimeMillis() + 10000;
        // Waits until at least two log requests arrive or ten seconds pass, whichever comes first,
        // checking every 50 ms.
        while (server.requests("sdk.shell.log").size() < 2 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        for (JSONObject request : server.requests("sdk.shell.log")) {
            System.out.println("server got sdk.shell.log: " + request.getJSONObject("data").getJSONArray("logs"));
        }
        server.stop();
    }
}
