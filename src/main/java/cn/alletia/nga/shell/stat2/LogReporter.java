/*
 * Sends statistics and crash reports to the log API as lines of backtick-separated key=value
 * pairs, and drops reports whose action the server or local preferences have forbidden. init must
 * run first: it stores the appId sent with every batch, pushes app and device status into the
 * ApiManager singleton, applies logging config and initializes PrefsHelper, which isForbidden
 * reads. Each report method builds a JSONArray of lines and hands it to sendLogs, which posts
 * asynchronously. When the server answers with the forbidden code, handleResponse adds the listed
 * actions to a static set that later reports are checked against.
 */
package cn.alletia.nga.shell.stat2;

import android.content.Context;
import android.text.TextUtils;

import cn.alletia.nga.shell.api.AdResponse;
import cn.alletia.nga.shell.api.ApiConstants;
import cn.alletia.nga.shell.api.ApiManager;
import cn.alletia.nga.shell.device.AppEnvironment;
import cn.alletia.nga.shell.device.DeviceInfo;
import cn.alletia.nga.shell.http.Request;
import cn.alletia.nga.shell.http.RequestExecutor;
import cn.alletia.nga.shell.http.Response;
import cn.alletia.nga.shell.log.ShellLogger;
import cn.alletia.nga.shell.stat.PluginEvent;
import cn.alletia.nga.shell.storage.PrefsHelper;
import cn.alletia.nga.shell.storage.RsaConfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogReporter implements StatReporter {

    /**
     * Shared by every instance for the life of the process. A copy-on-write set lets isForbidden
     * iterate while network callbacks add entries, without a ConcurrentModificationException.
     */
    private static Set<String> forbiddenActions = new CopyOnWriteArraySet<String>();

    private static final String FORBIDDEN_ACTIONS_KEY = "forbiddenActions";
    /**
     * State code that handleResponse treats as the signal to read the forbiddenActions array from
     * the result.
     */
    private static final int FORBIDDEN_CODE = 50000012;

    /**
     * Preferences key holding a comma-separated list of actions to drop locally, read on every
     * isForbidden call.
     */
    private static final String CONFIG_KEY = "shellLogConfig";

    private String appId;

    @Override
    public void init(Context context, String appId, boolean isDebugMode) {

        // Repeated calls with the same appId do nothing, so environment, device status and log
        // config are set up once per appId; a different appId redoes all of it.
        if (TextUtils.isEmpty(this.appId) || !TextUtils.equals(this.appId, appId)) {
            this.appId = appId;

            AppEnvironment appEnv = new AppEnvironment(appId, context);
            ApiManager.getInstance().setAppStatus(appEnv);

            DeviceInfo device = new DeviceInfo(context);
            ApiManager.getInstance().setDeviceStatus(device);

            this.setupLogConfig(context, isDebugMode);
            PrefsHelper.init(context.getApplicationContext());
        }
    }

    /**
     * 加载日志配置界别
     */
    private void setupLogConfig(Context context, boolean isDebugMode) {
        // The app's private files directory is tried first; the external path is read only when
        // that load fails.
        boolean result = RsaConfig.loadConfig(context.getFilesDir() + "/NGLog.conf");

        if(!result) {
            result = RsaConfig.loadConfig("/sdcard/NGLog.conf");
        }

        if (result) {
            HashMap<String, String> configMap = RsaConfig.getConfigMap();
            // A loaded config always has its c entry overwritten with TRACE. Without any config
            // file only debug mode applies a config, so a release build with no file leaves the
            // ShellLogger config untouched.
            configMap.put("c", "TRACE");
            ShellLogger.applyConfig(configMap);
        } else if (isDebugMode) {
            Map<String, String> configMap = new HashMap<String, String>();
            configMap.put("c", "TRACE");
            ShellLogger.applyConfig(configMap);
        }

        if (isDebugMode) {
            // Read after applyConfig, so these overrides come from the config just applied. A
            // value not starting with http leaves the default base URL in place.
            String serverHost = ShellLogger.lookupConfig("ServerHttpUrl");

            if (!TextUtils.isEmpty(serverHost) && serverHost.startsWith("http")) {
                ApiConstants.baseUrl = serverHost;
            }

            String sdkFlavor = ShellLogger.lookupConfig("sdkFlavor");
            if (!TextUtils.isEmpty(sdkFlavor)) {
                ApiConstants.appFlavor = sdkFlavor;
            }
        }
    }

    @Override
    public void reportStat(Map<String, String> statMap) {
        try {
            // Null, empty or forbidden maps are dropped silently. Anything thrown while building
            // or sending is logged and swallowed, so callers never see a failure.
            if (statMap != null && !statMap.isEmpty() && !this.isForbidden(statMap)) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> entry : statMap.entrySet()) {
                    if (!TextUtils.isEmpty(entry.getValue())) {
                        // Entries with null or empty values are skipped. Each kept pair is
                        // prefixed by a backtick and one closing backtick follows, so
                        // {action=show, pos=""} becomes `action=show`.
                        sb.append("`").append(entry.getKey()).append("=").append(entry.getValue());
                    }
                }

                sb.append("`");

                JSONArray array = new JSONArray();
                array.put(sb.toString());

                this.sendLogs(array);
            }

        } catch (Exception e) {
            ShellLogger.error(e);
        }
    }

    @Override
    public void reportStats(Collection<Map<String, String>> statMaps) {
        try {
            if (statMaps != null) {
                // All surviving maps go into one array, so the whole batch is posted in a single
                // request.
                JSONArray array = new JSONArray();

                for (Map<String, String> statMap : statMaps) {
                    if (statMap != null && !statMap.isEmpty() && !this.isForbidden(statMap)) {
                        StringBuilder sb = new StringBuilder();

                        for (Map.Entry<String, String> entry : statMap.entrySet()) {
                            if (!TextUtils.isEmpty(entry.getValue())) {
                                sb.append("`").append(entry.getKey()).append("=").append(entry.getValue());
                            }
                        }

                        sb.append("`");

                        array.put(sb.toString());
                    }
                }

                // Nothing is sent when every map was null, empty or forbidden.
                if (array.length() > 0) {
                    this.sendLogs(array);
                }
            }

        } catch (Exception e) {
            ShellLogger.error(e);
        }
    }


    @Override
    public void reportCrash(String content) {
        try {
            if (!TextUtils.isEmpty(content)) {
                // Newlines become <br>, carriage returns are removed and commas become
                // apostrophes, so the content stays one log line; for example a\r\nb,c turns into
                // a<br>b'c.
                content = content.replace("\n", "<br>").replace("\r", "").replace(",", "'");
            }
            StringBuilder sb = new StringBuilder();
            // Crash lines start with ct=techStat, with no leading backtick, and are not checked
            // against forbidden actions.
            sb.append("ct=techStat");
            sb.append("`").append("action").append("=").append("catchCrash");
            sb.append("`").append("content").append("=").append(content);
            sb.append('`').append("ts").append("=").append(System.currentTimeMillis());
            sb.append("`");

            JSONArray array = new JSONArray();
            array.put(sb.toString());

            this.sendLogs(array);
        } catch (Exception e) {
            ShellLogger.error(e);
        }
    }

    /**
     * 调用接口发送统计信息
     */
    public void sendLogs(JSONArray logsArray) throws Exception {
        if(logsArray == null) {
            ShellLogger.error("Stat# send no data");
            return;
        }

        // The request body is {logs: [...], appId: ...}, where appId is whatever init stored, or
        // null if init never ran.
        JSONObject params = new JSONObject();
        params.put("logs", logsArray);
        params.put("appId", this.appId);

        ApiManager.getInstance().requestAsync(ApiConstants.logApi, params,
                new RequestExecutor.Callback() {

                    @Override
                    public void onSuccess(Request param, Response response) {
                        // Only AdResponse results are inspected; other response types and failures
                        // leave the forbidden set unchanged.
                        if (response instanceof AdResponse) {
                            handleResponse((AdResponse) response);
                        }
                    }


                    @Override
                    public void onFailure(Exception e) {

                    }
                });
    }

    private void handleResponse(final AdResponse response) {
        if (!response.isSuccess()) {
            // Only a failed response carrying exactly FORBIDDEN_CODE updates the set. Entries are
            // added but never removed here.
            if (response.getState() != null && response.getState().getCode() == FORBIDDEN_CODE) {
                if (response.getResult() != null) {
                    JSONArray array = response.getResult().optJSONArray(FORBIDDEN_ACTIONS_KEY);
                    if (array != null) {
                        for (int i = 0; i < array.length(); i++) {
                            forbiddenActions.add(array.optString(i));
                        }
                    }
                }
            }
        }
    }

    private boolean isForbidden(Map<String, String> statMap) {
        if(statMap == null || statMap.isEmpty())
            return false;

        // Matching is exact on the action value. A map without the action key gives null, which no
        // set entry or split element equals, so such a map is never forbidden.
        String action = statMap.get(PluginEvent.ACTION_KEY);
        for (String forbiddenAction : forbiddenActions) {
            // 本地缓存的
            if (TextUtils.equals(action, forbiddenAction)) {
                return true;
            }
        }

        // The local list is split on commas without trimming. A stored value of "show, click"
        // therefore blocks show and " click" with its leading space, but not click.
        String forbiddenActions = PrefsHelper.getString(CONFIG_KEY, "");
        if (TextUtils.isEmpty(forbiddenActions)) {
            return false;
        }

        String[] actions = forbiddenActions.split(",");
        for (String forbiddenAction : actions) {
            // 自定义的
            if (TextUtils.equals(action, forbiddenAction)) {
                return true;
            }
        }

        return false;
    }
}
