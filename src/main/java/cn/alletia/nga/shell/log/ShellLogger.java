/*
 * Static wrapper around android.util.Log that filters messages by a numeric threshold and prefixes
 * them with the calling class, method and line. Levels are powers of two ordered TRACE < DEBUG <
 * INFO < WARN < ERROR < FATAL, and a message prints when its level is at least currentLevel, so
 * the default NO_LOG suppresses everything. The threshold can be set directly, by name, or through
 * applyConfig, which also stores each non-blank key/value pair in a shared map. lookupConfig
 * searches that map first by exact key, then by key prefix; access to configs is synchronized.
 */
package cn.alletia.nga.shell.log;

import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class ShellLogger {

    /**
     * Every level is at least 0, so ALL lets every message through; levelName reports it as TRACE.
     */
    private static final int LEVEL_ALL = 0;
    private static final int LEVEL_TRACE = 1;
    private static final int LEVEL_DEBUG = 1 << 1;
    private static final int LEVEL_INFO = 1 << 2;
    private static final int LEVEL_WARN = 1 << 3;
    private static final int LEVEL_ERROR = 1 << 4;
    private static final int LEVEL_FATAL = 1 << 5;
    /**
     * Above FATAL (32), so canPrint is false for every level.
     */
    private static final int LEVEL_NO_LOG = 255;


    private static final String TAG_TRACE = "TRACE";
    private static final String TAG_DEBUG = "DEBUG";
    private static final String TAG_INFO = "INFO";
    private static final String TAG_WARN = "WARN";
    private static final String TAG_ERROR = "ERROR";
    private static final String TAG_FATAL = "FATAL";
    private static final String TAG_NO_LOG = "NO_LOG";

    /**
     * Output stays suppressed until a level is set.
     */
    private static int currentLevel = LEVEL_NO_LOG;

    /**
     * Replaced by ShellBridge during init with the loggerTag value from the params.
     */
    private static String tag = "ShellLogger";

    private static final Map<String, String> configs = new HashMap<>();

    /**
     * @return 是否可以打印DEBUG日志
     */
    public static boolean isDebugEnabled() {
        // True for the ALL, TRACE and DEBUG thresholds, matching canPrint(LEVEL_DEBUG).
        return currentLevel <= LEVEL_DEBUG;
    }

    public static void setTag(String newTag) {
        tag = newTag;
    }


    public static String getLevelName() {
        return levelName(currentLevel);
    }


    /**
     * @param levelStr 设置日志级别
     */
    public static void setLevelByName(String levelStr) {
        // Unrecognized names keep the current level, yet the confirmation still shows the given
        // name, and it goes to Log.d without checking the threshold.
        currentLevel = parseLevel(levelStr);
        Log.d(tag, "new log level = " + levelStr);
    }


    /**
     * @param level 设置日志级别
     */
    public static void setLevel(int level) {
        currentLevel = level;
        Log.d(tag, "new log level = " + levelName(level));
    }


    /**
     * Values that are not a defined level yield an empty string, e.g. 3 maps to "".
     */
    private static String levelName(int logLevel) {
        String result = "";
        if (logLevel == LEVEL_ALL) {
            result = TAG_TRACE;
        } else if (logLevel == LEVEL_TRACE) {
            result = TAG_TRACE;
        } else if (logLevel == LEVEL_DEBUG) {
            result = TAG_DEBUG;
        } else if (logLevel == LEVEL_INFO) {
            result = TAG_INFO;
        } else if (logLevel == LEVEL_WARN) {
            result = TAG_WARN;
        } else if (logLevel == LEVEL_ERROR) {
            result = TAG_ERROR;
        } else if (logLevel == LEVEL_FATAL) {
            result = TAG_FATAL;
        } else if (logLevel == LEVEL_NO_LOG) {
            result = TAG_NO_LOG;
        }
        return result;
    }

    private static int parseLevel(String logLevelTag) {
        // Starting from currentLevel makes unknown or null names a no-op; ALL cannot be chosen by
        // name.
        int result = currentLevel;
        if (TAG_TRACE.equals(logLevelTag)) {
            result = LEVEL_TRACE;
        } else if (TAG_DEBUG.equals(logLevelTag)) {
            result = LEVEL_DEBUG;
        } else if (TAG_INFO.equals(logLevelTag)) {
            result = LEVEL_INFO;
        } else if (TAG_WARN.equals(logLevelTag)) {
            result = LEVEL_WARN;
        } else if (TAG_ERROR.equals(logLevelTag)) {
            result = LEVEL_ERROR;
        } else if (TAG_FATAL.equals(logLevelTag)) {
            result = LEVEL_FATAL;
        } else if (TAG_NO_LOG.equals(logLevelTag)) {
            result = LEVEL_NO_LOG;
        }
        return result;
    }

    /**
     * @param key 查询键
     * @return 获取配置值
     */
    public static String lookupConfig(String key) {
        // Falls back to the first stored key that starts with the query, e.g. "cn.alletia" finds a
        // value stored under "cn.alletia.nga"; with several such keys, HashMap order decides which
        // one wins.
        String value;
        synchronized (configs) {
            value = configs.get(key);
            if (TextUtils.isEmpty(value)) {
                for (Map.Entry<String, String> entry : configs.entrySet()) {
                    if (entry.getKey().startsWith(key)) {
                        value = entry.getValue();
                        break;
                    }
                }
            }
        }
        return value;
    }

    /**
     * @param kvs SDK的Key-Value配置值
     * @return 是否成功设置到本地
     */
    public static boolean applyConfig(Map<String, String> kvs) {
        // A key sets the level when it is a prefix of this class's full name, e.g. "cn.alletia" or
        // the full class name both apply their value as a level name.
        String shellLoggerClazzName = ShellLogger.class.getName();
        if (kvs != null && !kvs.isEmpty()) {
            for (Map.Entry<String, String> entry : kvs.entrySet()) {
                String key = entry.getKey().trim();
                String value = entry.getValue().trim();
                // Entries that are blank after trimming are skipped but do not change the returned
                // result.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    if (shellLoggerClazzName.startsWith(key)) {
                        setLevelByName(value);
                    }
                    synchronized (configs) {
                        configs.put(key, value);
                    }
                }
            }
            // True whenever the map was non-empty, even if every entry was skipped.
            return true;
        }
        return false;
    }

    private static boolean canPrint(int level) {
        // e.g. with currentLevel INFO (4): warn (8) prints, debug (2) does not.
        return (level >= currentLevel);
    }

    public static void debug(String msg, Object... argValues) {
        boolean canDebug = canPrint(LEVEL_DEBUG);
        if (canDebug) {
            msg = formatMessage(msg, argValues);
            Log.d(tag, String.format("%s %s", callerTag(), msg));
        }

    }

    public static void info(String msg, Object... argValues) {
        boolean canInfo = canPrint(LEVEL_INFO);
        if (canInfo) {
            msg = formatMessage(msg, argValues);
            Log.i(tag, String.format("%s %s", callerTag(), msg));
        }

    }

    public static void warn(String msg, Object... argValues) {
        boolean canWarn = canPrint(LEVEL_WARN);
        if (canWarn) {
            msg = formatMessage(msg, argValues);
            Log.w(tag, String.format("%s %s", callerTag(), msg));
        }

    }

    public static void warn(Throwable throwable) {
        boolean canWarn = canPrint(LEVEL_WARN);
        if (canWarn) {
            // Throwable variants append the full stack trace from Log.getStackTraceString.
            Log.w(tag, String.format("%s Throwable:\n%s", callerTag(), Log.getStackTraceString(throwable)));
        }
    }

    public static void warn(Throwable throwable, String msg, Object... argValues) {
        boolean canWarn = canPrint(LEVEL_WARN);
        if (canWarn) {
            msg = formatMessage(msg, argValues);
            Log.w(tag, String.format("%s %s\nThrowable:\n%s", callerTag(), msg, Log.getStackTraceString(throwable)));
        }
    }


    public static void error(String msg, Object... argValues) {
        boolean canError = canPrint(LEVEL_ERROR);
        if (canError) {
            msg = formatMessage(msg, argValues);
            Log.e(tag, String.format("%s %s", callerTag(), msg));
        }
    }

    public static void error(Throwable throwable) {
        boolean canError = canPrint(LEVEL_ERROR);
        if (canError) {
            Log.e(tag, String.format("%s Throwable:\n%s", callerTag(), Log.getStackTraceString(throwable)));
        }
    }

    public static void error(Throwable throwable, String msg, Object... argValues) {
        boolean canError = canPrint(LEVEL_ERROR);
        if (canError) {
            msg = formatMessage(msg, argValues);
            Log.e(tag, String.format("%s %s\nThrowable:\n%s", callerTag(), msg, Log.getStackTraceString(throwable)));
        }
    }


    public static void verbose(String msg, Object... argValues) {
        boolean canTrace = canPrint(LEVEL_TRACE);
        if (canTrace) {
            msg = formatMessage(msg, argValues);
            // Unlike the other levels, verbose and fatal use the caller tag as the Log tag instead
            // of the configured tag.
            Log.v(callerTag(), msg);
        }
    }

    public static void trace(String msg, Object... argValues) {
        ShellLogger.verbose(msg, argValues);
    }

    public static void fatal(String msg, Object... argValues) {
        boolean canFatal = canPrint(LEVEL_FATAL);
        if (canFatal) {
            msg = formatMessage(msg, argValues);
            // Fatal messages are written at Android error priority.
            Log.e(callerTag(), msg);
        }

    }


    private static String formatMessage(String msg, Object... argValues) {
        // Null messages become empty; a format failure logs a warning and keeps the unformatted
        // message.
        if (msg == null) {
            return "";
        }
        if (argValues != null && argValues.length > 0) {
            try {
                msg = String.format(msg, argValues);
            } catch (Exception e) {
                Log.w(tag, e);
            }
        }
        return msg;
    }


    private static String callerTag() {
        Thread cur = Thread.currentThread();
        // The fixed index assumes callerTag is called directly from a public logging method; an
        // extra wrapper frame, as trace adds through verbose, makes it report that wrapper instead
        // of the user code.
        StackTraceElement element = cur.getStackTrace()[4];

        String className = element.getClassName();
        className = className.substring(className.lastIndexOf('.') + 1);
        return className + "." + element.getMethodName() + "#" + element.getLineNumber();
    }

}
