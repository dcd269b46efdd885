/* libzozosec: the native side of com.oblato.zozoseckit.ZzsecWrapper, the IM frame codec.
 *
 * Frame layout (xframe/XFrameConst, XFrameUtil, PickupFrameDecoder): head 0xFF, [1] encode type or
 * function code, [2] [3] checksums, [4] frame type, fields, end 0x00. Ids, keys and times travel
 * "packed" in 5 bytes of 0x00..0x7F (XFrameUtil). What the Java side leaves open is fixed here:
 *  - checksum 1 = (sum of bytes [4] .. [len-2]) & 0x7F, checksum 2 = (xor of the same bytes) & 0x7F;
 *  - D1: each byte XOR the key byte of its index, then 0x00, 0x01 and 0xFF are written as
 *    0x01 0x02, 0x01 0x03 and 0x01 0x04, so that an encoded payload holds neither 0x00 nor 0xFF;
 *  - '%' nego:     FF A1 ck ck '%' gk-in-decimal-digits 00
 *    '&' nego-rsp: FF A1 ck ck '&' 4 nego chars 00
 *    '(' login:    FF A1 ck ck '(' pack(gk) password[32] logintype devicetype deviceid... 00
 *    '*' login-rsp:FF A1 ck ck '*' session[2] 00
 *    ')' logout:   FF A1 ck ck ')' pack(gk) session[2] 00
 *    '!' kick:     FF A1 ck ck '!' pack(gk) session[2] devicetype 00
 *    general:      FF enc ck ck type pack(msgid) pack(from) pack(to) pack(time) session[2] control payload 00
 *    heart FF FE 00 (to the server) / FF FD 00 (from it); ack FF FC pack(msgid) 00.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define HEAD 0xFF
#define END 0x00
#define ENC_D1 0xD1
#define ENC_PLAIN 0xA1
#define ACK_CHAR 0xFC
#define C2S_HEART 0xFE
#define S2C_HEART 0xFD
#define FUNC_MIN 0xF0
#define FUNC_MAX 0xFE
#define ERR_CHECKSUM 1
#define ERR_BADFORMAT 2

static const unsigned char D1KEY[] = "xF9#d1-Kq7$mW2pL";
#define D1KEYLEN 16

static void pack5(uint32_t v, unsigned char *p) {
    p[0] = (v >> 24) & 0xFF; p[1] = (v >> 16) & 0xFF; p[2] = (v >> 8) & 0xFF; p[3] = v & 0xFF;
    p[4] = ((p[0] >> 4) & 8) | ((p[1] >> 5) & 4) | ((p[2] >> 6) & 2) | ((p[3] >> 7) & 1);
    p[0] &= 0x7F; p[1] &= 0x7F; p[2] &= 0x7F; p[3] &= 0x7F;
}

static uint32_t unpack5(const unsigned char *p) {
    return ((uint32_t)(p[0] | ((p[4] << 4) & 0x80)) << 24) | ((uint32_t)(p[1] | ((p[4] << 5) & 0x80)) << 16) |
           ((uint32_t)(p[2] | ((p[4] << 6) & 0x80)) << 8) | (uint32_t)(p[3] | ((p[4] << 7) & 0x80));
}

static void checksum(unsigned char *f, int len) {
    unsigned int sum = 0, x = 0;
    for (int i = 4; i < len - 1; i++) { sum += f[i]; x ^= f[i]; }
    f[2] = sum & 0x7F;
    f[3] = x & 0x7F;
}

static int checksum_ok(const unsigned char *f, int len) {
    unsigned int sum = 0, x = 0;
    for (int i = 4; i < len - 1; i++) { sum += f[i]; x ^= f[i]; }
    return f[2] == (sum & 0x7F) && f[3] == (x & 0x7F);
}

/* out must hold 2 * len bytes; returns the encoded length */
static int d1_encode(const unsigned char *in, int len, unsigned char *out) {
    int n = 0;
    for (int i = 0; i < len; i++) {
        unsigned char c = in[i] ^ D1KEY[i % D1KEYLEN];
        if (c == 0x00) { out[n++] = 0x01; out[n++] = 0x02; }
        else if (c == 0x01) { out[n++] = 0x01; out[n++] = 0x03; }
        else if (c == 0xFF) { out[n++] = 0x01; out[n++] = 0x04; }
        else out[n++] = c;
    }
    return n;
}

/* out must hold len bytes; returns the decoded length */
static int d1_decode(const unsigned char *in, int len, unsigned char *out) {
    int n = 0;
    for (int i = 0; i < len; i++) {
        unsigned char c = in[i];
        if (c == 0x01 && i + 1 < len) {
            unsigned char e = in[++i];
            c = e == 0x02 ? 0x00 : e == 0x03 ? 0x01 : 0xFF;
        }
        out[n] = c ^ D1KEY[n % D1KEYLEN];
        n++;
    }
    return n;
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *p, int len) {
    jbyteArray a = (*env)->NewByteArray(env, len);
    if (len > 0) (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *)p);
    return a;
}

static int copy_in(JNIEnv *env, jbyteArray a, int max, unsigned char *to) {
    if (a == NULL) return 0;
    int n = (*env)->GetArrayLength(env, a);
    if (n > max) n = max;
    if (n > 0) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)to);
    return n;
}

#define FN(name) Java_com_oblato_zozoseckit_ZzsecWrapper_##name

JNIEXPORT jbyteArray JNICALL FN(prepareHeartFrame)(JNIEnv *env, jobject self) {
    unsigned char f[3] = {HEAD, C2S_HEART, END};
    return bytes(env, f, 3);
}

JNIEXPORT jbyteArray JNICALL FN(prepareAckFrame)(JNIEnv *env, jobject self, jlong msgid) {
    unsigned char f[8] = {HEAD, ACK_CHAR};
    pack5((uint32_t)msgid, f + 2);
    f[7] = END;
    return bytes(env, f, 8);
}

JNIEXPORT jbyteArray JNICALL FN(prepareNegotiationFrame)(JNIEnv *env, jobject self, jlong gk) {
    unsigned char f[32] = {HEAD, ENC_PLAIN, 0, 0, '%'};
    int n = 5 + snprintf((char *)f + 5, 21, "%lld", (long long)gk);
    f[n++] = END;
    checksum(f, n);
    return bytes(env, f, n);
}

/* called as (gk, password, passwordLen, loginType, deviceType, deviceId, deviceIdLen) */
JNIEXPORT jbyteArray JNICALL FN(prepareLoginFrame)(JNIEnv *env, jobject self, jlong gk, jbyteArray pwd, jint pwdlen,
                                                   jbyte logintype, jbyte devtype, jbyteArray devid, jint devidlen) {
    unsigned char f[256] = {HEAD, ENC_PLAIN, 0, 0, '('};
    pack5((uint32_t)gk, f + 5);
    int n = 10;
    n += copy_in(env, pwd, pwdlen < 64 ? pwdlen : 64, f + n);
    f[n++] = (unsigned char)logintype;
    f[n++] = (unsigned char)devtype;
    n += copy_in(env, devid, devidlen < 64 ? devidlen : 64, f + n);
    f[n++] = END;
    checksum(f, n);
    return bytes(env, f, n);
}

JNIEXPORT jbyteArray JNICALL FN(prepareLogoutFrame)(JNIEnv *env, jobject self, jlong gk, jbyteArray session) {
    unsigned char f[16] = {HEAD, ENC_PLAIN, 0, 0, ')'};
    pack5((uint32_t)gk, f + 5);
    copy_in(env, session, 2, f + 10);
    f[12] = END;
    checksum(f, 13);
    return bytes(env, f, 13);
}

/* called as (fromgk, togk, msgid, frametype, encodetype, session, payload, payloadLen, control, seconds) */
JNIEXPORT jbyteArray JNICALL FN(prepareOutFrame)(JNIEnv *env, jobject self, jlong fromgk, jlong togk, jlong msgid,
                                                 jbyte frametype, jbyte enctype, jbyteArray session, jbyteArray payload,
                                                 jint len, jbyte control, jlong msgdate) {
    if (len < 0) len = 0;
    unsigned char *plain = malloc(len + 1);
    unsigned char *f = malloc(29 + 2 * (size_t)len);
    int plen = copy_in(env, payload, len, plain);
    f[0] = HEAD;
    f[1] = (unsigned char)enctype;
    f[4] = (unsigned char)frametype;
    pack5((uint32_t)msgid, f + 5);
    pack5((uint32_t)fromgk, f + 10);
    pack5((uint32_t)togk, f + 15);
    pack5((uint32_t)msgdate, f + 20);
    f[25] = f[26] = 0;
    copy_in(env, session, 2, f + 25);
    f[27] = (unsigned char)control;
    int n = 28;
    if ((unsigned char)enctype == ENC_D1) {
        n += d1_encode(plain, plen, f + 28);
    } else {
        memcpy(f + 28, plain, plen);
        n += plen;
    }
    f[n++] = END;
    checksum(f, n);
    jbyteArray out = bytes(env, f, n);
    free(plain);
    free(f);
    return out;
}

JNIEXPORT jbyteArray JNICALL FN(encodeD1)(JNIEnv *env, jobject self, jbyteArray in, jint len) {
    unsigned char *p = malloc(len + 1), *o = malloc(2 * (size_t)len + 1);
    int n = copy_in(env, in, len, p);
    int m = d1_encode(p, n, o);
    jbyteArray out = bytes(env, o, m);
    free(p);
    free(o);
    return out;
}

JNIEXPORT jbyteArray JNICALL FN(decodeD1)(JNIEnv *env, jobject self, jbyteArray in, jint len) {
    unsigned char *p = malloc(len + 1), *o = malloc(len + 1);
    int n = copy_in(env, in, len, p);
    int m = d1_decode(p, n, o);
    jbyteArray out = bytes(env, o, m);
    free(p);
    free(o);
    return out;
}

static void call(JNIEnv *env, jobject self, const char *name, const char *sig, ...) {
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID m = (*env)->GetMethodID(env, cls, name, sig);
    if (m == NULL) return;
    va_list ap;
    va_start(ap, sig);
    (*env)->CallVoidMethodV(env, self, m, ap);
    va_end(ap);
}

JNIEXPORT void JNICALL FN(processFrame)(JNIEnv *env, jobject self, jbyteArray frame, jint len) {
    int n = (*env)->GetArrayLength(env, frame);
    if (len > n) len = n;
    if (len < 3) {
        call(env, self, "onHandleErrorFrame", "(I)V", ERR_BADFORMAT);
        return;
    }
    unsigned char *f = malloc(len);
    (*env)->GetByteArrayRegion(env, frame, 0, len, (jbyte *)f);
    if (f[0] != HEAD || f[len - 1] != END) {
        call(env, self, "onHandleErrorFrame", "(I)V", ERR_BADFORMAT);
    } else if (f[1] >= FUNC_MIN && f[1] <= FUNC_MAX) {
        if ((f[1] == C2S_HEART || f[1] == S2C_HEART) && len == 3) {
            call(env, self, "onHandleHeartFrame", "()V");
        } else if (f[1] == ACK_CHAR && len == 8) {
            call(env, self, "onHandleAckFrame", "(J)V", (jlong)unpack5(f + 2));
        } else {
            call(env, self, "onHandleUnknownFrame", "([B)V", frame);
        }
    } else if (len < 6) {
        call(env, self, "onHandleErrorFrame", "(I)V", ERR_BADFORMAT);
    } else if (!checksum_ok(f, len)) {
        call(env, self, "onHandleErrorFrame", "(I)V", ERR_CHECKSUM);
    } else {
        unsigned char type = f[4];
        if (type == '&' && len >= 10) {
            call(env, self, "onHandleFrame_NegoRsp", "([B)V", bytes(env, f + 5, len - 6));
        } else if (type == '*' && len >= 8) {
            call(env, self, "onHandleFrame_LoginRsp", "([B)V", bytes(env, f + 5, len - 6));
        } else if (type == '!' && len >= 14) {
            call(env, self, "onHandleFrame_KickOut", "(J[BB)V", (jlong)unpack5(f + 5), bytes(env, f + 10, 2),
                 (jbyte)f[12]);
        } else if (type >= '0' && len >= 29) {
            int plen = len - 29;
            unsigned char *plain = malloc(plen + 1);
            int m;
            if (f[1] == ENC_D1) {
                m = d1_decode(f + 28, plen, plain);
            } else {
                memcpy(plain, f + 28, plen);
                m = plen;
            }
            call(env, self, "onHandleGenerelFrame", "(BBJJJJB[BI)V", (jbyte)type, (jbyte)f[1],
                 (jlong)unpack5(f + 5), (jlong)unpack5(f + 10), (jlong)unpack5(f + 15), (jlong)unpack5(f + 20),
                 (jbyte)f[27], bytes(env, plain, m), (jint)m);
            free(plain);
        } else if (type == '&' || type == '*' || type == '!' || type >= '0') {
            call(env, self, "onHandleErrorFrame", "(I)V", ERR_BADFORMAT);
        } else {
            call(env, self, "onHandleUnknownFrame", "([B)V", frame);
        }
    }
    free(f);
}
