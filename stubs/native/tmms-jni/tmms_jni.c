/*
 * Stand-in for libtmms-jni, the native half of com.pelsavio.tmmssuite.wtp.jni.TmmsJni (loaded by
 * WtpUrlJniHelper): it splits a URL into host and path, builds the rating request for the rating
 * server that the app names, and reads the server's answer.
 *
 * Request: http://<server>[:<server port> unless 80]/rating?host=<host>&path=<path>&port=<url port>
 * Answer:  lines "Type=<category>", "Score=<0..100>", "Risk=<level>" (Score is required).
 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

/* appends s to out (of size cap) with percent-encoding of all but unreserved characters */
static size_t encode(char *out, size_t len, size_t cap, const char *s)
{
    static const char hex[] = "0123456789ABCDEF";
    for (; *s && len + 4 < cap; s++) {
        unsigned char c = (unsigned char) *s;
        if (isalnum(c) || c == '-' || c == '.' || c == '_' || c == '~') {
            out[len++] = (char) c;
        } else {
            out[len++] = '%';
            out[len++] = hex[c >> 4];
            out[len++] = hex[c & 15];
        }
    }
    out[len] = 0;
    return len;
}

static const char *chars(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void release(JNIEnv *env, jstring s, const char *c)
{
    if (s && c) (*env)->ReleaseStringUTFChars(env, s, c);
}

JNIEXPORT jint JNICALL
Java_com_pelsavio_tmmssuite_wtp_jni_TmmsJni_getURLInfo(JNIEnv *env, jclass cls, jstring jurl)
{
    const char *url = chars(env, jurl);
    if (!url) return -1;
    const char *p = strstr(url, "://");
    p = p && p < url + strcspn(url, "/?#") ? p + 3 : url;
    const char *at = p + strcspn(p, "/?#");
    const char *user = memchr(p, '@', (size_t) (at - p));
    if (user) p = user + 1;
    size_t hostEnd = strcspn(p, ":/?#");
    char *host = malloc(hostEnd + 1);
    char *path = malloc(strlen(at) + 2);
    for (size_t i = 0; i < hostEnd; i++) host[i] = (char) tolower((unsigned char) p[i]);
    host[hostEnd] = 0;
    if (*at == '/') strcpy(path, at);
    else sprintf(path, "/%s", at);
    path[strcspn(path, "#")] = 0;
    release(env, jurl, url);

    int rc = -1;
    if (hostEnd > 0 && strcspn(host, " \t") == hostEnd) {
        jmethodID cb = (*env)->GetStaticMethodID(env, cls, "cb_tmmsGetHostPath",
                "(Ljava/lang/String;Ljava/lang/String;)V");
        if (cb) {
            (*env)->CallStaticVoidMethod(env, cls, cb, (*env)->NewStringUTF(env, host),
                    (*env)->NewStringUTF(env, path));
            rc = 0;
        }
    }
    free(host);
    free(path);
    return rc;
}

JNIEXPORT jstring JNICALL
Java_com_pelsavio_tmmssuite_wtp_jni_TmmsJni_getRequestURL(JNIEnv *env, jclass cls, jstring jhost,
        jstring jpath, jstring jport, jstring jserver, jstring jserverPort)
{
    const char *host = chars(env, jhost), *path = chars(env, jpath), *port = chars(env, jport);
    const char *server = chars(env, jserver), *serverPort = chars(env, jserverPort);
    jstring result = NULL;
    if (host && server) {
        size_t cap = 3 * (strlen(host) + (path ? strlen(path) : 0)) + strlen(server) + 128;
        char *out = malloc(cap);
        size_t len = (size_t) snprintf(out, cap, "http://%s", server);
        if (serverPort && *serverPort && strcmp(serverPort, "80") != 0 && !strchr(server, ':'))
            len += (size_t) snprintf(out + len, cap - len, ":%s", serverPort);
        len += (size_t) snprintf(out + len, cap - len, "/rating?host=");
        len = encode(out, len, cap, host);
        len += (size_t) snprintf(out + len, cap - len, "&path=");
        len = encode(out, len, cap, path && *path ? path : "/");
        snprintf(out + len, cap - len, "&port=%s", port && *port ? port : "80");
        result = (*env)->NewStringUTF(env, out);
        free(out);
    }
    release(env, jhost, host);
    release(env, jpath, path);
    release(env, jport, port);
    release(env, jserver, server);
    release(env, jserverPort, serverPort);
    return result;
}

/* the value of "<key>=" at the start of a line of body, or -1 when absent or not a number */
static int field(const char *body, const char *key)
{
    size_t n = strlen(key);
    const char *line = body;
    while (line) {
        while (*line == ' ' || *line == '\r') line++;
        if (strncasecmp(line, key, n) == 0 && line[n] == '=') {
            char *end;
            long v = strtol(line + n + 1, &end, 10);
            return end == line + n + 1 || v < 0 || v > 100000 ? -1 : (int) v;
        }
        line = strchr(line, '\n');
        if (line) line++;
    }
    return -1;
}

JNIEXPORT jint JNICALL
Java_com_pelsavio_tmmssuite_wtp_jni_TmmsJni_parseResponse(JNIEnv *env, jclass cls, jstring jbody)
{
    const char *body = chars(env, jbody);
    if (!body) return -1;
    int score = field(body, "Score"), type = field(body, "Type"), risk = field(body, "Risk");
    release(env, jbody, body);
    if (score < 0 || score > 100) return -1;
    jmethodID cb = (*env)->GetStaticMethodID(env, cls, "cb_tmmsGetReputationResult", "(III)V");
    if (!cb) return -1;
    (*env)->CallStaticVoidMethod(env, cls, cb, type < 0 ? 0 : type, score, risk < 0 ? 0 : risk);
    return 0;
}
