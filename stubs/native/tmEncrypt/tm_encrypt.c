/*
 * Stand-in for the native tmEncrypt library (util/jni/TmEncrypt): encryptStr and decryptStr, which
 * keep the enrolment domain account and the app store credentials in the preferences.
 * XTEA in counter mode under the library's key; a random nonce leads the cipher text, and both go
 * out as lower-case hex. decryptStr gives null for text that is not such a cipher text.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static const uint32_t KEY[4] = {0x7a3c91e5u, 0x1f64b2d8u, 0xc05e7a13u, 0x9b28f46cu};

static void xtea_block(uint32_t v[2]) {
    uint32_t v0 = v[0], v1 = v[1], sum = 0, delta = 0x9E3779B9u;
    for (int i = 0; i < 32; i++) {
        v0 += (((v1 << 4) ^ (v1 >> 5)) + v1) ^ (sum + KEY[sum & 3]);
        sum += delta;
        v1 += (((v0 << 4) ^ (v0 >> 5)) + v0) ^ (sum + KEY[(sum >> 11) & 3]);
    }
    v[0] = v0;
    v[1] = v1;
}

/* XORs len bytes of buf with the key stream of the nonce (counter mode: the same call decrypts) */
static void ctr_crypt(const uint8_t nonce[8], uint8_t *buf, size_t len) {
    for (size_t off = 0; off < len; off += 8) {
        uint32_t block[2];
        memcpy(block, nonce, 8);
        block[1] ^= (uint32_t) (off / 8);
        xtea_block(block);
        uint8_t *ks = (uint8_t *) block;
        for (size_t i = 0; i < 8 && off + i < len; i++) buf[off + i] ^= ks[i];
    }
}

static void random_nonce(uint8_t nonce[8]) {
    FILE *f = fopen("/dev/urandom", "rb");
    if (f == NULL || fread(nonce, 1, 8, f) != 8) {
        uint64_t t = (uint64_t) time(NULL) ^ (uint64_t) clock() ^ (uint64_t) (uintptr_t) nonce;
        memcpy(nonce, &t, 8);
    }
    if (f != NULL) fclose(f);
}

static int hex_value(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

/* mode: the callers pass twice the text length; the cipher text is as long as the text, in hex */
JNIEXPORT jstring JNICALL Java_com_pelsavio_tmmssuite_util_jni_TmEncrypt_encryptStr(JNIEnv *env, jclass cls,
                                                                                    jstring plain, jint mode) {
    if (plain == NULL) return NULL;
    const char *text = (*env)->GetStringUTFChars(env, plain, NULL);
    size_t len = strlen(text);
    uint8_t *buf = malloc(8 + len);
    char *hex = malloc(2 * (8 + len) + 1);
    random_nonce(buf);
    memcpy(buf + 8, text, len);
    (*env)->ReleaseStringUTFChars(env, plain, text);
    ctr_crypt(buf, buf + 8, len);
    for (size_t i = 0; i < 8 + len; i++) sprintf(hex + 2 * i, "%02x", buf[i]);
    jstring result = (*env)->NewStringUTF(env, hex);
    free(buf);
    free(hex);
    return result;
}

JNIEXPORT jstring JNICALL Java_com_pelsavio_tmmssuite_util_jni_TmEncrypt_decryptStr(JNIEnv *env, jclass cls,
                                                                                    jstring cipher) {
    if (cipher == NULL) return NULL;
    const char *hex = (*env)->GetStringUTFChars(env, cipher, NULL);
    size_t hexLen = strlen(hex);
    jstring result = NULL;
    if (hexLen >= 16 && hexLen % 2 == 0) {
        size_t n = hexLen / 2;
        uint8_t *buf = malloc(n + 1);
        int ok = 1;
        for (size_t i = 0; i < n && ok; i++) {
            int hi = hex_value(hex[2 * i]), lo = hex_value(hex[2 * i + 1]);
            ok = hi >= 0 && lo >= 0;
            buf[i] = (uint8_t) (hi << 4 | lo);
        }
        if (ok) {
            ctr_crypt(buf, buf + 8, n - 8);
            buf[n] = 0;
            result = (*env)->NewStringUTF(env, (const char *) buf + 8);
        }
        free(buf);
    }
    (*env)->ReleaseStringUTFChars(env, cipher, hex);
    return result;
}
