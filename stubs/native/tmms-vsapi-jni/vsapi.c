/*
 * Stand-in for the native VSAPI engine library tmms-vsapi-jni: the natives of the on-demand engine
 * (antimalware.jni.TmmsAntiMalwareJni) and of the real-time one (TmmsAntiMalwareJni4RTScan), which
 * the update screen reloads after a pattern update. It scans nothing. A pattern is a file
 * "pattern.<version>" in the pattern folder, as the AU stand-in downloads it: loading takes the
 * newest one, and the version calls hand its number to the engine object (patternVersion).
 * deleteUnusedPattern removes the older ones. Results: 0 done, -1 no engine, folder or pattern.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/* the version loaded by each engine: 0 on-demand, 1 real-time */
static long loaded[2];

static void str(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void set_field(JNIEnv *env, jobject self, const char *name, const char *type, jlong value) {
    jfieldID id = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), name, type);
    if (type[0] == 'J') (*env)->SetLongField(env, self, id, value);
    else (*env)->SetIntField(env, self, id, (jint) value);
}

/* the version of a pattern file's name, 0 when the name is no pattern's */
static long version_of(const char *name) {
    return strncmp(name, "pattern.", 8) == 0 ? atol(name + 8) : 0;
}

/* the newest pattern version of the folder (0 for none); removes the older ones when asked */
static long newest(const char *dir, int *count, int removeOlder) {
    long best = 0;
    char path[1024];
    *count = 0;
    DIR *d = opendir(dir);
    if (d == NULL) return 0;
    for (struct dirent *e; (e = readdir(d)) != NULL; ) {
        long v = version_of(e->d_name);
        if (v <= 0) continue;
        (*count)++;
        if (v > best) best = v;
    }
    rewinddir(d);
    for (struct dirent *e; removeOlder && (e = readdir(d)) != NULL; ) {
        long v = version_of(e->d_name);
        if (v <= 0 || v == best) continue;
        snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
        remove(path);
        (*count)--;
    }
    closedir(d);
    return best;
}

static jint init(JNIEnv *env, jobject self) {
    set_field(env, self, "vscType", "J", 1);
    return 0;
}

static jint quit(JNIEnv *env, jobject self, int engine) {
    loaded[engine] = 0;
    set_field(env, self, "vscType", "J", 0);
    return 0;
}

static jint set_pattern_path(JNIEnv *env, jlong vscType, jstring patternPath) {
    char dir[512];
    str(env, patternPath, dir, sizeof dir);
    return vscType != 0 && access(dir, R_OK) == 0 ? 0 : -1;
}

static jint delete_unused(JNIEnv *env, jstring patternPath) {
    char dir[512];
    int count;
    str(env, patternPath, dir, sizeof dir);
    return newest(dir, &count, 1) > 0 ? 0 : -1;
}

static jint load_pattern(JNIEnv *env, jobject self, jlong vscType, jstring patternPath, int engine) {
    char dir[512];
    int count;
    str(env, patternPath, dir, sizeof dir);
    long version = vscType != 0 ? newest(dir, &count, 0) : 0;
    if (version == 0) return -1;
    loaded[engine] = version;
    set_field(env, self, "patternNum", "I", count);
    return 0;
}

static jint pattern_version(JNIEnv *env, jobject self, jlong vscType, int engine) {
    if (vscType == 0 || loaded[engine] == 0) return -1;
    if (engine == 0) set_field(env, self, "patternVersion", "I", loaded[engine]);
    return 0;
}

#define ENGINE(NAME, N) \
JNIEXPORT jint JNICALL Java_com_pelsavio_tmmssuite_antimalware_jni_##NAME##_init(JNIEnv *env, jobject self) { \
    return init(env, self); } \
JNIEXPORT jint JNICALL Java_com_pelsavio_tmmssuite_antimalware_jni_##NAME##_quit(JNIEnv *env, jobject self, jlong vscType) { \
    return quit(env, self, N); } \
JNIEXPORT jint JNICALL Java_com_pelsavio_tmmssuite_antimalware_jni_##NAME##_setPatternPath(JNIEnv *env, jobject self, \
        jlong vscType, jstring patternPath) { \
    return set_pattern_path(env, vscType, patternPath); } \
JNIEXPORT jint JNICALL Java_com_pelsavio_tmmssuite_antimalware_jni_##NAME##_loadPattern(JNIEnv *env, jobject self, \
        jlong vscType, jstring patternPath, jlong sharedVscType) { \
    return load_pattern(env, self, vscType, patternPath, N); } \
JNIEXPORT jint JNICALL Java_com_pelsavio_tmmssuite_antimalware_jni_##NAME##_deleteUnusedPattern(JNIEnv *env, jobject self, \
        jstring patternPath, jint patternNum) { \
    return delete_unused(env, patternPath); } \
JNIEXPORT jint JNICALL Java_com_pelsavio_tmmssuite_antimalware_jni_##NAME##_getVirusPatternVersion(JNIEnv *env, jobject self, \
        jlong vscType) { \
    return pattern_version(env, self, vscType, N); }

ENGINE(TmmsAntiMalwareJni, 0)
ENGINE(TmmsAntiMalwareJni4RTScan, 1)
