/*
 * Lazily created singleton facade that forwards SDK initialization and ad loading to ShellBridge.
 * Its constructor installs a LogReporter as the bridge's stat adapter, so statistics are wired as
 * soon as getInstance is first called. init records the debug flag from the caller's map and wraps
 * the InitCallback in an Invoker that translates bridge action names. loadAd reuses that flag, so
 * loads made before init go out with debug false.
 */
package cn.alletia.nga.shell;

import android.app.Activity;
import android.text.TextUtils;

import cn.alletia.nga.NGASDK;
import cn.alletia.nga.properties.NGAProperties;
import cn.alletia.nga.shell.stat2.LogReporter;

import java.util.HashMap;
import java.util.Map;

public final class NgaShellSdk implements NGASDK {


    /**
     * Holder idiom: INSTANCE is constructed once, the first time getInstance touches Holder.
     */
    private final static class Holder {
        private static final NgaShellSdk INSTANCE = new NgaShellSdk();
    }



    private NgaShellSdk() {
        //设置SDK埋点实现，此处使用LogReporter
        ShellBridge.getInstance().setStatAdapter(new LogReporter());
    }


    public static NgaShellSdk getInstance() {
        return Holder.INSTANCE;
    }


    /**
     * Set by init from the debugMode entry; only a Boolean value is used, and any other type or an
     * absent key leaves false.
     */
    private boolean debugMode = false;


    private static final String INIT_ACTION = "init";
    private static final String LOAD_AD_ACTION = "loadAd";
    private static final String ADP_PROPERTIES_KEY = "adpProperties";


    @Override
    public void init(Activity activity, Map<String, Object> params, InitCallback callback) {
        // Null or empty params fail through the callback, if one was given, without touching the
        // bridge or the debug flag.
        if (null == params || params.isEmpty()) {
            if (null != callback) {
                callback.fail(new Throwable("init params is empty!!!"));
            }
            return;
        }

        Object isDebugModeObj = params.get(ShellBridge.DEBUG_MODE_KEY);
        debugMode = isDebugModeObj instanceof Boolean ? (boolean) isDebugModeObj : false;

        // Mutates the caller's map; ShellBridge later removes this entry from its own copy and
        // hands it to ShellLogger as the log tag.
        params.put(ShellBridge.LOGGER_TAG_KEY, "AdpShellLogger");

        //设置广告变现SDK的回调
        Invoker invoker = null;
        if (null != callback) {
            // Maps bridge action names to the callback: onSuccess to success, onFailure to fail
            // with param[0] cast to Throwable, any other name to a generic failure.
            invoker = new Invoker() {
                @Override
                public Object invoke(String api, Object... param) {
                    if (ShellBridge.Action.onSuccess.name().equals(api)) {
                        callback.success();
                    } else if (ShellBridge.Action.onFailure.name().equals(api)) {
                        callback.fail((Throwable) param[0]);
                    } else {
                        callback.fail(new Throwable("Init SDK Failed: unknown exception"));
                    }
                    return null;
                }
            };
        }

        //初始化广告变现SDK
        ShellBridge.getInstance().invokePlugin(INIT_ACTION, activity, params, invoker);

    }

    @Override
    public <T extends NGAProperties> void loadAd(T adProperties) {
        // Validation failures are reported as code 10004 through the listener, so the properties
        // must carry one.
        if (adProperties.getActivity() == null
                || TextUtils.isEmpty(adProperties.getAppId())
                || TextUtils.isEmpty(adProperties.getPositionId())) {
            adProperties.getListener().onErrorAd(10004, "parameter error");
            return;
        }

        // The String appId makes ShellBridge initialize the stat adapter again on every load,
        // using the debug flag it captured during init.
        Map<String, Object> loadParam = new HashMap<>(3);

        loadParam.put(ShellBridge.AD_APP_ID_KEY, adProperties.getAppId());
        loadParam.put(ShellBridge.DEBUG_MODE_KEY, debugMode);
        loadParam.put(ADP_PROPERTIES_KEY, adProperties);
        ShellBridge.getInstance().invokePlugin(LOAD_AD_ACTION, adProperties.getActivity(), loadParam, null);
    }
    
}
