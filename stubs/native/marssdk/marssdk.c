/*
 * Stand-in for the native scan engine library marssdk (the natives of mars.marssdk.scan.ScanEngine): a
 * plain local engine. It loads the newest pattern file msdkaos*.<n> of the context's pattern folder
 * (version "1.<n>.00"); each of its lines "Name:Major:Minor <hex bytes>" names a threat and the byte
 * string that marks it ('#' starts a comment); a line named "privacy=<hex>" marks a privacy leak
 * instead, <hex> being its leak bitmap. A scan reads the given file and reports the first line whose
 * bytes it holds: the threat name, or the leak bitmap as the result's "privacyinfo" (no threat
 * name); an installed package also gets its name, version and label through
 * PackageParser. There is no cloud query: the MARS scan bit is ignored. An update asks the update
 * server (domain + path of the context) for <path>/pattern.ini ("file=msdkaosl.<n>"), downloads a
 * newer file into the pattern folder, loads it and deletes the older ones.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdarg.h>
#include <dirent.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_pelsavio_mars_marssdk_scan_ScanEngine_##name
#define SCAN_CANCELLED 1
#define LOCAL_SCANNED 4
#define LOCAL_EREADFILE 8
#define MAX_FILE (64L << 20)

typedef struct { char name[128]; unsigned char *bytes; size_t len; } rule_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static rule_t *rules = NULL;
static int ruleCount = 0, patternNumber = 0;
static char patternFolder[512], domain[300], updatePath[300], proxy[300], errorMsg[512];
static int timeoutMs = 30000;
static jobject listener = NULL;
static volatile int updateCancelled = 0;

static void str(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

static void getter(JNIEnv *env, jobject obj, const char *name, char *out, size_t size) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "()Ljava/lang/String;");
    str(env, (jstring) (*env)->CallObjectMethod(env, obj, m), out, size);
}

/* the pattern number of a name msdkaos*.<n>, 0 for other files */
static int pattern_number(const char *name) {
    const char *dot = strrchr(name, '.');
    if (strncmp(name, "msdkaos", 7) != 0 || dot == NULL) return 0;
    return atoi(dot + 1);
}

static int hex(char c) {
    return c >= '0' && c <= '9' ? c - '0' : (c | 32) >= 'a' && (c | 32) <= 'f' ? (c | 32) - 'a' + 10 : -1;
}

static void free_rules(rule_t *r, int n) {
    for (int i = 0; i < n; i++) free(r[i].bytes);
    free(r);
}

/* reads one pattern file; -1 when it cannot be read or holds no rule */
static int load_pattern(const char *path, int number) {
    FILE *f = fopen(path, "r");
    if (f == NULL) {
        snprintf(errorMsg, sizeof errorMsg, "cannot read pattern %s", path);
        return -1;
    }
    rule_t *list = NULL;
    int n = 0;
    char line[4096];
    while (fgets(line, sizeof line, f)) {
        char name[128], bytes[4000];
        if (line[0] == '#' || sscanf(line, "%127s %3999s", name, bytes) != 2) continue;
        size_t len = strlen(bytes) / 2;
        unsigned char *b = malloc(len ? len : 1);
        for (size_t i = 0; i < len; i++) b[i] = (unsigned char) (hex(bytes[2 * i]) << 4 | hex(bytes[2 * i + 1]));
        list = realloc(list, (n + 1) * sizeof(rule_t));
        snprintf(list[n].name, sizeof list[n].name, "%s", name);
        list[n].bytes = b;
        list[n++].len = len;
    }
    fclose(f);
    if (n == 0) {
        snprintf(errorMsg, sizeof errorMsg, "no rule in pattern %s", path);
        free(list);
        return -1;
    }
    pthread_mutex_lock(&lock);
    free_rules(rules, ruleCount);
    rules = list;
    ruleCount = n;
    patternNumber = number;
    pthread_mutex_unlock(&lock);
    return 0;
}

/* loads the newest pattern of the folder; -1 when there is none */
static int load_newest(void) {
    DIR *dir = opendir(patternFolder);
    int best = 0;
    char bestName[256] = "", path[800];
    if (dir != NULL) {
        struct dirent *e;
        while ((e = readdir(dir)) != NULL) {
            int n = pattern_number(e->d_name);
            if (n > best) {
                best = n;
                snprintf(bestName, sizeof bestName, "%s", e->d_name);
            }
        }
        closedir(dir);
    }
    if (best == 0) {
        snprintf(errorMsg, sizeof errorMsg, "no pattern in %s", patternFolder);
        return -1;
    }
    snprintf(path, sizeof path, "%s/%s", patternFolder, bestName);
    return load_pattern(path, best);
}

JNI(jboolean, startEngine)(JNIEnv *env, jobject self, jobject ctx, jobject callback) {
    errorMsg[0] = 0;
    getter(env, ctx, "getPatternFolder", patternFolder, sizeof patternFolder);
    getter(env, ctx, "getDomain", domain, sizeof domain);
    getter(env, ctx, "getPath", updatePath, sizeof updatePath);
    getter(env, ctx, "getProxy", proxy, sizeof proxy);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ctx), "getTimeout", "()I");
    int t = (*env)->CallIntMethod(env, ctx, m);
    timeoutMs = t <= 0 ? 30000 : t <= 300 ? t * 1000 : t;
    if (listener != NULL) (*env)->DeleteGlobalRef(env, listener);
    listener = callback ? (*env)->NewGlobalRef(env, callback) : NULL;
    return load_newest() == 0 ? JNI_TRUE : JNI_FALSE;
}

JNI(jboolean, stopEngine)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    free_rules(rules, ruleCount);
    rules = NULL;
    ruleCount = patternNumber = 0;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

static void call_void(JNIEnv *env, jobject obj, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    (*env)->CallVoidMethodV(env, obj, m, args);
    va_end(args);
}

/* the result of scanning the task's file */
static jobject scan(JNIEnv *env, jobject task) {
    char path[1024], pkg[256], key[256];
    getter(env, task, "getPath", path, sizeof path);
    getter(env, task, "getPkgName", pkg, sizeof pkg);
    getter(env, task, "getKey", key, sizeof key);
    jmethodID installedM = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, task), "isInstalled", "()Z");
    jboolean installed = (*env)->CallBooleanMethod(env, task, installedM);

    jclass resultClass = (*env)->FindClass(env, "com/pelsavio/mars/marssdk/scan/ScanResult");
    jobject result = (*env)->NewObject(env, resultClass, (*env)->GetMethodID(env, resultClass, "<init>", "()V"));
    call_void(env, result, "setPath", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, path));
    if (key[0]) call_void(env, result, "setKey", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, key));

    long status = LOCAL_SCANNED;
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        status |= LOCAL_EREADFILE;
        call_void(env, result, "seteMsg", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, "cannot read file"));
    } else {
        fseek(f, 0, SEEK_END);
        long size = ftell(f);
        if (size > MAX_FILE) size = MAX_FILE;
        rewind(f);
        unsigned char *data = malloc(size > 0 ? size : 1);
        size_t got = fread(data, 1, size > 0 ? size : 0, f);
        fclose(f);
        char found[128] = "";
        pthread_mutex_lock(&lock);
        for (int i = 0; i < ruleCount && !found[0]; i++) {
            if (rules[i].len > 0 && memmem(data, got, rules[i].bytes, rules[i].len) != NULL)
                snprintf(found, sizeof found, "%s", rules[i].name);
        }
        pthread_mutex_unlock(&lock);
        free(data);
        if (strncmp(found, "privacy=", 8) == 0)
            call_void(env, result, "addResult", "(Ljava/lang/String;Ljava/lang/String;)V",
                      (*env)->NewStringUTF(env, "privacyinfo"), (*env)->NewStringUTF(env, found + 8));
        else if (found[0]) call_void(env, result, "setLocalVirusName", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, found));
    }
    if (installed && pkg[0]) {
        jclass parser = (*env)->FindClass(env, "com/pelsavio/mars/marssdk/scan/PackageParser");
        jmethodID get = (*env)->GetStaticMethodID(env, parser, "getPackageInfo",
                "(Ljava/lang/String;)Lcom/pelsavio/mars/marssdk/scan/PackageInfo;");
        jobject info = (*env)->CallStaticObjectMethod(env, parser, get, (*env)->NewStringUTF(env, pkg));
        if (info != NULL) {
            char label[256];
            jclass infoClass = (*env)->GetObjectClass(env, info);
            getter(env, info, "getAppLabel", label, sizeof label);
            call_void(env, result, "setLabel", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, label));
            call_void(env, result, "setVersionCode", "(I)V",
                      (*env)->CallIntMethod(env, info, (*env)->GetMethodID(env, infoClass, "getVersionCode", "()I")));
        }
    }
    if (pkg[0]) call_void(env, result, "setPkgName", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, pkg));
    call_void(env, result, "setScanStatus", "(J)V", (jlong) status);
    return result;
}

JNI(jobject, scanFileBlocked)(JNIEnv *env, jobject self, jobject task, jint scanType, jint priority) {
    return task == NULL ? NULL : scan(env, task);
}

JNI(void, cancelScanJobs)(JNIEnv *env, jobject self) {
    /* scans run on the caller's thread: there is no queue to clear */
}

/* GET of <domain><updatePath>/<rel> into out, through the proxy when one is set; 0 on status 200 */
static int http_get(const char *rel, FILE *out) {
    char host[300], port[12] = "80", target[1024], conn[300];
    const char *d = strstr(domain, "://") ? strstr(domain, "://") + 3 : domain;
    snprintf(host, sizeof host, "%.*s", (int) strcspn(d, "/"), d);
    snprintf(target, sizeof target, "%s%s/%s", d + strlen(host), updatePath, rel);
    snprintf(conn, sizeof conn, "%s", host);
    if (proxy[0]) {
        const char *p = strstr(proxy, "://") ? strstr(proxy, "://") + 3 : proxy;
        snprintf(conn, sizeof conn, "%.*s", (int) strcspn(p, "/"), p);
        snprintf(target, sizeof target, "http://%s%s/%s", d, updatePath, rel);
    }
    char *colon = strchr(conn, ':');
    if (colon) {
        snprintf(port, sizeof port, "%s", colon + 1);
        *colon = 0;
    }
    struct addrinfo hints = {0}, *ai;
    hints.ai_socktype = SOCK_STREAM;
    if (domain[0] == 0 || getaddrinfo(conn, port, &hints, &ai) != 0) {
        snprintf(errorMsg, sizeof errorMsg, "cannot resolve update server '%s'", conn);
        return -1;
    }
    int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
    struct timeval tv = {timeoutMs / 1000, (timeoutMs % 1000) * 1000};
    if (fd >= 0) setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    if (fd < 0 || connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
        snprintf(errorMsg, sizeof errorMsg, "cannot connect to %s:%s", conn, port);
        if (fd >= 0) close(fd);
        freeaddrinfo(ai);
        return -1;
    }
    freeaddrinfo(ai);
    char req[1400];
    int n = snprintf(req, sizeof req, "GET %s HTTP/1.0\r\nHost: %s\r\nConnection: close\r\n\r\n", target, host);
    if (write(fd, req, n) != n) {
        close(fd);
        return -1;
    }
    char buf[8192], head[4096];
    size_t headLen = 0;
    int inBody = 0, status = -1;
    ssize_t r;
    while (!updateCancelled && (r = read(fd, buf, sizeof buf)) > 0) {
        if (inBody) {
            fwrite(buf, 1, r, out);
            continue;
        }
        size_t take = (size_t) r < sizeof head - 1 - headLen ? (size_t) r : sizeof head - 1 - headLen;
        memcpy(head + headLen, buf, take);
        headLen += take;
        head[headLen] = 0;
        char *end = strstr(head, "\r\n\r\n");
        if (end != NULL) {
            inBody = 1;
            sscanf(head, "HTTP/%*s %d", &status);
            size_t bodyStart = end + 4 - head, before = headLen - take;
            if (bodyStart < before + (size_t) r) fwrite(buf + (bodyStart - before), 1, r - (bodyStart - before), out);
        }
    }
    close(fd);
    if (status != 200 && !updateCancelled) snprintf(errorMsg, sizeof errorMsg, "update server answered %d for %s", status, rel);
    return updateCancelled ? -2 : status == 200 ? 0 : -1;
}

static jobject update_result(JNIEnv *env, int code, const char *networkError) {
    jclass c = (*env)->FindClass(env, "com/pelsavio/mars/marssdk/update/UpdateResult");
    jobject result = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    call_void(env, result, "setResultCode", "(I)V", code);
    if (networkError) call_void(env, result, "setNetworkErrorMsg", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, networkError));
    char info[64];
    snprintf(info, sizeof info, "1.%03d.00", patternNumber);
    (*env)->SetObjectField(env, result, (*env)->GetFieldID(env, c, "patternInfo", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, info));
    return result;
}

static jobject update(JNIEnv *env) {
    updateCancelled = 0;
    errorMsg[0] = 0;
    if (ruleCount == 0) return update_result(env, 10, NULL);
    FILE *ini = tmpfile();
    int rc = http_get("pattern.ini", ini);
    char line[300], file[256] = "";
    rewind(ini);
    while (rc == 0 && fgets(line, sizeof line, ini))
        if (strncmp(line, "file=", 5) == 0) sscanf(line + 5, "%255s", file);
    fclose(ini);
    if (rc == -2) return update_result(env, 100, NULL);
    if (rc != 0) return update_result(env, 5, errorMsg);
    int number = pattern_number(file);
    if (number == 0 || strchr(file, '/') != NULL) return update_result(env, 9, NULL);
    if (number <= patternNumber) return update_result(env, 4, NULL);

    char path[800], old[800];
    snprintf(path, sizeof path, "%s/%s", patternFolder, file);
    FILE *out = fopen(path, "wb");
    if (out == NULL) return update_result(env, 6, NULL);
    rc = http_get(file, out);
    fclose(out);
    if (rc != 0) {
        remove(path);
        return rc == -2 ? update_result(env, 100, NULL) : update_result(env, 5, errorMsg);
    }
    if (load_pattern(path, number) != 0) {
        remove(path);
        return update_result(env, 7, NULL);
    }
    DIR *dir = opendir(patternFolder);
    struct dirent *e;
    while (dir != NULL && (e = readdir(dir)) != NULL) {
        int n = pattern_number(e->d_name);
        if (n > 0 && n < number) {
            snprintf(old, sizeof old, "%s/%s", patternFolder, e->d_name);
            remove(old);
        }
    }
    if (dir != NULL) closedir(dir);
    if (listener != NULL) {
        char version[32];
        snprintf(version, sizeof version, "1.%03d.00", number);
        call_void(env, listener, "onPatternUpdated", "(Ljava/lang/String;)V", (*env)->NewStringUTF(env, version));
    }
    return update_result(env, 1, NULL);
}

JNI(jobject, updatePattern)(JNIEnv *env, jobject self) {
    return update(env);
}

/* the engine knows one update source: the AU update asks the same server */
JNI(jobject, updatePatternFromAU)(JNIEnv *env, jobject self) {
    return update(env);
}

JNI(void, cancelUpdate)(JNIEnv *env, jobject self) {
    updateCancelled = 1;
}

JNI(jstring, getErrorMsg)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, errorMsg);
}

JNI(jstring, getEngineVersion)(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "1.0.0");
}

JNI(jstring, getPatternVersion)(JNIEnv *env, jobject self) {
    char version[32];
    if (patternNumber == 0) return NULL;
    snprintf(version, sizeof version, "1.%03d.00", patternNumber);
    return (*env)->NewStringUTF(env, version);
}
