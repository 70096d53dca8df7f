/*
 * Contract for a statistics sink: init it with a context and app id, then report single maps,
 * batches of maps or crash text.
 */
package cn.alletia.nga.shell.stat2;

import android.content.Context;

import java.util.Collection;
import java.util.Map;

public interface StatReporter {

    void init(Context context, String appId, boolean isDebugMode);

    void reportStat(Map<String, String> statMap);

    void reportStats(Collection<Map<String, String>> statMaps);

    void reportCrash(String content);

}
