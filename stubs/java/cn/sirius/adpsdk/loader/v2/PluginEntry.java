/*
 * Stand-in for the maker's ad plugin: the entry class of cn.alletia.adpsdk.loader.apk that
 * PluginManager.loadPluginEntry names. It shows no ads; it keeps the arguments of the last call of
 * each api, answers init through the params' callback Invoker, and hands out delegate Invokers.
 */
package cn.sirius.adpsdk.loader.v2;

import cn.alletia.nga.shell.Invoker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PluginEntry implements Invoker {

    /** api -> arguments of its last call: [context, loaderApkPath, ...] */
    public static final Map<String, Object[]> received = new ConcurrentHashMap<>();

    private static final PluginEntry INSTANCE = new PluginEntry();

    public static Invoker getInstance() {
        return INSTANCE;
    }

    @Override
    public Object invoke(String api, Object... args) {
        received.put(api, args);
        switch (api) {
            case "init":
                Map<?, ?> params = (Map<?, ?>) args[2];
                Invoker callback = (Invoker) params.get("callback");
                if (callback != null && params.get("appId") == null) {
                    callback.invoke("onFailure", new Throwable("appId is missing"));
                } else if (callback != null) {
                    callback.invoke("onSuccess");
                }
                return null;
            case "getActivityDelegate":
            case "getServiceDelegate":
                return new Delegate(args[2]);
            default:
                return null;
        }
    }

    /** A delegate of the plugin's, made for the token it was fetched with. */
    public static class Delegate implements Invoker {

        public final Object token;

        Delegate(Object token) {
            this.token = token;
        }

        @Override
        public Object invoke(String api, Object... args) {
            return null;
        }
    }
}
