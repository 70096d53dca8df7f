/*
 * Minimal result carrying a status code; ResponseFactory builds one from a code and raw bytes.
 */
package cn.alletia.nga.shell.http;

public interface Response {
	public int getCode();

	public interface ResponseFactory {
		Response create(int code, byte[] data);
	}
}
