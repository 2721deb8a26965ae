/*
 * Stand-in for the device's native SysfsLibrary (libSysfsLibrary.so), the JNI side of
 * mistral.lib.SysfsHelper: readSysfs returns a kernel file's text as read, writeSysfs writes the
 * value into it. Plain file I/O; a failure throws java.io.IOException.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <errno.h>

static void throwIo(JNIEnv *env, const char *what, const char *path)
{
    char msg[512];
    snprintf(msg, sizeof msg, "%s %s: %s", what, path, strerror(errno));
    jclass cls = (*env)->FindClass(env, "java/io/IOException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, msg);
    }
}

JNIEXPORT jstring JNICALL Java_mistral_lib_SysfsHelper_readSysfs(JNIEnv *env, jobject self, jstring jpath)
{
    if (jpath == NULL) {
        jclass cls = (*env)->FindClass(env, "java/lang/NullPointerException");
        if (cls != NULL) (*env)->ThrowNew(env, cls, "path");
        return NULL;
    }
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (path == NULL) return NULL;
    FILE *f = fopen(path, "r");
    if (f == NULL) {
        throwIo(env, "cannot read", path);
        (*env)->ReleaseStringUTFChars(env, jpath, path);
        return NULL;
    }
    char buf[4096];
    size_t n = fread(buf, 1, sizeof buf - 1, f);
    fclose(f);
    buf[n] = '\0';
    (*env)->ReleaseStringUTFChars(env, jpath, path);
    return (*env)->NewStringUTF(env, buf);
}

JNIEXPORT void JNICALL Java_mistral_lib_SysfsHelper_writeSysfs(JNIEnv *env, jobject self, jstring jpath, jstring jvalue)
{
    if (jpath == NULL || jvalue == NULL) {
        jclass cls = (*env)->FindClass(env, "java/lang/NullPointerException");
        if (cls != NULL) (*env)->ThrowNew(env, cls, jpath == NULL ? "path" : "value");
        return;
    }
    const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
    if (path == NULL) return;
    const char *value = (*env)->GetStringUTFChars(env, jvalue, NULL);
    if (value == NULL) {
        (*env)->ReleaseStringUTFChars(env, jpath, path);
        return;
    }
    FILE *f = fopen(path, "w");
    if (f == NULL) {
        throwIo(env, "cannot write", path);
    } else {
        size_t len = strlen(value);
        int ok = fwrite(value, 1, len, f) == len;
        if (fclose(f) != 0) ok = 0;
        if (!ok) throwIo(env, "cannot write", path);
    }
    (*env)->ReleaseStringUTFChars(env, jvalue, value);
    (*env)->ReleaseStringUTFChars(env, jpath, path);
}
