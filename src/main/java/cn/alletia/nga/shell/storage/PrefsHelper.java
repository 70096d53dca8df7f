/*
 * Static helpers over SharedPreferences files: a main file, a "random" file and a red-dot file,
 * all opened through the Context saved by init, and one file named after the package of a given
 * Context. init must run before any method except getPackagePrefs, or appContext is null. Writes
 * use commit, which writes to disk synchronously on the calling thread. The increment helpers read
 * and then write the stored int.
 */
package cn.alletia.nga.shell.storage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

public class PrefsHelper {

    private static final String prefName = "cn.alletia.adpsdk.pref";
    private static final String randomPrefName = "cn.alletia.adpsdk.random.pref";
    public static final String redDotPrefName = "cn.alletia.adpsdk.reddot.pref";

    /**
     * Kept for the life of the process as passed, so it holds whatever Context the caller
     * supplies.
     */
    private static Context appContext;

    public static void init(Context context) {
        appContext = context;
    }

    @SuppressLint("InlinedApi")
    public static SharedPreferences getPrefs() {
        // On API 11 and later MODE_MULTI_PROCESS is used, so changes from other processes are
        // picked up; older versions use MODE_PRIVATE.
        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
        return appContext.getSharedPreferences(prefName, mode);
    }

    public static void putInt(String prefKey, int val) {
        // commit returns whether the write succeeded; that result is ignored in this and every
        // other setter.
        getPrefs().edit().putInt(prefKey, val).commit();
    }

    public static void putLong(String prefKey, long val) {
        getPrefs().edit().putLong(prefKey, val).commit();
    }

    public static void putBoolean(String prefKey, boolean val) {
        getPrefs().edit().putBoolean(prefKey, val).commit();
    }

    public static void putString(String prefKey, String val) {
        getPrefs().edit().putString(prefKey, val).commit();
    }

    public static void putFloat(String prefKey, float val) {
        getPrefs().edit().putFloat(prefKey, val).commit();
    }

    public static int getInt(String prefKey, int defVal) {
        return getPrefs().getInt(prefKey, defVal);
    }

    public static long getLong(String prefKey, long defVal) {
        return getPrefs().getLong(prefKey, defVal);
    }

    public static boolean getBoolean(String prefKey, boolean defVal) {
        return getPrefs().getBoolean(prefKey, defVal);
    }

    public static String getString(String prefKey, String defVal) {
        return getPrefs().getString(prefKey, defVal);
    }

    public static float getFloat(String prefKey, float defVal) {
        return getPrefs().getFloat(prefKey, defVal);
    }

    public static void incrementIfPresent(String prefKey) {
        // -1 marks a missing key, so a missing key stays missing. A stored -1 is also treated as
        // missing and never changes; e.g. 4 becomes 5.
        int val = getInt(prefKey, -1);
        if (val != -1) {
            val += 1;
            putInt(prefKey, val);
        }
    }

    public static void incrementValue(String prefKey) {
        // A missing key starts at 0, so the first call stores 1.
        int val = getInt(prefKey, 0);
        putInt(prefKey, val + 1);
    }

    public static boolean containsKey(String prefKey) {
        return getPrefs().contains(prefKey);
    }

    public static void removeKey(String prefKey) {
        getPrefs().edit().remove(prefKey).commit();
    }

    public static void clearAll() {
        // Clears the main and random files only; the red-dot and package files keep their data.
        getPrefs().edit().clear().commit();
        getRandomPrefs().edit().clear().commit();
    }

    @SuppressLint("InlinedApi")
    public static SharedPreferences getRandomPrefs() {
        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
        return appContext.getSharedPreferences(randomPrefName, mode);
    }

    @SuppressLint("InlinedApi")
    public static SharedPreferences getRedDotPrefs() {
        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
        return appContext.getSharedPreferences(redDotPrefName, mode);
    }

    @SuppressLint("InlinedApi")
    public static SharedPreferences getPackagePrefs(Context context) {
        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE;
        // Uses the Context argument instead of appContext, so it works before init; the file is
        // named after that app's package.
        return context.getSharedPreferences(context.getApplicationContext().getPackageName(),
                mode);
    }

    public static void putRandomInt(String prefKey, int val) {
        getRandomPrefs().edit().putInt(prefKey, val).commit();
    }

    public static void putRandomLong(String prefKey, long val) {
        getRandomPrefs().edit().putLong(prefKey, val).commit();
    }

    public static void putRandomBoolean(String prefKey, boolean val) {
        getRandomPrefs().edit().putBoolean(prefKey, val).commit();
    }

    public static void putRandomString(String prefKey, String val) {
        getRandomPrefs().edit().putString(prefKey, val).commit();
    }

    public static int getRandomInt(String prefKey, int defVal) {
        return getRandomPrefs().getInt(prefKey, defVal);
    }

    public static long getRandomLong(String prefKey, long defVal) {
        return getRandomPrefs().getLong(prefKey, defVal);
    }

    public static boolean getRandomBoolean(String prefKey, boolean defVal) {
        return getRandomPrefs().getBoolean(prefKey, defVal);
    }

    public static String getRandomString(String prefKey, String defVal) {
        return getRandomPrefs().getString(prefKey, defVal);
    }

    public static void incrementRandomIfPresent(String prefKey) {
        // Same -1 rule as incrementIfPresent, applied to the random file.
        int val = getRandomInt(prefKey, -1);
        if (val != -1) {
            val += 1;
            putRandomInt(prefKey, val);
        }
    }

    public static void incrementRandomValue(String prefKey) {
        // A missing key in the random file becomes 1.
        int val = getRandomInt(prefKey, 0);
        putRandomInt(prefKey, val + 1);
    }

    public static boolean containsRandomKey(String prefKey) {
        return getRandomPrefs().contains(prefKey);
    }

    public static void removeRandomKey(String prefKey) {
        getRandomPrefs().edit().remove(prefKey).commit();
    }
}
