/*
 * Turns an HTTP status and body into an AdResponse and gives typed access to its JSON result. A
 * status other than 200 becomes a failure with the state "connection error". A JSON body without
 * "state" is treated as success, and the whole body becomes the result. A body with "state"
 * succeeds only when its code equals 2000000, and its "data" object becomes the result. Parse
 * errors become failure states instead of exceptions, so parseResponse never returns null.
 */
package cn.alletia.nga.shell.api;

import android.text.TextUtils;

import cn.alletia.nga.shell.http.EmptyResponse;
import cn.alletia.nga.shell.log.ShellLogger;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AdResponse extends EmptyResponse {
    private static final String stateKey = "state";
    private static final String codeKey = "code";
    private static final String msgKey = "msg";
    private static final String dataKey = "data";
    private static final String responseCodeKey = "responseCode";
    private static final String isSuccessKey = "isSuccess";
    private static final int successCode = 2000000;
    private boolean success;
    private int responseCode;
    private JSONObject result;
    private ResponseState state;

    @Override
    public int getCode() {
        // Returns the HTTP status, not the code inside the body's state.
        return responseCode;
    }

    void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    void setState(ResponseState state) {
        this.state = state;
    }

    public ResponseState getState() {
        return state;
    }

    void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return this.success;
    }

    void setResult(JSONObject result) {
        this.result = result;
    }

    public JSONObject getResult() {
        return this.result;
    }

    long getLong(String key) {
        // Gives 0 when there is no result or no such key; optLong also converts numeric strings.
        return result == null ? 0L : result.optLong(key, 0L);
    }

    String getString(String key) {
        // Gives "" when there is no result; optString also gives "" for a missing key.
        return result == null ? "" : result.optString(key);
    }

    /**
     * Accepts either a nested object or a string holding JSON text, e.g. "{\"a\":1}". An empty
     * string gives null. A string that does not parse is logged, and null is returned.
     */
    JSONObject getJsonObject(String key) {
        if (result == null) return null;
        JSONObject jsonObj = result.optJSONObject(key);
        if (jsonObj == null) {
            String jsonStr = result.optString(key);
            if (TextUtils.isEmpty(jsonStr)) {
                return null;
            }
            try {
                jsonObj = new JSONObject(jsonStr);
            } catch (Exception e) {
                ShellLogger.error(e);
            }
        }
        return jsonObj;
    }

    @SuppressWarnings("unchecked")
    <T> T getValue(String key) {
        // The unchecked cast is checked only where the caller assigns the value, so a wrong T
        // fails there with ClassCastException. An explicit JSON null comes back as
        // JSONObject.NULL, not as null.
        Object value = result == null ? null : result.opt(key);
        if (value != null) {
            return (T) value;
        }
        return null;
    }

    @Override
    public String toString() {
        JSONObject responseJson = new JSONObject();
        try {
            responseJson.put(responseCodeKey, responseCode);
            responseJson.put(isSuccessKey, success);
            if (state != null) {
                JSONObject status = new JSONObject();
                status.put(codeKey, state.code);
                status.put(msgKey, state.msg);
                responseJson.put(stateKey, status);
            }
            // Putting a null result removes the key, so the "data" field is left out when there is
            // no result.
            responseJson.put(dataKey, result);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return responseJson.toString();
    }

    static AdResponse parseResponse(int responseCode, byte[] data) {
        AdResponse response = new AdResponse();
        ResponseState state;
        // Every status other than 200 fails here, including other 2xx codes such as 204.
        if (responseCode != HttpURLConnection.HTTP_OK) {
            response.setResponseCode(responseCode);
            response.setSuccess(false);
            state = new ResponseState(responseCode, "connection error");
            response.setState(state);
            return response;
        }
        try {
            // Decodes with the default charset. A null body throws here and ends in the Throwable
            // branch below.
            String responseStr = new String(data);
            JSONObject responseJson = new JSONObject(responseStr);
            if (!responseJson.has(stateKey)) {
                // The success code is set here, so a body without "state" always yields isSuccess
                // true.
                state = new ResponseState(successCode, "success");

                response.setResponseCode(responseCode);
                response.setSuccess(state.code == successCode);
                response.setState(state);
                response.setResult(responseJson);

                return response;
            }
            // A missing state object, code or msg throws JSONException and leads to "wrong data
            // format". For example, {"state":{"code":4001,"msg":"x"},"data":{}} gives isSuccess
            // false with state code 4001.
            JSONObject stateJson = responseJson.getJSONObject(stateKey);
            state = new ResponseState(stateJson.getInt(codeKey), stateJson.getString(msgKey));
            response.setResponseCode(responseCode);
            response.setSuccess(state.code == successCode);
            response.setState(state);
            // optJSONObject gives null when "data" is absent or is not an object, so the result
            // can be null on success.
            response.setResult(responseJson.optJSONObject(dataKey));
            return response;
        } catch (JSONException e) {
            ShellLogger.error(e);
            response.setResponseCode(responseCode);
            response.setSuccess(false);
            state = new ResponseState(responseCode, "wrong data format:" + e.getMessage());
            response.setState(state);
        } catch (Throwable e) {
            ShellLogger.error(e);
            response.setResponseCode(responseCode);
            response.setSuccess(false);
            state = new ResponseState(responseCode, "unknown network exception:" + e.getMessage());
            response.setState(state);
        }

        return response;
    }

    public static class ResponseState {
        int code;
        String msg;

        ResponseState(int code, String msg) {
            this.code = code;
            this.msg = msg;
        }

        public int getCode() {
            return code;
        }

        @Override
        public String toString() {
            // The msg text is inserted as is, without JSON escaping.
            return String.format("{\"code\":%s, \"msg\":\"%s\"}", code, msg);
        }
    }

}
