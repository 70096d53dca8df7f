/*
 * Builds a tree of stat maps for one operation, carrying an arbitrary data payload. Each record
 * has its own map and an ordered list of children. markAction and appendAction time each step from
 * lastTime. getAllStats flattens all descendants, but not the root's own map, into the collection
 * type that PluginEvent.addStatMaps accepts.
 */
package cn.alletia.nga.shell.stat;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class StatRecord<T> {

    private T data;

    private final Collection<StatRecord<?>> children;

    private final Map<String, String> stats;

    /**
     * Marks, in epoch milliseconds, when the current timed step started. It stays 0 until set, so
     * a first markAction without setLastTime records the time since the epoch.
     */
    private long lastTime;

    public StatRecord(T data) {
        this.children = new ArrayList<>();
        this.stats = new HashMap<>();
        this.data = data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public T getData() {
        return data;
    }

    /**
     * A missing or non-numeric code yields 0: null and "abc" both throw inside Integer.valueOf,
     * and the exception is caught.
     */
    public int getCode() {
        String codeStr = stats.get(PluginEvent.CODE_KEY);
        try {
            return Integer.valueOf(codeStr);
        } catch (Throwable ignore) {
            return 0;
        }
    }

    public void setLastTime(long lastStartTime) {
        lastTime = lastStartTime;
    }

    public String getMsg() {
        return stats.get(PluginEvent.MSG_KEY);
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

    public void put(String key, Object value) {
        if (value != null) {
            stats.put(key, String.valueOf(value));
        }
    }

    public void setResult(int code, String msgFormat,
            Object... msgFormatArgs) {
        stats.put(PluginEvent.CODE_KEY, String.valueOf(code));
        stats.put(PluginEvent.MSG_KEY, String.format(msgFormat, msgFormatArgs));
    }

    /**
     * Overwrites this record's own cost and action, so only the latest step survives. With
     * lastTime 1000 and now 1250, costTime is "250" and lastTime then moves to the current time.
     */
    public void markAction(PluginAction eventType) {
        stats.put(PluginEvent.COST_TIME_KEY, String.valueOf(System.currentTimeMillis() - lastTime));
        stats.put(PluginEvent.ACTION_KEY, eventType.getAction());
        lastTime = System.currentTimeMillis();
    }

    /**
     * Only null and direct self-adds are rejected. A record that becomes its own indirect
     * descendant would make getAllStats recurse without end.
     */
    public void addChild(StatRecord other) {
        if (other != null && this != other) {
            children.add(other);
        }
    }

    /**
     * Keeps a history of steps, unlike markAction: each call adds a child with no payload that
     * holds the step's cost and action.
     */
    public void appendAction(PluginAction eventType) {
        StatRecord actionRecord = new StatRecord<>(null);
        actionRecord.put(PluginEvent.COST_TIME_KEY, String.valueOf(System.currentTimeMillis() - lastTime));
        actionRecord.put(PluginEvent.ACTION_KEY, eventType.getAction());
        children.add(actionRecord);
        lastTime = System.currentTimeMillis();
    }

    public void putException(Throwable t) {
        String content = Log.getStackTraceString(t);
        //注意要把回车和逗号转义掉
        if (!TextUtils.isEmpty(content)) {
            content = content.replace("\n", "<br>").replace("\r", "").replace(",", "'");
        }
        stats.put(PluginEvent.EXCEPTION_KEY, content);
    }

    public Map<String, String> getStats() {
        return stats;
    }

    /**
     * Walks the tree depth-first: for children A (which has child A1) and B, it returns [A, A1,
     * B]. The maps are the live ones, not copies.
     */
    public Collection<Map<String, String>> getAllStats() {
        Collection<Map<String, String>> statMapList = new ArrayList<>();
        for (StatRecord<?> child : children) {
            statMapList.add(child.getStats());
            statMapList.addAll(child.getAllStats());
        }
        return statMapList;
    }

    /**
     * Takes other's children as shared references and copies its stats, overwriting equal keys.
     * data and lastTime are left unchanged.
     */
    public void merge(StatRecord<?> other) {
        if (other != null && this != other) {
            this.children.addAll(other.children);
            this.stats.putAll(other.stats);
        }
    }

}
