/*
 * Checked exception carrying only a message, for plugin loading errors.
 */
package cn.alletia.nga.shell.plugin.error;

/**
 * 插件加载错误
 *
 */
public class PluginLoadException extends Exception {

    private static final long serialVersionUID = -4696447636639743793L;

    public PluginLoadException(String msg) {
        super(msg);
    }

}
