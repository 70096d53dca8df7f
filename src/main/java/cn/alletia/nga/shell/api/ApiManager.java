/*
 * Process-wide entry point that stores the current app and device state and sends requests through
 * one AdNetworkClient. Each request URL is baseUrl followed by the API name, and the caller's
 * params go under "data". AdRequest reads the stored state back from this singleton when it builds
 * the body. requestAsync queues the request on the pool and reports through the callback;
 * requestSync runs it on the calling thread and returns the response, or null on error.
 */
package cn.alletia.nga.shell.api;

import cn.alletia.nga.shell.device.AppEnvironment;
import cn.alletia.nga.shell.device.DeviceInfo;
import cn.alletia.nga.shell.http.Request;
import cn.alletia.nga.shell.http.RequestExecutor;
import cn.alletia.nga.shell.http.Response;
import cn.alletia.nga.shell.log.ShellLogger;

import java.util.concurrent.Future;

import org.json.JSONObject;

public class ApiManager {

    /**
     * volatile, so state set on one thread is seen by the pool threads that build request bodies.
     */
    private volatile AppEnvironment appStatus;

    private volatile DeviceInfo deviceStatus;

    private RequestExecutor client = new AdNetworkClient();

    private ApiManager() {
    }

    private static class InstanceHolder {
        /**
         * Built on the first getInstance call, during class initialization, which the JVM runs
         * only once.
         */
        private static final ApiManager instance = new ApiManager();
    }

    public static ApiManager getInstance() {
        return InstanceHolder.instance;
    }

    public AppEnvironment getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(AppEnvironment appStatus) {
        this.appStatus = appStatus;
    }

    public DeviceInfo getDeviceStatus() {
        return deviceStatus;
    }

    public void setDeviceStatus(DeviceInfo deviceStatus) {
        this.deviceStatus = deviceStatus;
    }


    public void requestAsync(String api, JSONObject params, RequestExecutor.Callback callBack) {
        final String apiUrl = String.format("%s%s", ApiConstants.baseUrl, api);
        Request request = new AdRequest(apiUrl);

        request.addJsonParam(AdRequest.dataKey, params);
        client.send(request, callBack);
    }

    public Response requestSync(String api, JSONObject params) {
        final String apiUrl = String.format("%s%s", ApiConstants.baseUrl, api);

        Request request = new AdRequest(apiUrl);
        request.addJsonParam(AdRequest.dataKey, params);
        try {
            Future<Response> f = client.send(request);
            // The task has already run, so get returns at once. A request exception arrives here
            // wrapped in ExecutionException, is logged, and the method returns null.
            return f.get();
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that catching InterruptedException clears.
                Thread.currentThread().interrupt();
            }
            ShellLogger.error(e);
            return null;
        }
    }

}
