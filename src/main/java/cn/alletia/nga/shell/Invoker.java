/*
 * Single-method callback contract taking an API name and variable arguments, returning any result.
 */
package cn.alletia.nga.shell;

public interface Invoker {

    Object invoke(String api, Object... param);
}
