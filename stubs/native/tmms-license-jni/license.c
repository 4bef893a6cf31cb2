/*
 * Stand-in for the native tmms-license-jni library that TmmsSuiteService loads when its class is
 * loaded. The code declares no native method of it, so the library only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
