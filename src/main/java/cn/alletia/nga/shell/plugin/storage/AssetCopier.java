/*
 * Copies files out of the APK's assets into a folder on disk. copyAssetList reads a "list" asset
 * under the source folder, which holds one file name per line, and copies each named asset into
 * the destination with copyAssetFile. openAsset resolves a FileHandle to an asset stream.
 */
package cn.alletia.nga.shell.plugin.storage;

import android.content.Context;
import android.content.res.AssetManager;

import cn.alletia.nga.shell.util.FileHandle;
import cn.alletia.nga.shell.util.FileUtils;
import cn.alletia.nga.shell.util.IoUtils;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * 文件拷贝类
 *
 */
public class AssetCopier {


    /**
     * 获取asset文件流
     *
     * @param mContext
     * @param file 资源文件，路径首字符会被去掉
     * @return
     * @throws IOException
     */
    public static final InputStream openAsset(Context mContext, FileHandle file)
            throws IOException {
        String fullPath = file.getFullPath();
        AssetManager am = mContext.getApplicationContext().getAssets();
        // An empty path or a missing AssetManager ends in an IOException instead of an open
        // attempt.
        if (fullPath.length() > 0 && am != null) {
            return am.open(fullPath.substring(1));
        }
        throw new IOException("error file path: " + fullPath);
    }


    /**
     * 按list文件中的列表拷贝到指定的文件夹
     *
     * @param mContext
     * @param src
     * @param dst
     * @return
     */
    public static final boolean copyAssetList(Context mContext, FileHandle src, FileHandle dst) {
        // 读取文件列表文件
        FileHandle list = src.copy().append("list");
        BufferedReader reader = null;
        boolean ret = true;
        try {
            reader = openAssetReader(mContext, list);
            String fileName;
            // Each line is one asset name relative to src. An empty list file leaves ret true.
            while ((fileName = reader.readLine()) != null) {
                FileHandle file = src.copy().append(fileName);
                // The non-short-circuit &= still copies every later file after one returns false.
                // An IOException from a copy, however, leaves the loop and skips the remaining
                // names.
                ret &= copyAssetFile(mContext, file, dst);
            }
        } catch (IOException e) {
            e.printStackTrace();
            ret = false;
        } finally {
            IoUtils.closeQuietly(reader);
        }
        return ret;
    }

    /**
     * 将src拷贝到dstFolder下面
     *
     * @param mContext
     * @param src
     * @param dstFolder
     * @return
     * @throws IOException
     */
    private static final boolean copyAssetFile(Context mContext, FileHandle src,
                                               FileHandle dstFolder)
            throws IOException {
        // 确保目标文件夹可用
        if (!FileUtils.ensureDir(dstFolder)) {
            // If the destination folder cannot be ensured, this returns false without opening the
            // asset.
            return false;
        }
        FileHandle dstFolderClone = dstFolder.copy();
        boolean ret = true;
        InputStream input = null;
        OutputStream output = null;
        try {
            input = openAsset(mContext, src);
            // The target keeps the asset's own name inside dstFolder, and FileOutputStream
            // overwrites any existing file. dstFolder is copied first, so the caller's handle is
            // not changed by append.
            output = new FileOutputStream(dstFolderClone.append(src.getName()).getFullPath());

            byte[] buffer = new byte[4096];
            int size = 0;
            // Copies in 4096-byte chunks until read returns 0 or -1.
            while ((size = input.read(buffer)) > 0) {
                output.write(buffer, 0, size);
            }
        } catch (IOException e) {
            ret = false;
            // The exception is rethrown after the flag is set, so a failed copy reaches
            // copyAssetList as an IOException rather than as false.
            throw e;
        } finally {
            IoUtils.closeQuietly(output);
            IoUtils.closeQuietly(input);
        }
        return ret;
    }


    private static final BufferedReader openAssetReader(Context mContext, FileHandle path)
            throws IOException {
        InputStreamReader inReader = new InputStreamReader(openAsset(mContext, path));
        return wrapReader(inReader);
    }

    private static final BufferedReader wrapReader(InputStreamReader inReader) {
        BufferedReader reader = new BufferedReader(inReader);
        return reader;
    }
}
