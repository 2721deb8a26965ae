/*
 * Part of the native stand-ins: the folder that the device stand-ins sense, named by the system
 * property stubs.input (default stubs/input), read through JNI when a stand-in is called.
 */
#ifndef STUBS_INPUT_H
#define STUBS_INPUT_H

#include <jni.h>
#include <stdio.h>

static void stubs_input_dir(JNIEnv *env, char *dir, size_t len)
{
    snprintf(dir, len, "%s", "stubs/input");
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    jstring key = (*env)->NewStringUTF(env, "stubs.input");
    jstring value = gp ? (jstring) (*env)->CallStaticObjectMethod(env, sys, gp, key) : NULL;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        value = NULL;
    }
    if (value != NULL) {
        const char *s = (*env)->GetStringUTFChars(env, value, NULL);
        if (s != NULL) {
            snprintf(dir, len, "%s", s);
            (*env)->ReleaseStringUTFChars(env, value, s);
        }
        (*env)->DeleteLocalRef(env, value);
    }
    (*env)->DeleteLocalRef(env, key);
    if (sys != NULL) {
        (*env)->DeleteLocalRef(env, sys);
    }
}

#endif
