/* libzozospx: the native side of com.oblato.zozospx.Speex, narrowband Speex (8000 Hz, 160-sample
 * frames) over libspeex. A handle is a pointer to a coder: the libspeex state and its bit buffer.
 * nativeEncode packs all whole frames of the given samples into one packet; nativeDecode unpacks
 * the frames of one packet until the packet or the output array runs out.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <speex/speex.h>

typedef struct {
    void *state;
    SpeexBits bits;
    int frame_size;
} coder;

static coder *open_coder(const SpeexMode *mode, int encoder) {
    coder *c = calloc(1, sizeof(coder));
    if (c == NULL) {
        return NULL;
    }
    c->state = encoder ? speex_encoder_init(mode) : speex_decoder_init(mode);
    if (c->state == NULL) {
        free(c);
        return NULL;
    }
    speex_bits_init(&c->bits);
    if (encoder) {
        speex_encoder_ctl(c->state, SPEEX_GET_FRAME_SIZE, &c->frame_size);
    } else {
        speex_decoder_ctl(c->state, SPEEX_GET_FRAME_SIZE, &c->frame_size);
    }
    return c;
}

JNIEXPORT jlong JNICALL Java_com_oblato_zozospx_Speex_nativeOpenEncoder(JNIEnv *env, jobject self,
        jint quality) {
    coder *c = open_coder(speex_lib_get_mode(SPEEX_MODEID_NB), 1);
    if (c == NULL) {
        return 0;
    }
    int q = quality < 0 ? 0 : (quality > 10 ? 10 : quality);
    speex_encoder_ctl(c->state, SPEEX_SET_QUALITY, &q);
    return (jlong) (intptr_t) c;
}

JNIEXPORT jint JNICALL Java_com_oblato_zozospx_Speex_nativeEncode(JNIEnv *env, jobject self,
        jlong handle, jshortArray lin, jint offset, jint size, jbyteArray encoded) {
    coder *c = (coder *) (intptr_t) handle;
    if (c == NULL || lin == NULL || encoded == NULL || offset < 0 || size <= 0) {
        return 0;
    }
    jsize linLen = (*env)->GetArrayLength(env, lin);
    if (offset > linLen) {
        return 0;
    }
    if (size > linLen - offset) {
        size = linLen - offset;
    }
    int frames = size / c->frame_size;
    jsize outLen = (*env)->GetArrayLength(env, encoded);
    if (frames == 0 || outLen == 0) {
        return 0;
    }
    jshort *pcm = (*env)->GetShortArrayElements(env, lin, NULL);
    if (pcm == NULL) {
        return 0;
    }
    speex_bits_reset(&c->bits);
    for (int i = 0; i < frames; i++) {
        speex_encode_int(c->state, (spx_int16_t *) pcm + offset + i * c->frame_size, &c->bits);
    }
    (*env)->ReleaseShortArrayElements(env, lin, pcm, JNI_ABORT);
    speex_bits_insert_terminator(&c->bits);
    jbyte *out = (*env)->GetByteArrayElements(env, encoded, NULL);
    if (out == NULL) {
        return 0;
    }
    int n = speex_bits_write(&c->bits, (char *) out, outLen);
    (*env)->ReleaseByteArrayElements(env, encoded, out, 0);
    return n;
}

JNIEXPORT void JNICALL Java_com_oblato_zozospx_Speex_nativeCloseEncoder(JNIEnv *env, jobject self,
        jlong handle) {
    coder *c = (coder *) (intptr_t) handle;
    if (c != NULL) {
        speex_encoder_destroy(c->state);
        speex_bits_destroy(&c->bits);
        free(c);
    }
}

JNIEXPORT jlong JNICALL Java_com_oblato_zozospx_Speex_nativeOpenDecoder(JNIEnv *env, jobject self) {
    coder *c = open_coder(speex_lib_get_mode(SPEEX_MODEID_NB), 0);
    if (c == NULL) {
        return 0;
    }
    int enh = 1;
    speex_decoder_ctl(c->state, SPEEX_SET_ENH, &enh);
    return (jlong) (intptr_t) c;
}

JNIEXPORT jint JNICALL Java_com_oblato_zozospx_Speex_nativeDecode(JNIEnv *env, jobject self,
        jlong handle, jbyteArray encoded, jint len, jshortArray pcm) {
    coder *c = (coder *) (intptr_t) handle;
    if (c == NULL || encoded == NULL || pcm == NULL || len <= 0) {
        return 0;
    }
    jsize inLen = (*env)->GetArrayLength(env, encoded);
    if (len > inLen) {
        len = inLen;
    }
    jsize room = (*env)->GetArrayLength(env, pcm);
    if (room < c->frame_size) {
        return 0;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, encoded, NULL);
    if (in == NULL) {
        return 0;
    }
    speex_bits_read_from(&c->bits, (char *) in, len);
    (*env)->ReleaseByteArrayElements(env, encoded, in, JNI_ABORT);
    jshort *out = (*env)->GetShortArrayElements(env, pcm, NULL);
    if (out == NULL) {
        return 0;
    }
    int samples = 0;
    while (samples + c->frame_size <= room && speex_bits_remaining(&c->bits) >= 5) {
        if (speex_decode_int(c->state, &c->bits, (spx_int16_t *) out + samples) != 0) {
            break;
        }
        samples += c->frame_size;
    }
    (*env)->ReleaseShortArrayElements(env, pcm, out, 0);
    return samples;
}

JNIEXPORT void JNICALL Java_com_oblato_zozospx_Speex_nativeCloseDecoder(JNIEnv *env, jobject self,
        jlong handle) {
    coder *c = (coder *) (intptr_t) handle;
    if (c != NULL) {
        speex_decoder_destroy(c->state);
        speex_bits_destroy(&c->bits);
        free(c);
    }
}
