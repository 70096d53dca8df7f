/*
 * Response that always reports code 0.
 */
package cn.alletia.nga.shell.http;

public class EmptyResponse implements Response {
    @Override
    public int getCode() {
        return 0;
    }
}
