package cn.alletia.nga.shell.callback;

/**
 * Asynchronous result contract: exactly one of the two methods reports the outcome of an
 * operation.
 */
public interface ResultCallback<T> {

    /** Called when the operation has finished successfully. */
    void onSuccess(T result);

    /** Called when the operation has failed. */
    void onFailure(int code, String message);

}
