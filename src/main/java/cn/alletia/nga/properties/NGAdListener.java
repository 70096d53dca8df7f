/*
 * Callback through which ad errors reach the app as a numeric code and a message.
 */
package cn.alletia.nga.properties;

/**
 * 广告回调
 */
public interface NGAdListener {

    void onErrorAd(int code, String message);
}
