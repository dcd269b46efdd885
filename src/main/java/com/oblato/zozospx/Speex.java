package com.oblato.zozospx;

/**
 * Narrowband Speex codec (8000 Hz, 160 samples a frame) over the native library zozospx, which
 * wraps libspeex. Each object owns its own native encoder and decoder state.
 */
public class Speex {
    static {
        System.loadLibrary("zozospx");
    }

    /** Samples in one narrowband frame (20 ms at 8000 Hz). */
    public static final int FRAME_SIZE = 160;

    /** Encoder quality, 0 to 10. */
    private static final int QUALITY = 8;

    private long encoder = 0;
    private long decoder = 0;

    public Speex() {
    }

    public void init() {
        if (encoder == 0) {
            encoder = nativeOpenEncoder(QUALITY);
        }
    }

    /**
     * Encodes the whole frames among the size samples from lin[offset] into one packet written to
     * encoded. Returns the packet length in bytes, or 0 when nothing was encoded; samples after
     * the last whole frame are ignored.
     */
    public int encode(short[] lin, int offset, byte[] encoded, int size) {
        if (encoder == 0 || size < FRAME_SIZE) {
            return 0;
        }
        return nativeEncode(encoder, lin, offset, size, encoded);
    }

    public void initDecoder() {
        if (decoder == 0) {
            decoder = nativeOpenDecoder();
        }
    }

    /**
     * Decodes one packet of len bytes into pcm and returns the number of samples written (a
     * multiple of FRAME_SIZE), or 0 when nothing could be decoded.
     */
    public int decode(byte[] encoded, int len, short[] pcm) {
        if (decoder == 0 || len <= 0) {
            return 0;
        }
        return nativeDecode(decoder, encoded, len, pcm);
    }

    public void close() {
        if (encoder != 0) {
            nativeCloseEncoder(encoder);
            encoder = 0;
        }
        if (decoder != 0) {
            nativeCloseDecoder(decoder);
            decoder = 0;
        }
    }

    private native long nativeOpenEncoder(int quality);

    private native int nativeEncode(long handle, short[] lin, int offset, int size, byte[] encoded);

    private native void nativeCloseEncoder(long handle);

    private native long nativeOpenDecoder();

    private native int nativeDecode(long handle, byte[] encoded, int len, short[] pcm);

    private native void nativeCloseDecoder(long handle);
}
