/*
 * Copies the native link library for the device's CPU ABI out of the app assets into a lib folder
 * beside the files directory, loads it, and exposes native calls that create, read and remove
 * symbolic links. loadSoftLink drives the flow: it prepares the folder, asks selectAbi which asset
 * subfolder to use, streams the library out, then calls loadLibFile. Each outcome is returned as a
 * StatRecord, with failure codes 200, 201 or 202 and the ABI record attached as a child. The
 * chosen ABI is cached statically for the process.
 */
package cn.alletia.nga.shell.natives;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import cn.alletia.nga.shell.util.IoUtils;
import cn.alletia.nga.shell.log.ShellLogger;
import cn.alletia.nga.shell.plugin.config.Constants;
import cn.alletia.nga.shell.stat.PluginAction;
import cn.alletia.nga.shell.stat.StatRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * 软链接支持库加载
 */

public class SoftLinkHelper {

    /**
     * Held weakly, so the helper can be collected when no caller keeps it; getInstance then builds
     * a fresh one.
     */
    private static WeakReference<SoftLinkHelper> instanceRef = null;
    private static final String libFileName = "libsoftlink.so";
    /**
     * Static, so the ABI chosen by the first selectAbi call outlives any single instance.
     */
    private static String cachedAbi;

    public static final SoftLinkHelper getInstance(){
        if(instanceRef == null || instanceRef.get() == null) {
            instanceRef = new WeakReference<SoftLinkHelper>(new SoftLinkHelper());
        }
        return instanceRef.get();
    }

    private SoftLinkHelper() {

    }


    public final StatRecord<Boolean> loadSoftLink(Context context){
        long startTime = System.currentTimeMillis();
        String assetPath = Constants.LIB_PATH;
        String localLibPath = context.getFilesDir().getParent()
                + File.separator +Constants.LIB_PATH;
        File libFolder = new File(localLibPath);
        // A plain file at the folder path would make mkdirs fail, so it is deleted first.
        if(libFolder.exists() && libFolder.isFile()){
            libFolder.delete();
        }
        if(!libFolder.exists() && !libFolder.mkdirs()){
            StatRecord<Boolean> result = new StatRecord<Boolean>(false);
            result.setLastTime(startTime);
            result.appendAction(PluginAction.LOAD_SO_LIB_FAILURE);
            // This early failure carries no ABI child record, since selectAbi has not run yet.
            result.setResult(200,"create so libs folder fail: " + localLibPath);
            return result;
        }

        // selectAbi falls back to "armeabi" rather than failing, so a missing asset shows up later
        // as code 201.
        StatRecord<String> abiResult = selectAbi(context,assetPath);
        String assetFileName = assetPath + File.separator + abiResult.getData() + File.separator + libFileName;
        String dataFileName = localLibPath + File.separator + libFileName;
        InputStream input = null;
        FileOutputStream output = null;
        try{
            input = context.getApplicationContext().getAssets().open(assetFileName);
            // Opened with append set to false, so every call overwrites the library with the asset
            // copy.
            output = new FileOutputStream(dataFileName,false);
            byte[] buffer = new byte[4096];
            int size = 0;
            while ((size = input.read(buffer)) > 0){
                output.write(buffer,0,size);
            }
        }catch (IOException ex){
            StatRecord<Boolean> result = new StatRecord<Boolean>(false);
            result.setLastTime(startTime);
            result.appendAction(PluginAction.LOAD_SO_LIB_FAILURE);
            result.setResult(201,"release %s fail",libFileName);
            result.putException(ex);
            result.addChild(abiResult);
            return result;
        }finally {
            // Runs even when the catch block returns, so both streams are closed on every path.
            IoUtils.closeQuietly(output);
            IoUtils.closeQuietly(input);
        }

        try{
            loadLibFile(dataFileName);
            StatRecord<Boolean> result = new StatRecord<Boolean>(true);
            result.setLastTime(startTime);
            result.appendAction(PluginAction.LOAD_SO_LIB_SUCCESS);
            result.addChild(abiResult);
            return result;
        }catch(Throwable ex){
            StatRecord<Boolean> result = new StatRecord<Boolean>(false);
            result.setLastTime(startTime);
            result.appendAction(PluginAction.LOAD_SO_LIB_FAILURE);
            result.setResult(202,"load %s fail", libFileName);
            result.putException(ex);
            result.addChild(abiResult);
            return result;
        }
    }

    /**
     * The primary ABI wins when both are packaged. Example: CPU_ABI "arm64-v8a", CPU_ABI2
     * "armeabi-v7a", assets holding only "armeabi-v7a": the first pass finds no match, the second
     * matches, so "armeabi-v7a" is used.
     */
    private StatRecord<String> selectAbi(Context context,String assetPath){
        String suitAbi = "armeabi";
        StatRecord<String> result = new StatRecord<String>(suitAbi);
        result.setLastTime(System.currentTimeMillis());
        if(TextUtils.isEmpty(cachedAbi)){
            //根据abi资源目录来判断是否存在
            String[] supportAbiList =  {Build.CPU_ABI, Build.CPU_ABI2};
            try{
                String[] usableAbiList = context.getAssets().list(assetPath);
                for(String abi: supportAbiList){
                    boolean findIt = false;
                    for(String usableABI: usableAbiList){
                        if(abi.equals(usableABI)){
                            findIt = true;
                            suitAbi = abi;
                            break;
                        }
                    }
                    if(findIt){
                        break;
                    }
                }
                result.markAction(PluginAction.GET_CPU_ABI_SUCCESS);
            }catch (IOException ex){
                // Joins the device ABIs with commas and trims the trailing one, giving e.g.
                // "arm64-v8a,armeabi-v7a" in the code-300 message.
                StringBuilder sb = new StringBuilder();
                for(String supportABI: supportAbiList){
                    sb.append(supportABI).append(",");
                }
                if(sb.length() > 0){
                    sb.setLength(sb.length() -1);
                }
                result.markAction(PluginAction.GET_CPU_ABI_FAILURE);
                result.setResult(300,"can not find out the abi:%s",sb.toString());
                result.putException(ex);
            }
            // Cached even after a listing failure, so later calls keep the fallback ABI and report
            // success.
            cachedAbi = suitAbi;
        }else{
            result.markAction(PluginAction.GET_CPU_ABI_SUCCESS);
        }
        ShellLogger.info("useAbi:"+cachedAbi);
        result.setData(cachedAbi);
        return result;
    }

    private void loadLibFile(String libPath)throws Exception {
        String strTrue = "true";
        String strFalse = "false";
        // A system property keyed by the full path marks the library as loaded for the whole
        // process, independent of helper instances.
        String strLoadCheck = System.getProperty(libPath, strFalse);
        if(strTrue.equals(strLoadCheck)){
            ShellLogger.warn("load "+libPath+" has loaded");
            return;
        }
        System.load(libPath);
        // Set only after System.load returns, so a failed load can be retried.
        System.setProperty(libPath,strTrue);
        ShellLogger.info("load "+libPath+" success");
    }

    /**
     * These bind to the library loaded above; calling them before loadSoftLink succeeds throws
     * UnsatisfiedLinkError.
     */
    public native boolean createLink(String targetFile,String linkLocation);
    public native String readLink(String fileName);
    public native boolean removeLink(String linkLocation);

}
