/*
 * Holds shared names, relative paths and result codes for the plugin shell. PluginDirHelper builds
 * its directory layout from the path and link names here, and PluginManager and the loader use the
 * suffixes and codes.
 */
package cn.alletia.nga.shell.plugin.config;

import java.io.File;

/**
 * 常量类
 *
 */
public class Constants {

    /**
     * sdk根目录名称
     */
    public static final String SDK_DIR_NAME = "adpsdk";
    /**
     * sdk相对路径名称
     */
    public static final String MODULES_DIR_NAME = "modules";
    /**
     * lib文件夹名
     */
    public static final String LIB_DIR_NAME = "lib";
    /**
     * sdk中的modules相对路径
     */
    public static final String MODULES_PATH = SDK_DIR_NAME + File.separator + MODULES_DIR_NAME;
    /**
     * lib 相对路径
     */
    public static final String LIB_PATH = SDK_DIR_NAME + File.separator + LIB_DIR_NAME;

    /**
     * update文件夹名称
     */
    public static final String[] UPDATE_DIR_NAMES = new String[]{"update-1", "update-2", "update-3"};

    /**
     * 软链接文件名称，第一项为稳定版本：/stable，第二项为更新版本：/updates
     */
    public static final String[] SOFT_LINK_NAMES = {"stable", "updates"};

    /**
     * 即loader.apk的实际名称
     */
    public static final String LOADER_PACKAGE = "cn.alletia.adpsdk.loader";

    /**
     * 即loader.apk包后缀
     */
    public static final String APK_SUFFIX = ".apk";

    /**
     * dex后缀
     */
    public static final String DEX_SUFFIX = ".dex";

    /**
     * verify后缀
     */
    public static final String VERIFY_SUFFIX = ".verify";

    /**
     * odex文件夹名称
     */
    public static final String ODEX_DIR_NAME = "odex";


    /**
     * 初始化异常
     */
    public static final int CODE_INIT_EXCEPTION = 100;

    /**
     * 插件状态未就绪
     */
    public static final int CODE_FRAMEWORK_NOT_READY = 101;

    public static final int CODE_102 = 102;


    public static final int CODE_200 = 200;

    public static final int CODE_201 = 201;
    /**
     * 加载主入口失败
     */
    public static final int CODE_INSTANTIATE_FAILED = 202;

    public static final int CODE_203 = 203;

    public static final int CODE_300 = 300;

    public static final int CODE_ROLLBACK_SUCCESS = 301;

    public static final int CODE_ROLLBACK_FAILED = 302;

    public static final int CODE_400 = 400;

    public static final int CODE_401 = 401;

    public static final int CODE_402 = 402;


}
