/*
 * Process-wide singleton that routes named API calls to PluginManager and forwards statistics to a
 * pluggable StatReporter. invokePlugin works on a copy of the caller's params. For the init action
 * it wraps the callback so the initialized flag follows onSuccess or onFailure before the caller
 * is told, moves the logger tag into ShellLogger and captures the debug flag. Any call whose
 * params carry a String appId re-initializes the stat adapter, so setStatAdapter must have run
 * first. Activity and service delegates come from the plugin and are returned only when they
 * implement Invoker.
 */
package cn.alletia.nga.shell;

import android.app.Activity;
import android.content.Context;

import cn.alletia.nga.shell.log.ShellLogger;
import cn.alletia.nga.shell.plugin.PluginManager;
import cn.alletia.nga.shell.stat2.StatReporter;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class ShellBridge {

    /**
     * Actions are matched by name(); the init callback wrapper uses valueOf, which throws
     * IllegalArgumentException for any name not listed here.
     */
    public enum Action {
        init,
        onSuccess,
        onFailure,
        getActivityDelegate,
        getServiceDelegate;
    }

    private final static class Holder {
        private static final ShellBridge INSTANCE = new ShellBridge();
    }


    private ShellBridge() {
    }


    public static ShellBridge getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Written by the init callback wrapper and by a Boolean result of the plugin's init call;
     * whichever runs later wins.
     */
    private boolean initialized;

    /**
     * Captured only on init calls and reused for every later stat adapter init.
     */
    private boolean debugEnabled = false;



    public boolean isInitialized() {
        return initialized;
    }


    private StatReporter statAdapter;

    public static final String LOGGER_TAG_KEY = "loggerTag";
    public static final String AD_APP_ID_KEY = "appId";
    public static final String DEBUG_MODE_KEY = "debugMode";


    public void setStatAdapter(StatReporter shellStatAdapter) {
        this.statAdapter = shellStatAdapter;
    }

    /**
     * This and the two methods below drop their input without effect while no adapter is set.
     */
    public void reportStat(Map<String, String> eventMap) {
        if (null != statAdapter) {
            statAdapter.reportStat(eventMap);
        }
    }

    public void reportStats(Collection<Map<String, String>> eventMapList) {
        if (null != statAdapter) {
            statAdapter.reportStats(eventMapList);
        }
    }

    /**
     * Routed to the adapter's crash-report channel.
     */
    public void reportContent(String logContent) {
        if (null != statAdapter) {
            statAdapter.reportCrash(logContent);
        }
    }


    public Object invokePlugin(String api, Context context, Map<String, Object> param, Invoker callback) {

        // Copying keeps the added callback and the removed logger tag out of the caller's map;
        // null params start from an empty map.
        Map<String, Object> finalParam = null==param?new HashMap<String, Object>(3):new HashMap<String, Object>(param);
        if (Action.init.name().equals(api)) {
            if (null != callback) {

                Invoker invokerCallback = new Invoker() {
                    @Override
                    public Object invoke(String api, Object... param) {
                        // valueOf throws for names outside Action; known actions other than
                        // onSuccess and onFailure pass through without touching initialized.
                        Action cmd = Action.valueOf(api);
                        switch (cmd) {
                            case onSuccess:
                                initialized = true;
                                break;
                            case onFailure:
                                initialized = false;
                                break;
                            default:
                                break;
                        }
                        return callback.invoke(api, param);
                    }
                };
                // The plugin receives this wrapper, not the caller's Invoker, under the key
                // callback.
                finalParam.put("callback", invokerCallback);
            }
            //设置LOGGER_TAG_KEY
            //设置DEBUG_MODE_KEY
            Object loggerTagObj = finalParam.remove(LOGGER_TAG_KEY);
            if(loggerTagObj instanceof String){
                ShellLogger.setTag((String) loggerTagObj);
            }

            Object isDebugModeObj = finalParam.get(DEBUG_MODE_KEY);
            // Unlike the tag, debugMode stays in the map for the plugin.
            debugEnabled = isDebugModeObj instanceof Boolean?(boolean) isDebugModeObj:false;
        }

        //读取AD_APP_ID_KEY 并初始化StatReporter
        Object adAppIdObj = finalParam.get(AD_APP_ID_KEY);
        // Runs for any action whose params carry a String appId, e.g. both init and loadAd as sent
        // by NgaShellSdk.
        if(adAppIdObj instanceof String){
            statAdapter.init(context, (String) adAppIdObj, debugEnabled);
        }

        //调用插件的对应方法
        Object invokeResult = PluginManager.getInstance().invoke(api, context, finalParam);
        // A synchronous Boolean result from init overrides whatever the callback wrapper set
        // earlier; any other result leaves the flag to the callback.
        if (Action.init.name().equals(api) && invokeResult instanceof Boolean) {
            initialized = (Boolean) invokeResult;
        }
        return invokeResult;
    }


    /**
     * meta is not passed on; only the token reaches the plugin, and null is returned when the
     * plugin result is not an Invoker.
     */
    public Invoker fetchActivityDelegate(Activity context, String meta, String token) {

        Object obj = PluginManager.getInstance().invoke(Action.getActivityDelegate.name(), context, token);
        if (obj instanceof Invoker) {
            return (Invoker) obj;
        }

        return null;
    }

    public Invoker fetchServiceDelegate(Context context, String meta, String token) {

        Object obj = PluginManager.getInstance().invoke(Action.getServiceDelegate.name(), context, token);
        if (obj instanceof Invoker) {
            return (Invoker) obj;
        }

        return null;
    }


}
