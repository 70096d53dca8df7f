/*
 * Two-way byte transform: encode before sending, decode after receiving.
 */
package cn.alletia.nga.shell.http;

public interface Codec {
    byte[] encode(byte[] data) throws Exception;

    byte[] decode(byte[] data) throws Exception;
}
