/*
 * Builds one ad API request whose body is JSON text. The constructor adds a random request id and
 * a fixed build number to the URL and sets fixed headers. toString, which also produces the body,
 * merges that id, the caller's String and JSON params, and a "client" block built from the app and
 * device state stored in ApiManager.
 */
package cn.alletia.nga.shell.api;

import cn.alletia.nga.shell.device.AppEnvironment;
import cn.alletia.nga.shell.device.DeviceInfo;
import cn.alletia.nga.shell.http.DefaultRequest;

import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class AdRequest extends DefaultRequest {
    private final String requestId;
    private static final String idKey = "id";
    private static final String clientKey = "client";
    static final String dataKey = "data";

    AdRequest(String url) {
        super(url);
        this.requestId = UUID.randomUUID().toString();
        setUrl(String.format("%s?%s=%s&sb=%s", getUrl(), idKey, requestId, 181228202150L));
        addHeader("User-Agent", "SiriusNetClient-[" + System.getProperty("http.agent") + "]");
        addHeader("Accept-Encoding", "gzip");
        addHeader("X-Api-Version", "v4");
    }

    @Override
    public String toString() {
        JSONObject requestParams = new JSONObject();
        try {
            requestParams.put(idKey, requestId);
            Map<String, Object> params = getParams();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Only String, JSONObject and JSONArray values are copied; params of any other
                // type are dropped from the body.
                if (entry.getValue() instanceof String || entry.getValue() instanceof JSONObject || entry.getValue() instanceof JSONArray) {
                    requestParams.put(entry.getKey(), entry.getValue());
                }
            }
            // Reads the singleton each time the body is built, so setAppStatus and setDeviceStatus
            // must have been called first. If either is null, buildClientParams catches the
            // failure and the client block comes out empty or partial.
            AppEnvironment appStatus = ApiManager.getInstance().getAppStatus();
            DeviceInfo deviceStatus = ApiManager.getInstance().getDeviceStatus();
            JSONObject clientParams = ClientParamBuilder.buildClientParams(appStatus, deviceStatus);

            requestParams.put(clientKey, clientParams);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return requestParams.toString();
    }

    @Override
    public byte[] getBody() {
        // Rebuilds the JSON on every call, so fields such as the client timestamp can differ
        // between calls. The bytes use the platform default charset.
        return toString().getBytes();
    }

}
