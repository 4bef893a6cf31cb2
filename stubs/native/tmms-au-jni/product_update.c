/*
 * Stand-in for the product update part of the native AU library tmms-au-jni (the natives of
 * antimalware.jni.TmmsAntiMalwareJni that UpdateProductService calls): getProductUpdateInfo,
 * updateProduct, getTotalSize, checkDownloadProductSize, getCurrentDownloadProductVersion,
 * cancelProductUpdate and getErrorMessage; and for its pattern update (TmmsUpdateActivity):
 * getUpdateInfo, update, getPatternSize and cancelUpdate, which read <source>/pattern/<style>/pattern.ini
 * the same way (version= a number) and download <file> into the pattern folder. The update source (auAddress, "host[:port][/path]" or an
 * http:// URL; "NA" is none) lists the product in <source>/product/<type>/product.ini as lines
 * version=, size= and file=; the package is <source>/product/<type>/<file>. A downloaded package
 * is recorded in <auPath>/product.ini. Results: -1 newer product, -2 none newer, -4 error (info);
 * 0 done, 7 source failed, 10 cancelled, 16 no room, 47 damaged (update). The entry points are
 * weak, so that another file of this library may define any of them.
 */
#include <jni.h>
#include <netdb.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <unistd.h>

#define WEAK __attribute__((weak)) JNIEXPORT

static char errorMessage[256] = "";
static char serverVersion[64] = "";
static char serverFile[256] = "";
static long long serverSize = 0;
static volatile int cancelled = 0;

typedef struct { char host[300]; char port[12]; char path[512]; } source_t;

static void str(JNIEnv *env, jstring s, char *out, size_t size) {
    out[0] = 0;
    if (s == NULL) return;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
}

/* connects to the source, or to the proxy when one is given; path is the request target */
static int http_get(const source_t *src, const char *proxyHost, int proxyPort, const char *rel, FILE *out) {
    char target[1024], port[12];
    const char *host = src->host;
    snprintf(port, sizeof port, "%s", src->port);
    snprintf(target, sizeof target, "%s/%s", src->path, rel);
    if (proxyHost[0] && strcmp(proxyHost, "NA") != 0 && proxyPort > 0) {
        snprintf(target, sizeof target, "http://%s:%s%s/%s", src->host, src->port, src->path, rel);
        host = proxyHost;
        snprintf(port, sizeof port, "%d", proxyPort);
    }
    struct addrinfo hints = {0}, *ai;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &ai) != 0) {
        snprintf(errorMessage, sizeof errorMessage, "cannot resolve %s", host);
        return -1;
    }
    int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
    if (fd < 0 || connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
        snprintf(errorMessage, sizeof errorMessage, "cannot connect to %s:%s", host, port);
        if (fd >= 0) close(fd);
        freeaddrinfo(ai);
        return -1;
    }
    freeaddrinfo(ai);
    char req[1400];
    int n = snprintf(req, sizeof req, "GET %s HTTP/1.0\r\nHost: %s:%s\r\nConnection: close\r\n\r\n", target,
                     src->host, src->port);
    if (write(fd, req, n) != n) { close(fd); return -1; }
    char buf[8192], head[4096];
    size_t headLen = 0;
    int inBody = 0, status = -1;
    ssize_t r;
    while (!cancelled && (r = read(fd, buf, sizeof buf)) > 0) {
        if (inBody) { fwrite(buf, 1, r, out); continue; }
        size_t take = (size_t) r < sizeof head - 1 - headLen ? (size_t) r : sizeof head - 1 - headLen;
        memcpy(head + headLen, buf, take);
        headLen += take;
        head[headLen] = 0;
        char *end = strstr(head, "\r\n\r\n");
        if (end != NULL) {
            inBody = 1;
            sscanf(head, "HTTP/%*s %d", &status);
            size_t bodyStart = (end + 4 - head);
            size_t consumedBefore = headLen - take;
            if (bodyStart < consumedBefore + (size_t) r) {
                size_t from = bodyStart - consumedBefore;
                fwrite(buf + from, 1, r - from, out);
            }
        }
    }
    close(fd);
    if (status != 200) snprintf(errorMessage, sizeof errorMessage, "%s answered %d for %s", host, status, rel);
    return cancelled ? -2 : (status == 200 ? 0 : -1);
}

static int parse_source(const char *address, source_t *src) {
    if (address[0] == 0 || strcmp(address, "NA") == 0) {
        snprintf(errorMessage, sizeof errorMessage, "no update source");
        return -1;
    }
    const char *p = strncmp(address, "http://", 7) == 0 ? address + 7 : address;
    const char *slash = strchr(p, '/');
    size_t hostLen = slash ? (size_t) (slash - p) : strlen(p);
    char hostPort[300];
    snprintf(hostPort, sizeof hostPort, "%.*s", (int) hostLen, p);
    snprintf(src->path, sizeof src->path, "%s", slash ? slash : "");
    size_t pathLen = strlen(src->path);
    if (pathLen > 0 && src->path[pathLen - 1] == '/') src->path[pathLen - 1] = 0;
    char *colon = strchr(hostPort, ':');
    snprintf(src->port, sizeof src->port, "%s", colon ? colon + 1 : "80");
    if (colon) *colon = 0;
    snprintf(src->host, sizeof src->host, "%s", hostPort);
    return 0;
}

static void mkdirs(char *dir) {
    for (char *slash = strchr(dir + 1, '/'); slash != NULL; slash = strchr(slash + 1, '/')) {
        *slash = 0;
        mkdir(dir, 0775);
        *slash = '/';
    }
    mkdir(dir, 0775);
}

/* reads version=, size= and file= lines */
static void read_ini(FILE *f, char *version, size_t vSize, long long *size, char *file, size_t fSize) {
    char line[512];
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        if (strncmp(line, "version=", 8) == 0) snprintf(version, vSize, "%s", line + 8);
        else if (strncmp(line, "size=", 5) == 0) *size = atoll(line + 5);
        else if (strncmp(line, "file=", 5) == 0 && file != NULL) snprintf(file, fSize, "%s", line + 5);
    }
}

/* compares dotted numeric versions */
static int compare_versions(const char *a, const char *b) {
    while (*a || *b) {
        long x = strtol(a, (char **) &a, 10), y = strtol(b, (char **) &b, 10);
        if (x != y) return x < y ? -1 : 1;
        if (*a == '.') a++;
        if (*b == '.') b++;
        if ((*a && (*a < '0' || *a > '9')) || (*b && (*b < '0' || *b > '9'))) break;
    }
    return 0;
}

static int fetch_list(JNIEnv *env, jstring proxyHost, jint proxyPort, jstring auAddress, const char *rel) {
    char address[512], proxy[256];
    source_t src;
    str(env, auAddress, address, sizeof address);
    str(env, proxyHost, proxy, sizeof proxy);
    if (parse_source(address, &src) != 0) return -1;
    FILE *ini = tmpfile();
    int rc = http_get(&src, proxy, proxyPort, rel, ini);
    if (rc == 0) {
        rewind(ini);
        serverVersion[0] = serverFile[0] = 0;
        serverSize = 0;
        read_ini(ini, serverVersion, sizeof serverVersion, &serverSize, serverFile, sizeof serverFile);
        if (serverVersion[0] == 0 || serverFile[0] == 0 || strchr(serverFile, '/') != NULL) {
            snprintf(errorMessage, sizeof errorMessage, "bad update list %s", rel);
            rc = -1;
        }
    }
    fclose(ini);
    return rc;
}

static int fetch_info(JNIEnv *env, jstring proxyHost, jint proxyPort, jstring auAddress, jint productType) {
    char rel[64];
    snprintf(rel, sizeof rel, "product/%d/product.ini", (int) productType);
    return fetch_list(env, proxyHost, proxyPort, auAddress, rel);
}

WEAK jint JNICALL Java_com_pelsavio_tmmssuite_antimalware_jni_TmmsAntiMalwareJni_getProductUpdateInfo(
        JNIEnv *env, jclass cls, jstring proxyHost, jint proxyPort, jstring proxyUser, jstring proxyPassword,
        jint proxyFlag, jstring auAddress, jstring version, jstring storagePath, jstring auPath, jint productType) {
    cancelled = 0;
    errorMessage[0] = 0;
    if (fetch_info(env, proxyHost, proxyPort, auAddress, productType) != 0) return -4;
    char current[64];
    str(env, version, current, sizeof current);
    return compare_versions(serverVersion, current) > 0 ? -1 : -2;
}

WEAK jint JNICALL Java_com_pelsavio_tmmssuite_antimalware_jni_TmmsAntiMalwareJni_updateProduct(
        JNIEnv *env, jclass cls, jstring proxyHost, jint proxyPort, jstring proxyUser, jstring proxyPassword,
        jint proxyFlag, jstring auAddress, jstring version, jstring userAgent, jstring storagePath, jstring auPath,
        jint productType) {
    char dir[512], au[512], path[800], rel[800], address[512], proxy[256];
    source_t src;
    cancelled = 0;
    errorMessage[0] = 0;
    if (fetch_info(env, proxyHost, proxyPort, auAddress, productType) != 0) return 7;
    str(env, storagePath, dir, sizeof dir);
    str(env, auPath, au, sizeof au);
    str(env, auAddress, address, sizeof address);
    str(env, proxyHost, proxy, sizeof proxy);
    parse_source(address, &src);
    snprintf(path, sizeof path, "%s/%s", dir, serverFile);
    FILE *out = fopen(path, "wb");
    if (out == NULL) {
        snprintf(errorMessage, sizeof errorMessage, "cannot write %s", path);
        return 16;
    }
    snprintf(rel, sizeof rel, "product/%d/%s", (int) productType, serverFile);
    int rc = http_get(&src, proxy, proxyPort, rel, out);
    long long got = ftell(out);
    fclose(out);
    if (rc != 0 || got != serverSize) {
        remove(path);
        if (rc == -2) return 10;
        if (rc == 0) snprintf(errorMessage, sizeof errorMessage, "got %lld of %lld bytes", got, serverSize);
        return rc == 0 ? 47 : 7;
    }
    mkdirs(au);
    snprintf(rel, sizeof rel, "%s/product.ini", au);
    FILE *record = fopen(rel, "w");
    if (record != NULL) {
        fprintf(record, "version=%s\nsize=%lld\nfile=%s\n", serverVersion, serverSize, path);
        fclose(record);
    }
    return 0;
}

WEAK jlong JNICALL Java_com_pelsavio_tmmssuite_antimalware_jni_TmmsAntiMalwareJni_getTotalSize(JNIEnv *env, jclass cls) {
    return serverSize;
}

/* the record of the last download, in the AU folder of the app's data folder */
static FILE *open_record(JNIEnv *env, jclass cls) {
    jmethodID m = (*env)->GetStaticMethodID(env, cls, "getAuPath", "()Ljava/lang/String;");
    char au[512], path[600];
    str(env, (jstring) (*env)->CallStaticObjectMethod(env, cls, m), au, sizeof au);
    snprintf(path, sizeof path, "%s/product.ini", au);
    return fopen(path, "r");
}

WEAK jboolean JNICALL Java_com_pelsavio_tmmssuite_antimalware_jni_TmmsAntiMalwareJni_checkDownloadProductSize(
        JNIEnv *env, jclass cls) {
    char version[64] = "", file[512] = "";
    long long size = -1;
    struct stat st;
    FILE *record = open_record(env, cls);
    if (record == NULL) return JNI_FALSE;
    read_ini(record, version, sizeof version, &size, file, sizeof file);
    fclose(record);
    return stat(file, &st) == 0 && st.st_size == size ? JNI_TRUE : JNI_FALSE;
}

WEAK jstring JNICALL Java_com_pelsavio_tmmssuite_antimalware_jni_TmmsAntiMalwareJni_getCurrentDownloadProductVersion(
        JNIEnv *env, jclass cls) {
    char version[64] = "";
    long long size = 0;
    FILE *record = open_record(env, cls);
    if (record == NULL) return NULL;
    read_ini(record, version, sizeof version, &size, NULL, 0);
    fclose(record);
    return version[0] ? (*env)->NewStringUTF(env, version) : NULL;
}

WEAK jint JNICALL Java_com_pelsavio_tmmssuite_antimalware_jni_TmmsAntiMalwareJni_cancelProductUpdate(JNIEnv *env, jclass cls) {
    cancelled = 1;
    return 0;
}

WEAK jstring JNICALL Java_com_pelsavio_tmmssuite_antimalware_jni_TmmsAntiMalwareJni_getErrorMessage(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, errorMessage);
}

/* pattern update: <source>/pattern/<style>/pattern.ini */
static int fetch_pattern_info(JNIEnv *env, jstring proxyHost, jint proxyPort, jstring auAddress, jstring style) {
    char kind[32], rel[96];
    str(env, style, kind, sizeof kind);
    snprintf(rel, sizeof rel, "pattern/%s/pattern.ini", kind);
    cancelled = 0;
    errorMessage[0] = 0;
    return fetch_list(env, proxyHost, proxyPort, auAddress, rel);
}

WEAK jint JNICALL Java_com_pelsavio_tmmssuite_antimalware_jni_TmmsAntiMalwareJni_getUpdateInfo(
        JNIEnv *env, jclass cls, jstring proxyHost, jint proxyPort, jstring proxyUser, jstring proxyPassword,
        jint proxyFlag, jstring auAddress, jint oldVersion, jstring patternPath, jstring auPath, jstring style) {
    if (fetch_pattern_info(env, proxyHost, proxyPort, auAddress, style) != 0) return -4;
    return atol(serverVersion) > oldVersion ? -1 : -2;
}

WEAK jint JNICALL Java_com_pelsavio_tmmssuite_antimalware_jni_TmmsAntiMalwareJni_update(
        JNIEnv *env, jclass cls, jstring proxyHost, jint proxyPort, jstring proxyUser, jstring proxyPassword,
        jint proxyFlag, jstring auAddress, jint oldVersion, jstring userAgent, jstring patternPath, jstring auPath,
        jstring style) {
    char dir[512], kind[32], address[512], proxy[256], path[800], rel[400];
    source_t src;
    if (fetch_pattern_info(env, proxyHost, proxyPort, auAddress, style) != 0) return 7;
    str(env, patternPath, dir, sizeof dir);
    str(env, style, kind, sizeof kind);
    str(env, auAddress, address, sizeof address);
    str(env, proxyHost, proxy, sizeof proxy);
    parse_source(address, &src);
    mkdirs(dir);
    snprintf(path, sizeof path, "%s/%s", dir, serverFile);
    FILE *out = fopen(path, "wb");
    if (out == NULL) {
        snprintf(errorMessage, sizeof errorMessage, "cannot write %s", path);
        return 16;
    }
    snprintf(rel, sizeof rel, "pattern/%s/%s", kind, serverFile);
    int rc = http_get(&src, proxy, proxyPort, rel, out);
    long long got = ftell(out);
    fclose(out);
    if (rc == 0 && got == serverSize) return 0;
    remove(path);
    return rc == -2 ? 10 : rc == 0 ? 47 : 7;
}

WEAK jlong JNICALL Java_com_pelsavio_tmmssuite_antimalware_jni_TmmsAntiMalwareJni_getPatternSize(JNIEnv *env, jclass cls) {
    return serverSize;
}

WEAK jint JNICALL Java_com_pelsavio_tmmssuite_antimalware_jni_TmmsAntiMalwareJni_cancelUpdate(JNIEnv *env, jclass cls) {
    cancelled = 1;
    return 0;
}
