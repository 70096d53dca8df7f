/*
 * Holds one process-wide reporter that passes built PluginEvent map sets to ShellBridge. Static
 * helpers create events for the start, success and failure of plugin loading and update
 * application. The success and failure helpers take a start time in System.currentTimeMillis
 * terms, record the elapsed milliseconds and merge the caller's map. The load helpers also attach
 * a list of extra maps.
 */
package cn.alletia.nga.shell.stat;

import cn.alletia.nga.shell.ShellBridge;

import java.util.Collection;
import java.util.Map;

public class PluginEventReporter {

    /**
     * Holder idiom: INSTANCE is created when InstanceHolder is first initialized, on the first
     * getInstance call. JVM class initialization ensures it is created once, even with several
     * threads.
     */
    private static class InstanceHolder{

        private static final PluginEventReporter INSTANCE = new PluginEventReporter();

    }

    public static PluginEventReporter getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * A null event or null type is dropped silently. Otherwise build runs here, so storage figures
     * reflect the time of reporting.
     */
    public void report(PluginEvent pluginEvent) {
        if (pluginEvent != null && pluginEvent.getType() != null) {
            ShellBridge.getInstance().reportStats(pluginEvent.build());
        }
    }

    public static void reportLoadStart(){
        PluginEvent pluginEvent = new PluginEvent(PluginAction.LOAD_PLUGIN_START);
        getInstance().report(pluginEvent);
    }

    /**
     * Started at 1000 and reported at 1350 gives costTime "350". putAll runs after the
     * constructor, so a statMap carrying ct or action keys overwrites the seeded values. Maps in
     * statMapList get ct set in place.
     */
    public static void reportLoadSuccess(long loadPluginStartTime,
                                         Map<String, String> statMap,
                                         Collection<Map<String, String>> statMapList) {
        PluginEvent pluginEvent = new PluginEvent(PluginAction.LOAD_PLUGIN_SUCCESS);
        pluginEvent.setCostTime(System.currentTimeMillis() - loadPluginStartTime);
        pluginEvent.putAll(statMap);
        pluginEvent.addStatMaps(statMapList);
        getInstance().report(pluginEvent);
    }

    public static void reportLoadFailure(long loadPluginStartTime,
                                         Map<String, String> statMap,
                                         Collection<Map<String, String>> statMapList) {
        PluginEvent pluginEvent = new PluginEvent(PluginAction.LOAD_PLUGIN_FAILURE);
        pluginEvent.setCostTime(System.currentTimeMillis() - loadPluginStartTime);
        pluginEvent.putAll(statMap);
        pluginEvent.addStatMaps(statMapList);
        getInstance().report(pluginEvent);
    }

    public static void reportApplyUpdateStart() {
        PluginEvent pluginEvent = new PluginEvent(PluginAction.APPLY_UPDATE_START);
        getInstance().report(pluginEvent);
    }

    public static void reportApplyUpdateSuccess(long applyUpdateStartTime,
                                                Map<String, String> statMap) {
        PluginEvent pluginEvent = new PluginEvent(PluginAction.APPLY_UPDATE_SUCCESS);
        pluginEvent.setCostTime(System.currentTimeMillis() - applyUpdateStartTime);
        pluginEvent.putAll(statMap);
        getInstance().report(pluginEvent);
    }

    /**
     * Mirrors reportApplyUpdateSuccess except for the action; unlike the load helpers, it takes no
     * extra map list.
     */
    public static void reportApplyUpdateFailure(long applyUpdateStartTime,
                                         Map<String, String> statMap) {
        PluginEvent pluginEvent = new PluginEvent(PluginAction.APPLY_UPDATE_FAILURE);
        pluginEvent.setCostTime(System.currentTimeMillis() - applyUpdateStartTime);
        pluginEvent.putAll(statMap);
        getInstance().report(pluginEvent);
    }

}
