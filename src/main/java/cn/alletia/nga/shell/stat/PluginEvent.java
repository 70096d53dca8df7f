/*
 * Collects the statistics of one plugin event as string key-value pairs and bundles them with
 * extra maps for reporting. The constructor seeds its own map with ct=techStat and the action
 * string, then adds that map to a set of maps. The put, setResult, putException and putAll methods
 * write into the seeded map, and addStatMaps adds sibling maps. build writes storage figures into
 * the seeded map and returns the whole set.
 */
package cn.alletia.nga.shell.stat;

import android.text.TextUtils;
import android.util.Log;

import cn.alletia.nga.shell.log.ShellLogger;
import cn.alletia.nga.shell.util.StorageUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class PluginEvent {

    public static final String CODE_KEY = "code";

    public static final String MSG_KEY = "msg";

    public static final String CT_KEY = "ct";

    public static final String ACTION_KEY = "action";

    public static final String COST_TIME_KEY = "costTime";

    public static final String EXCEPTION_KEY = "exception";

    public static final String PLUGIN_VER_KEY = "pluginVer";

    public static final String DOWNLOAD_TIME_KEY = "downloadTime";

    public static final String SD_AVAILABLE_KEY = "sd_available";

    public static final String SDCARD_FREE_KEY = "sdcard_free";

    public static final String SDCARD_TOTAL_KEY = "sdcard_total";

    public static final String FILE_SIZE_KEY = "file_size";

    public static final String TECH_STAT_KEY = "techStat";

    public static final int STAT_CODE_100 = 100;

    public static final int STAT_CODE_101 = 101;

    public static final int STAT_CODE_200 = 200;

    public static final int STAT_CODE_201 = 201;

    public static final int STAT_CODE_202 = 202;

    public static final int STAT_CODE_300 = 300;

    private final PluginAction type;

    /**
     * Because this is a HashSet, iteration order is not fixed, and maps that are equal when added
     * are kept only once.
     */
    private final Collection<Map<String, String>> statMaps;

    /**
     * This is the same map object held in statMaps, so writes made after construction still appear
     * in what build returns.
     */
    private final Map<String, String> stats;

    public PluginEvent(PluginAction type) {
        this.statMaps = new HashSet<>();
        this.stats = new HashMap<>();
        this.type = type;
        stats.put(CT_KEY, TECH_STAT_KEY);
        stats.put(ACTION_KEY, this.type.getAction());
        statMaps.add(stats);
    }

    public PluginAction getType() {
        return type;
    }

    public void put(String key, int value) {
        stats.put(key, String.valueOf(value));
    }

    public void put(String key, boolean value) {
        stats.put(key, String.valueOf(value));
    }

    public void put(String key, long value) {
        stats.put(key, String.valueOf(value));
    }

    public void put(String key, String value) {
        stats.put(key, value);
    }

    /**
     * A null value is skipped, leaving any earlier entry in place. The String overload, by
     * contrast, stores null.
     */
    public void put(String key, Object value) {
        if (value != null) {
            stats.put(key, String.valueOf(value));
        }
    }

    /**
     * msg is a String.format pattern: setResult(201, "size %d", 5) stores code "201" and msg "size
     * 5". A pattern that does not fit its arguments throws IllegalFormatException to the caller.
     */
    public void setResult(int code, String msg, Object... msgFormatArgs) {
        stats.put(CODE_KEY, String.valueOf(code));
        stats.put(MSG_KEY, String.format(msg, msgFormatArgs));
    }

    public void setCostTime(long costTime) {
        stats.put(COST_TIME_KEY, String.valueOf(costTime));
    }

    /**
     * Flattens the stack trace to one line. Each newline becomes <br>, carriage returns are
     * dropped and commas become apostrophes, so "a,b\r\n" is stored as "a'b<br>".
     */
    public void putException(Throwable t) {
        String content = Log.getStackTraceString(t);
        //注意要把回车和逗号转义掉
        if (!TextUtils.isEmpty(content)) {
            content = content.replace("\n", "<br>").replace("\r", "").replace(",", "'");
        }
        stats.put(EXCEPTION_KEY, content);
    }

    public void putAll(Map<String, String> statMap) {
        if (statMap != null) {
            stats.putAll(statMap);
        }
    }

    /**
     * Sets ct=techStat on each caller map in place, then adds the maps to the set. A null list is
     * ignored, but a null element inside the list throws NullPointerException.
     */
    public void addStatMaps(Collection<Map<String, String>> statMapList) {
        if (statMapList != null) {
            for (Map<String, String> statMap : statMapList) {
                statMap.put(CT_KEY, TECH_STAT_KEY);
            }
            statMaps.addAll(statMapList);
        }
    }

    /**
     * Storage figures are rewritten on every call, so a second build refreshes them. The live set
     * is returned, not a copy.
     */
    public Collection<Map<String, String>> build(){
        fillStorageInfo();
        return statMaps;
    }

    /**
     * Any Throwable from StorageUtils is logged and swallowed so build still returns. Keys written
     * before the failure stay in the map.
     */
    private void fillStorageInfo(){
        try{
            stats.put(PluginEvent.SD_AVAILABLE_KEY, String.valueOf(StorageUtils.isSdAvailable()));
            StorageUtils.StorageInfo storageInfo = StorageUtils.getStorageInfo();
            stats.put(PluginEvent.SDCARD_FREE_KEY, String.valueOf(storageInfo.free));
            stats.put(PluginEvent.SDCARD_TOTAL_KEY, String.valueOf(storageInfo.total));
        }catch (Throwable ignore){
            ShellLogger.error(ignore);
        }
    }

}
