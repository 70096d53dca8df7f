/*
 * Lazily loads a plugin from a loader APK on a background thread and routes every api call to it
 * through one shared Invoker. invoke calls initialize when no Invoker exists yet; initialize runs
 * loadFramework once on a single-thread executor while later callers are queued in callbacks.
 * loadFramework loads the native soft-link library, has PluginDirHelper prepare and verify the
 * stable/updates directories, applies a pending update, re-releases from assets when the version
 * check asks for it, then builds the entry object with a DexClassLoader. The resulting StatRecord
 * sets the invoker and loaderApkPath fields, is reported through PluginEventReporter, and drains
 * the queued callbacks through notifyReady or notifyFailure.
 */
package cn.alletia.nga.shell.plugin;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.alletia.nga.shell.Invoker;
import cn.alletia.nga.shell.callback.ResultCallback;
import cn.alletia.nga.shell.log.ShellLogger;
import cn.alletia.nga.shell.natives.SoftLinkHelper;
import cn.alletia.nga.shell.plugin.config.Constants;
import cn.alletia.nga.shell.stat.PluginAction;
import cn.alletia.nga.shell.stat.PluginEvent;
import cn.alletia.nga.shell.stat.PluginEventReporter;
import cn.alletia.nga.shell.stat.StatCallback;
import cn.alletia.nga.shell.stat.StatRecord;
import cn.alletia.nga.shell.plugin.storage.PluginDirHelper;
import cn.alletia.nga.shell.update.UpdateManager;
import cn.alletia.nga.shell.util.FileUtils;
import cn.alletia.nga.shell.util.VersionUtils;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 插件管理类
 *
 */
public class PluginManager {

    /**
     * 插件实例
     */
    private Invoker invoker;

    /**
     * 当前正在使用的loader.apk路径
     */
    private String loaderApkPath;

    /**
     * 是否正在进行初始化
     */
    private volatile boolean initializing = false;

    /**
     * 回调
     */
    private final List<ResultCallback<Invoker>> callbacks = new CopyOnWriteArrayList<>();

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and the JVM's class
     * initialization makes that creation happen once across threads.
     */
    private static class InstanceHolder {
        /**
         * 实例对象
         */
        private static final PluginManager INSTANCE = new PluginManager();
    }

    private PluginManager() {

    }

    public static PluginManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * 单入口，调用加载的Plugin的invoke接口
     *
     * @param api     api接口
     * @param context 上下文
     * @param apiArgs 参数（可变参数）
     * @return 结果
     */
    public Object invoke(final String api, final Context context,
                         final Object... apiArgs) {
        // With no invoker yet, this call only schedules loading and returns null. Once the plugin
        // is ready the same api call is replayed, but its return value goes nowhere. On failure
        // the call is only logged.
        if (invoker == null) {
            initialize(context, new ResultCallback<Invoker>() {
                @Override
                public void onSuccess(Invoker data) {
                    invokePlugin(api, context, apiArgs);
                }

                @Override
                public void onFailure(int code, String msg) {
                    ShellLogger.warn("init framework failure, code:%s, msg:%s", code, msg);
                }
            });
            return null;
        }
        return invokePlugin(api, context, apiArgs);
    }

    /**
     * Prepends two fixed arguments before the caller's ones. For example, invoke("x", ctx, a, b)
     * gives args [ctx, loaderApkPath, a, b] of length 4. A null apiArgs gives just [ctx,
     * loaderApkPath].
     */
    private Object invokePlugin(String api, Context context, Object[] apiArgs) {
        if (invoker != null) {
            // 固定参数要添加的个数
            int exArgsLength = 2;
            int expLength = apiArgs == null ? 0 : apiArgs.length;
            Object[] args = new Object[expLength + exArgsLength];
            args[0] = context;
            args[1] = loaderApkPath;

            if (apiArgs != null) {
                System.arraycopy(apiArgs, 0, args, exArgsLength, expLength);
            }

            return invoker.invoke(api, args);
        }
        ShellLogger.debug("init ads framework fail, plugin is null");

        return null;
    }

    /**
     * Shares its monitor with notifyReady and notifyFailure, so adding a callback cannot
     * interleave with draining the list. While a load is running, a caller is queued. If the
     * invoker is already set by then, the caller gets onSuccess at once.
     */
    private synchronized void initialize(final Context context, final ResultCallback<Invoker> callback) {
        if (!initializing) {
            initializing = true;
            callbacks.add(callback);
            // A fresh executor is made for each load. shutdown right after execute still lets the
            // submitted task run, and the thread ends once the task finishes.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // 处理过程
                    final long loadPluginStartTime = System.currentTimeMillis();
                    // 上报加载开始
                    PluginEventReporter.reportLoadStart();
                    // 加载
                    loadFramework(context, new StatCallback<StatRecord<Invoker>>() {
                        @Override
                        public void accept(StatRecord<Invoker> result) {
                            // The invoker is set and the flag cleared before callbacks run. A null
                            // invoker here means failure, and the next invoke will start a new
                            // load.
                            invoker = result.getData();
                            initializing = false;
                            if (invoker != null) {
                                // 上报加载成功
                                PluginEventReporter.reportLoadSuccess(loadPluginStartTime,
                                        result.getStats(), result.getAllStats());
                                // 就绪
                                notifyReady(invoker);
                            } else {
                                // The code and message come from setResult in loadFramework or
                                // loadPluginEntry. They can also come from records merged into the
                                // result.
                                int code = result.getCode();
                                String msg = result.getMsg();
                                // 上报加载失败
                                PluginEventReporter.reportLoadFailure(loadPluginStartTime,
                                        result.getStats(), result.getAllStats());
                                // 失败
                                notifyFailure(code, msg);
                            }
                        }
                    });
                }
            });
            executor.shutdown();
        } else if (callback != null) {
            if (invoker == null) {
                // 正在初始化，等待完成后回调
                callbacks.add(callback);
            } else {
                callback.onSuccess(invoker);
            }
        }

    }

    /**
     * 1. 加载so
     * 2. 准备目录及软链
     * 3. 清理未通过校验的目录
     * 4. 应用更新
     * 5. 检查版本，必要时重置插件
     * 6. 选择loader并加载插件入口
     *
     * @param context
     * @param callback
     */
    private void loadFramework(Context context, StatCallback<StatRecord<Invoker>> callback) {
        // This record gathers actions and stats from every step and is what the callback finally
        // receives. Its data stays null until the finally block copies the entry object in.
        StatRecord<Invoker> result = new StatRecord<>(null);
        result.setLastTime(System.currentTimeMillis());

        StatRecord<Boolean> loadSoResult = SoftLinkHelper.getInstance().loadSoftLink(context);
        // The so-load record is merged so that its stats are reported even when loading stops
        // here.
        result.merge(loadSoResult);

        // so是否加载成功
        if (loadSoResult.getData()) {
            // Starts as an empty record so the finally block can read it even if an exception is
            // thrown before loadPluginEntry runs. In that case the invoker comes out null.
            StatRecord<Invoker> loadInvokerResult = new StatRecord<>(null);
            try {
                // 初始化目录及软链
                // <数据目录>/adpsdk/modules/stable ---(软链)---> <数据目录>/adpsdk/modules/update-N
                final PluginDirHelper pluginDirHelper = new PluginDirHelper(context);
                pluginDirHelper.prepareDirectories();
                result.appendAction(PluginAction.CREATE_SOFT_LINK_SUCCESS);
                // 释放验证
                pluginDirHelper.cleanUnverifiedDirs();
                result.appendAction(PluginAction.CLEAN_UNVERIFIED_DIR_SUCCESS);

                // 检查是否需要更新
                UpdateManager updater = new UpdateManager(pluginDirHelper.getRootPath());
                // Only when applyPatch returns true is the patch version read and passed to
                // applyUpdate. Otherwise the existing directories are used as they are.
                if (updater.applyPatch(context)) {
                    result.appendAction(PluginAction.APPLY_UPDATE_START);
                    String patchVersion = VersionUtils.readPatchVersion(context, pluginDirHelper.getRootPath(), updater.getPatchDir());
                    updater.applyUpdate(patchVersion);
                }

                // assets中插件的版本
                String assetsVersion = VersionUtils.readAssetsVersion(context, pluginDirHelper.getModulesPath());

                // 重置插件，即重新copy插件
                if (needsReset(pluginDirHelper, assetsVersion)) {
                    result.appendAction(PluginAction.CHECK_VERSION_FAILURE);
                    pluginDirHelper.resetPlugin();
                    result.appendAction(PluginAction.RESET_PLUGIN_SUCCESS);
                } else {
                    result.appendAction(PluginAction.CHECK_VERSION_SUCCESS);
                }

                // 获取Loader插件
                String loaderApkPath = pluginDirHelper.selectLoaderApk();
                File loaderApk = new File(loaderApkPath);
                // The file size is recorded before the existence check, so it is captured even
                // when no loader was found.
                result.put(PluginEvent.FILE_SIZE_KEY, FileUtils.getFileSize(loaderApk));
                if (TextUtils.isEmpty(loaderApkPath) || !loaderApk.exists()) {
                    result.appendAction(PluginAction.SELECT_LOADER_APK_PATH_FAILURE);
                } else {
                    result.appendAction(PluginAction.SELECT_LOADER_APK_PATH_SUCCESS);
                }
                // 记录loader包路径，调用invoke接口时作为第二个参数传给插件
                this.loaderApkPath = loaderApkPath;

                // 加载插件
                loadInvokerResult = loadPluginEntry(pluginDirHelper.getRootPath(), loaderApkPath);
            } catch (Throwable throwable) {
                // 异常属性
                result.putException(throwable);
                // 结果
                result.setResult(Constants.CODE_INIT_EXCEPTION, "occur exception when init framework");
            } finally {
                // Runs on both the normal and the exception path. It copies the entry object from
                // loadInvokerResult and merges that record's actions, so the callback always
                // receives a single combined record.
                if (callback != null) {
                    result.setData(loadInvokerResult.getData());
                    result.merge(loadInvokerResult);
                    callback.accept(result);
                }
            }

        } else {
            // so加载失败的情况
            if (callback != null) {
                // The result carries only the merged so record and no data, so accept treats it as
                // a failure.
                callback.accept(result);
            }
        }
    }

    /**
     * 判断是否需要重置
     *
     * @param pluginDirHelper
     * @param assetsPluginVersion
     * @return
     */
    private boolean needsReset(PluginDirHelper pluginDirHelper, String assetsPluginVersion) {
        // The version in /updates is preferred. An empty result means no update was ever applied,
        // so the /stable copy is read instead.
        String modulePluginVersion = VersionUtils.readModuleVersion(pluginDirHelper.getContext(),
                pluginDirHelper.getUpdatePath());
        // 如果不存在，即尚未升级过，则取/stable路径
        if (TextUtils.isEmpty(modulePluginVersion)) {
            modulePluginVersion = VersionUtils.readModuleVersion(pluginDirHelper.getContext(),
                    pluginDirHelper.getStablePath());
        }
        // 通过版本比对插件
        return VersionUtils.compareVersion(assetsPluginVersion, modulePluginVersion) > 0;
    }

    /**
     * 加载插件入口
     *
     * @param moduleFullPath
     * @param loaderApkPath
     * @return
     */
    private StatRecord<Invoker> loadPluginEntry(String moduleFullPath, String loaderApkPath) {
        long startTime = System.currentTimeMillis();
        StatRecord<Invoker> result = new StatRecord<>(null);
        result.setLastTime(startTime);

        // loader apk 的 odex 路径
        String oDexPath = moduleFullPath + File.separator + Constants.ODEX_DIR_NAME;
        final File oDexPathFile = new File(oDexPath);
        // 如果不存在odex文件夹，则创建
        if (!oDexPathFile.exists()) {
            boolean mkdirs = oDexPathFile.mkdirs();
            if (!mkdirs) {
                // 记录信息
                result.appendAction(PluginAction.CREATE_O_DEX_FOLDER_FAILURE);
            }
        }

        // 创建loader.apk的类加载器
        DexClassLoader initClassLoader = new DexClassLoader(loaderApkPath,
                oDexPath + File.separator, null, getClass().getClassLoader());
        try {
            result.appendAction(PluginAction.CREATE_CLASSLOADER_SUCCESS);
            // 入口类名与方法名以Base64编码保存
            Class<?> clazz = initClassLoader.loadClass(new String(
                    Base64.decode("Y24uc2lyaXVzLmFkcHNkay5sb2FkZXIudjIuUGx1Z2luRW50cnk=".getBytes(), Base64.DEFAULT)));
            Method getInstanceMethod = clazz.getMethod(new String(
                    Base64.decode("Z2V0SW5zdGFuY2U=".getBytes(), Base64.DEFAULT)));
            // The method is static and takes no arguments, so it is invoked with a null receiver.
            // Its return value is cast to Invoker.
            Invoker plugin = (Invoker) getInstanceMethod.invoke(null);
            result.setData(plugin);
            result.appendAction(PluginAction.CREATE_PLUGIN_ENTRY_SUCCESS);
            // 成功
            return result;
        } catch (Throwable throwable) {
            // 失败结果，插件未就绪
            StatRecord<Invoker> failureResult = new StatRecord<>(null);
            failureResult.setLastTime(startTime);
            failureResult.appendAction(PluginAction.CREATE_PLUGIN_ENTRY_FAILURE);
            failureResult.setResult(Constants.CODE_INSTANTIATE_FAILED, "instantiate plugin entry fail");
            // 异常处理，获取目标异常，赋值返回
            if (throwable instanceof InvocationTargetException && throwable.getCause() != null) {
                failureResult.putException(throwable.getCause());
            } else {
                failureResult.putException(throwable);
            }
            return failureResult;
        }
    }

    /**
     * Hands the plugin to every queued non-null callback, then empties the list, so each waiter is
     * notified once.
     */
    private synchronized void notifyReady(Invoker plugin) {
        for (ResultCallback<Invoker> observer : callbacks) {
            if (observer != null) {
                observer.onSuccess(plugin);
            }
        }
        callbacks.clear();
    }

    /**
     * Every queued non-null callback gets the failure code and message, and the list ends up
     * empty, so the next load starts with no waiters.
     */
    private synchronized void notifyFailure(int code, String msg) {
        for (ResultCallback<Invoker> observer : callbacks) {
            if (observer != null) {
                observer.onFailure(code, msg);
                callbacks.remove(observer);
            }
        }
        callbacks.clear();
    }

}
