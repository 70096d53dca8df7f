#include <jni.h>
#include <limits.h>
#include <unistd.h>

/* SoftLinkHelper 的 native 实现：软链接的创建、读取与删除 */

JNIEXPORT jboolean JNICALL
Java_cn_alletia_nga_shell_natives_SoftLinkHelper_createLink(JNIEnv *env, jobject thiz,
                                                            jstring targetFile, jstring linkLocation) {
    const char *target = (*env)->GetStringUTFChars(env, targetFile, NULL);
    const char *link = (*env)->GetStringUTFChars(env, linkLocation, NULL);
    int ret = symlink(target, link);
    (*env)->ReleaseStringUTFChars(env, targetFile, target);
    (*env)->ReleaseStringUTFChars(env, linkLocation, link);
    return ret == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring JNICALL
Java_cn_alletia_nga_shell_natives_SoftLinkHelper_readLink(JNIEnv *env, jobject thiz, jstring fileName) {
    char buf[PATH_MAX];
    const char *path = (*env)->GetStringUTFChars(env, fileName, NULL);
    ssize_t len = readlink(path, buf, sizeof(buf) - 1);
    (*env)->ReleaseStringUTFChars(env, fileName, path);
    if (len < 0) {
        return NULL;
    }
    buf[len] = '\0';
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT jboolean JNICALL
Java_cn_alletia_nga_shell_natives_SoftLinkHelper_removeLink(JNIEnv *env, jobject thiz, jstring linkLocation) {
    const char *link = (*env)->GetStringUTFChars(env, linkLocation, NULL);
    int ret = unlink(link);
    (*env)->ReleaseStringUTFChars(env, linkLocation, link);
    return ret == 0 ? JNI_TRUE : JNI_FALSE;
}
