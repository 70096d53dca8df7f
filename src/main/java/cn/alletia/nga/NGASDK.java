/*
 * Declares the public entry points: init takes an activity, a parameter map and a callback that
 * reports success or a failure, and loadAd accepts any NGAProperties subtype.
 */
package cn.alletia.nga;

import android.app.Activity;

import cn.alletia.nga.properties.NGAProperties;

import java.util.Map;

/**
 * SDK对外接口
 */
public interface NGASDK {

    interface InitCallback {

        void success();

        void fail(Throwable throwable);
    }

    void init(Activity activity, Map<String, Object> params, InitCallback callback);

    <T extends NGAProperties> void loadAd(T adProperties);
}
