/*
 * Mutable request holder: URL, method (POST by default), headers, parameters, timeouts, priority
 * and an auto-close flag. Headers and parameters live in private maps that are exposed only
 * through read-only views made once in the constructor, so callers change them only through the
 * add methods. getFullUrl turns the String-valued parameters into a query string and leaves
 * JSON-valued ones out. getBody returns an empty array in every case.
 */
package cn.alletia.nga.shell.http;

import android.net.Uri;
import android.text.TextUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DefaultRequest implements Request {

    private Map<String, String> headers = new HashMap<String, String>();
    private Map<String, Object> params = new HashMap<String, Object>();
    private String url;
    private Method method;
    private int priority;
    private boolean autoClose=true;

    /**
     * Live read-only views over headers and params; they show later additions without being
     * rebuilt.
     */
    private Map<String, String> headersView;
    private Map<String, Object> paramsView;

    /**
     * 连接超时
     */
    private int connectTimeout = 5000;
    /**
     * 读取超时
     */
    private int readTimeout = 10000;

    public DefaultRequest(String url) {
        headersView = Collections.unmodifiableMap(headers);
        paramsView = Collections.unmodifiableMap(params);
        this.url = url;
        this.method = Method.POST;
    }

    @Override
    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headersView;
    }

    @Override
    public Map<String, Object> getParams() {

        return paramsView;
    }

    @Override
    public void addHeader(String key, String value) {
        // A header whose key or value is null or empty is dropped silently.
        if (TextUtils.isEmpty(key) ||TextUtils.isEmpty(value)) {
            return;
        }
        headers.put(key, value);
    }

    @Override
    public void addJsonParam(String key, JSONObject jsonObject) {
        // Shares the map with the string parameters, so a repeated key replaces the previous value
        // whatever its type.
        params.put(key, jsonObject);
    }

    @Override
    public void addJsonParam(String key, JSONArray jsonArray) {
        params.put(key, jsonArray);
    }

    @Override
    public void addParam(String key, String value) {
        params.put(key, value);
    }

    /**
     * Only String values are appended, and Uri.Builder encodes them. For example, with a = "1" and
     * a JSONObject under b, only a=1 reaches the query. Order follows HashMap iteration, not
     * insertion order.
     */
    @Override
    public String getFullUrl() {
        if (getParams().isEmpty()) {
            return getUrl();
        }
        Uri.Builder builder = Uri.parse(getUrl()).buildUpon();
        for (Map.Entry<String, Object> param : getParams().entrySet()) {
            if (param.getValue() instanceof String) {
                builder.appendQueryParameter(param.getKey(), (String) param.getValue());
            }
        }
        return builder.build().toString();
    }

    @Override
    public int getConnectTimeout() {
        return connectTimeout;
    }

    @Override
    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    @Override
    public int getReadTimeout() {
        return readTimeout;
    }

    @Override
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }


    @Override
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;

    }

    @Override
    public boolean isAutoClose() {
        return autoClose;
    }

    public void setAutoClose(boolean autoClose) {
        this.autoClose = autoClose;

    }

    @Override
    public void setUrl(String url) {
        this.url=url;
    }

    @Override
    public byte[] getBody() {
        return new byte[0];
    }


}
