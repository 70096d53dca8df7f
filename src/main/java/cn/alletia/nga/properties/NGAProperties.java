/*
 * Holds the per-request ad settings an app passes to loadAd: activity, app id, position id and
 * error listener, all fixed at construction and exposed only through getters.
 */
package cn.alletia.nga.properties;

import android.app.Activity;

/**
 * 广告请求参数，由应用设置
 */
public class NGAProperties {

    private final Activity activity;
    private final String appId;
    private final String positionId;
    private final NGAdListener listener;

    public NGAProperties(Activity activity, String appId, String positionId, NGAdListener listener) {
        this.activity = activity;
        this.appId = appId;
        this.positionId = positionId;
        this.listener = listener;
    }

    public Activity getActivity() {
        return activity;
    }

    public String getAppId() {
        return appId;
    }

    public String getPositionId() {
        return positionId;
    }

    public NGAdListener getListener() {
        return listener;
    }
}
