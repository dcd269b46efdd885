/*
 * Checks the native frame codec on its own, outside the app and any server. Its handler is a
 * dynamic proxy that records each callback as text: the method name, then each argument, with byte
 * arrays shown as UTF-8. Frames the codec builds are compared byte by byte with frames built here
 * from the layout. Frames fed to `processFrame` are compared by the callbacks they produce.
 * `PickupFrameDecoder` is then run on a byte stream to show it splits and rejoins frames.
 */
package com.oblato.zozo.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.oblato.zozo.interf.XFrameHandler;
import com.oblato.zozo.xframe.PickupFrameDecoder;
import com.oblato.zozo.xframe.XFramePacket;
import com.oblato.zozo.xframe.XFrameUtil;
import com.oblato.zozoseckit.ZzsecWrapper;

import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.embedder.DecoderEmbedder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The IM frame codec (libzozosec through ZzsecWrapper, and PickupFrameDecoder) against the frame layout
 * of XFrameConst/XFrameUtil and zozosec.c's top comment. The codec alone: no app, no server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FrameCodecTest {
    /**
     * 3000000001 also does not fit in a Java `int`, so the codec's `long` path is exercised.
     */
    private static final long GK = 3000000001L;   // above 2^31: every packed high bit in use
    private static final byte[] SESSION = "xy".getBytes(StandardCharsets.US_ASCII);

    /**
     * Filled by the proxy handler below. `process` clears it before each frame, so it holds only
     * that frame's callbacks.
     */
    private final List<String> calls = new ArrayList<String>();
    /**
     * Every `XFrameHandler` method reaches the same lambda, so the test needs no handler class of
     * its own.
     */
    private final ZzsecWrapper codec = new ZzsecWrapper((XFrameHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {XFrameHandler.class}, (proxy, m, args) -> {
                StringBuilder sb = new StringBuilder(m.getName());
                for (Object a : args == null ? new Object[0] : args) {
                    // Byte arrays would otherwise print as identity strings; decoding them as
                    // UTF-8 makes session and text arguments comparable as plain strings.
                    sb.append(' ').append(a instanceof byte[] ? new String((byte[]) a, StandardCharsets.UTF_8) : a);
                }
                calls.add(sb.toString());
                // The callbacks' results are not used here; the proxy only records calls.
                return null;
            }));

    @Test
    public void framesTheAppSendsFollowTheLayout() {
        // A 32-character ASCII password, sent as-is inside the login body.
        byte[] pwd = ascii("0123456789abcdef0123456789abcdef");
        byte[] devid = ascii("1400000000000.14");
        // The negotiation body is the decimal text of the key, not its packed form.
        assertArrayEquals(frame('%', "3000000001".getBytes()), codec.prepareNegotiationFrame(GK));
        // Expected login body: packed key, password, the two bytes 2 and 2, then the device id,
        // all inside one checksummed frame.
        assertArrayEquals(frame('(', cat(pack(GK), pwd, new byte[] {2, 2}, devid)),
                codec.prepareLoginFrame(GK, pwd, pwd.length, (byte) 2, (byte) 2, devid, devid.length));
        // The codec is given the session with a trailing zero, but the expected body holds only
        // "xy", so it must stop at that zero.
        assertArrayEquals(frame(')', cat(pack(GK), SESSION)), codec.prepareLogoutFrame(GK, cat(SESSION, new byte[1])));
        // The heart frame is fixed at three bytes, with no A1 marker or checksum.
        assertArrayEquals(new byte[] {-1, -2, 0}, codec.prepareHeartFrame());
        // The ack frame also has no checksum: FF FC, the packed key, then the closing zero.
        assertArrayEquals(cat(new byte[] {-1, -4}, pack(GK), new byte[1]), codec.prepareAckFrame(GK));
    }

    @Test
    public void framesRoundTripAndABadChecksumIsReported() {
        // Each frame type must raise exactly one callback, carrying the decoded fields.
        assertEquals("onHandleHeartFrame", process(codec.prepareHeartFrame()));
        assertEquals("onHandleAckFrame 3000000001", process(codec.prepareAckFrame(GK)));
        assertEquals("onHandleFrame_NegoRsp Ab9z", process(frame('&', "Ab9z".getBytes())));
        assertEquals("onHandleFrame_LoginRsp xy", process(frame('*', SESSION)));
        // The kick-out body is packed key, session and one byte; the callback gets the key back as
        // 3000000001.
        assertEquals("onHandleFrame_KickOut 3000000001 xy 2", process(frame('!', cat(pack(GK), SESSION, new byte[] {2}))));
        // text goes D1-coded ('a', 0xD1), the rest plain; "xF9" meets the D1 key: its coded bytes are escaped
        for (String[] t : new String[][] {{"a", "-47", "xF9 你好"}, {"b", "-95", "v1.spx;3"}}) {
            byte[] utf8 = t[2].getBytes(StandardCharsets.UTF_8);
            // 4000000000 is above `Integer.MAX_VALUE`, so this field is also carried as a `long`.
            byte[] f = codec.prepareOutFrame(GK, 100002, 4000000000L, (byte) t[0].charAt(0), Byte.parseByte(t[1]),
                    cat(SESSION, new byte[1]), utf8, utf8.length, (byte) 2, 1700000000L);
            // Index 0 is the only 0xFF allowed. From index 27 on, a zero may appear only as the
            // last byte, so escaping must have removed any such bytes the coded text produced.
            for (int i = 1; i < f.length; i++) {
                assertTrue(f[i] != -1 && (i < 27 || i == f.length - 1 || f[i] != 0));
            }
            // The callback takes the fields in a different order from `prepareOutFrame`. The type
            // comes as an int (97 for 'a'), and the text must arrive decoded and unescaped.
            assertEquals("onHandleGenerelFrame " + (int) t[0].charAt(0) + " " + t[1] + " 4000000000 3000000001 100002 1700000000 2 "
                    + t[2] + " " + utf8.length, process(f));
            // Flipping the low bit of the sum byte keeps it below 0x80, so the frame still parses
            // but fails its checksum.
            f[2] ^= 1;
            assertEquals("onHandleErrorFrame 1", process(f));
        }
        byte[] utf8 = "张三 13800000001".getBytes(StandardCharsets.UTF_8);
        // A `encodeD1`/`decodeD1` round trip must give back the exact UTF-8 bytes, Chinese text
        // included.
        byte[] coded = codec.encodeD1(utf8, utf8.length);
        assertArrayEquals(utf8, codec.decodeD1(coded, coded.length));
    }

    @Test
    public void theDecoderCutsFramesOutOfTheStream() {
        // `DecoderEmbedder` drives the decoder without a real channel; `poll` returns one packet
        // holding every frame cut so far.
        DecoderEmbedder<XFramePacket> decoder = new DecoderEmbedder<XFramePacket>(new PickupFrameDecoder());
        byte[] heart = codec.prepareHeartFrame();
        // The session has no trailing zero here, and 6 is the UTF-8 length of "你好" (two
        // characters, three bytes each).
        byte[] msg = codec.prepareOutFrame(GK, 100002, 7, (byte) 'a', (byte) 0xD1, SESSION, "你好".getBytes(StandardCharsets.UTF_8), 6, (byte) 1, 1700000000L);
        decoder.offer(ChannelBuffers.wrappedBuffer(cat(heart, msg)));   // two frames in one read
        assertEquals(frames(heart, msg), frames(decoder.poll()));
        // Only the heart frame is complete; the first two bytes of `msg` must be held until the
        // next offer.
        decoder.offer(ChannelBuffers.wrappedBuffer(cat(heart, Arrays.copyOf(msg, 2))));   // a frame split over two reads
        assertEquals(frames(heart), frames(decoder.poll()));
        // The rest of `msg` joins the held bytes, so the decoder keeps state between offers.
        decoder.offer(ChannelBuffers.wrappedBuffer(Arrays.copyOfRange(msg, 2, msg.length)));
        assertEquals(frames(msg), frames(decoder.poll()));
    }

    /**
     * Joining with "; " makes an extra or missing callback show up as a mismatch.
     */
    private String process(byte[] f) {
        calls.clear();
        codec.processFrame(f, f.length);
        return String.join("; ", calls);
    }

    /** A protocol frame per the layout: FF A1 ck1 ck2 type body 00; ck1/ck2 = sum/xor of type..body, each & 0x7F. */
    private static byte[] frame(char type, byte[] body) {
        // The two zeros at indexes 2 and 3 are placeholders for the checksums written below.
        byte[] f = cat(new byte[] {-1, (byte) 0xA1, 0, 0, (byte) type}, body, new byte[1]);
        int sum = 0, x = 0;
        // Index 4 is the type; the closing zero is left out. For '&' with "Ab9z", the sum is 380,
        // and 380 & 0x7F gives 124. The xor is 0x46, which gives 70.
        for (int i = 4; i < f.length - 1; i++) {
            sum += f[i] & 0xFF;
            x ^= f[i] & 0xFF;
        }
        // Masking with 0x7F keeps both checksum bytes below 0x80, so neither can equal the 0xFF
        // start byte.
        f[2] = (byte) (sum & 0x7F);
        f[3] = (byte) (x & 0x7F);
        return f;
    }

    /**
     * A 5-byte buffer filled by the app's own `PACKDATA`, so key packing is taken as given, not
     * re-derived.
     */
    private static byte[] pack(long v) {
        byte[] p = new byte[5];
        XFrameUtil.PACKDATA(v, p);
        return p;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** The frames of a decoded packet, as strings of their bytes (comparable). */
    private static List<String> frames(XFramePacket p) {
        List<String> l = new ArrayList<String>();
        for (int i = 0; p != null && i < p.frames; i++) {
            l.add(Arrays.toString(p.bbList.get(i).array()));
        }
        return l;
    }

    /**
     * Gives expected frames the same string form as decoded ones, so the two lists compare with
     * `equals`.
     */
    private static List<String> frames(byte[]... f) {
        List<String> l = new ArrayList<String>();
        for (byte[] b : f) {
            l.add(Arrays.toString(b));
        }
        return l;
    }
}
