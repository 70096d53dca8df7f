/*
 * Callback that receives a single StatRecord or one of its subtypes.
 */
package cn.alletia.nga.shell.stat;

public interface StatCallback<T extends StatRecord> {

    void accept(T t);

}
