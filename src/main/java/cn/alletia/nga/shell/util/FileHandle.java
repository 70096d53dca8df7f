/*
 * Builds absolute path strings from segments held in a list. Append mutates the handle, while
 * copy, directory and child return new handles, so a base directory can be extended without
 * changing it.
 */
package cn.alletia.nga.shell.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 由路径片段组成的文件路径，完整路径以 / 开头
 */
public class FileHandle {

    private final List<String> segments = new ArrayList<>();

    public FileHandle(String path) {
        append(path);
    }

    /**
     * 追加路径片段（可含 /），返回自身
     */
    public FileHandle append(String path) {
        // Splitting on / and dropping empty pieces collapses repeated and trailing slashes:
        // "/data//app/" becomes [data, app] and prints as /data/app.
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return this;
    }

    public FileHandle copy() {
        return new FileHandle(getFullPath());
    }

    /**
     * 作为目录使用的副本
     */
    public FileHandle directory() {
        return copy();
    }

    /**
     * 目录下的子文件，不改变自身
     */
    public FileHandle child(String name) {
        return copy().append(name);
    }

    public String getFullPath() {
        StringBuilder sb = new StringBuilder();
        for (String segment : segments) {
            sb.append('/').append(segment);
        }
        // With no segments the result is the empty string, not /.
        return sb.toString();
    }

    public String getPath() {
        return getFullPath();
    }

    public String getName() {
        return segments.isEmpty() ? "" : segments.get(segments.size() - 1);
    }

    @Override
    public String toString() {
        return getFullPath();
    }
}
