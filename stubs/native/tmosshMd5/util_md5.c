/*
 * Stand-in entry of the native tmosshMd5 library for the other copy of the class,
 * enterprise.util.TmOsshMd5.md5Calc (the older system settings password screen and the lock screen
 * service load it): the same MD5 digest that syssetting_md5.c gives the uninstallprotection.jni
 * copy. Weak, so that another file of this library may define the same entry point.
 */
#include <jni.h>

JNIEXPORT jbyteArray JNICALL
Java_com_pelsavio_tmmssuite_enterprise_uninstallprotection_jni_TmOsshMd5_md5Calc(JNIEnv *env, jclass cls,
                                                                               jstring text, jint length);

__attribute__((weak)) JNIEXPORT jbyteArray JNICALL
Java_com_pelsavio_tmmssuite_enterprise_util_TmOsshMd5_md5Calc(JNIEnv *env, jclass cls, jstring text, jint length) {
    return Java_com_pelsavio_tmmssuite_enterprise_uninstallprotection_jni_TmOsshMd5_md5Calc(env, cls, text, length);
}
