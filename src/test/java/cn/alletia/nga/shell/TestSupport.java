package cn.alletia.nga.shell;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.alletia.nga.NGASDK;

import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** What several tests share: waiting for background work, and an app's init. */
public final class TestSupport {

    /** An app's init callback that can be waited for. */
    public static class InitResult implements NGASDK.InitCallback {
        public final CountDownLatch done = new CountDownLatch(1);
        /**
         * This is volatile because fail may run on a background thread and is read by the test
         * thread.
         */
        public volatile Throwable failure;

        @Override
        public void success() {
            done.countDown();
        }

        @Override
        public void fail(Throwable throwable) {
            // failure is set before countDown, so after done is awaited it is visible.
            failure = throwable;
            done.countDown();
        }
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is polled every 20 ms for at most 20 s.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        // The condition is checked once more, so a timeout fails the test instead of passing
        // silently.
        assertTrue(condition.getAsBoolean());
    }

    /** Inits the SDK as an app does, with debugMode, and waits for its success. */
    public static Activity initSdk(String appId) throws InterruptedException {
        return initSdk(appId, activity -> { });
    }

    /** The same, with what the app does while the plugin still loads. */
    public static Activity initSdk(String appId, Consumer<Activity> whileLoading) throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Map<String, Object> params = new HashMap<>();
        params.put("appId", appId);
        params.put("debugMode", true);
        InitResult result = new InitResult();
        NgaShellSdk.getInstance().init(activity, params, result);
        // This runs right after init returns, before waiting, so the action overlaps the plugin's
        // loading.
        whileLoading.accept(activity);
        assertTrue(result.done.await(20, TimeUnit.SECONDS));
        // A callback that arrived through fail would leave failure set, so this separates it from
        // success.
        assertNull(result.failure);
        return activity;
    }
}
