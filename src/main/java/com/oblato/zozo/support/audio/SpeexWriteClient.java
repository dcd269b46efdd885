package com.oblato.zozo.support.audio;

import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Writes Speex packets into an Ogg Speex (.spx) file: a header page, a comment page, then pages of
 * audio packets, the last one marked end of stream. Every packet given to writeTag holds one
 * frame.
 */
public class SpeexWriteClient {

	private static final String VENDOR = "zozo";
	// audio packets gathered before a page is written
	private static final int PACKETS_PER_PAGE = 50;

	private int sampleRate = 8000;
	private OutputStream out;
	private int serialNo;
	private int pageSeq;
	private long granulePos;
	private List<byte[]> packets = new ArrayList<byte[]>();

	public SpeexWriteClient() {
	}

	public void setSampleRate(int rate) {
		sampleRate = rate;
	}

	private int frameSize() {
		// 20 ms frames: 160 samples narrowband, 320 wideband, 640 ultra-wideband
		return sampleRate / 50;
	}

	public void start(String path) {
		try {
			out = new FileOutputStream(path);
			serialNo = new Random().nextInt();
			pageSeq = 0;
			granulePos = 0;
			packets.clear();
			packets.add(speexHeader());
			writePage(0x02);
			packets.add(commentHeader());
			writePage(0x00);
		} catch (IOException e) {
			Log.e("[ZOZO]", "SpeexWriteClient start " + path, e);
			closeQuietly();
			out = null;
		}
	}

	public void writeTag(byte[] buf, int size) {
		if (out == null || size <= 0) {
			return;
		}
		// a full page is written only when more follows, so the last page (in stop) has audio
		if (packets.size() >= PACKETS_PER_PAGE) {
			try {
				writePage(0x00);
			} catch (IOException e) {
				Log.e("[ZOZO]", "SpeexWriteClient writeTag", e);
			}
		}
		byte[] packet = new byte[size];
		System.arraycopy(buf, 0, packet, 0, size);
		packets.add(packet);
		granulePos += frameSize();
	}

	public void stop() {
		if (out == null) {
			return;
		}
		try {
			writePage(0x04);
			out.close();
		} catch (IOException e) {
			Log.e("[ZOZO]", "SpeexWriteClient stop", e);
			closeQuietly();
		}
		out = null;
	}

	private void closeQuietly() {
		if (out == null) {
			return;
		}
		try {
			out.close();
		} catch (IOException e) {
			Log.e("[ZOZO]", "SpeexWriteClient close", e);
		}
	}

	private byte[] speexHeader() {
		byte[] h = new byte[80];
		byte[] id = "Speex   ".getBytes();
		System.arraycopy(id, 0, h, 0, 8);
		byte[] version = "1.2".getBytes();
		System.arraycopy(version, 0, h, 8, version.length);
		putInt(h, 28, 1);                    // version id
		putInt(h, 32, 80);                   // header size
		putInt(h, 36, sampleRate);
		putInt(h, 40, sampleRate >= 32000 ? 2 : (sampleRate >= 16000 ? 1 : 0)); // mode
		putInt(h, 44, 4);                    // mode bitstream version
		putInt(h, 48, 1);                    // channels
		putInt(h, 52, -1);                   // bitrate
		putInt(h, 56, frameSize());
		putInt(h, 60, 0);                    // vbr
		putInt(h, 64, 1);                    // frames per packet
		putInt(h, 68, 0);                    // extra headers
		return h;
	}

	private byte[] commentHeader() {
		byte[] vendor = VENDOR.getBytes();
		byte[] c = new byte[8 + vendor.length];
		putInt(c, 0, vendor.length);
		System.arraycopy(vendor, 0, c, 4, vendor.length);
		putInt(c, 4 + vendor.length, 0);     // no user comments
		return c;
	}

	private void writePage(int headerType) throws IOException {
		int segments = 0;
		int bodyLen = 0;
		for (byte[] p : packets) {
			segments += p.length / 255 + 1;
			bodyLen += p.length;
		}
		byte[] page = new byte[27 + segments + bodyLen];
		page[0] = 'O';
		page[1] = 'g';
		page[2] = 'g';
		page[3] = 'S';
		page[4] = 0;
		page[5] = (byte) headerType;
		long granule = (headerType & 0x02) != 0 || pageSeq == 1 ? 0 : granulePos;
		for (int i = 0; i < 8; i++) {
			page[6 + i] = (byte) (granule >>> (8 * i));
		}
		putInt(page, 14, serialNo);
		putInt(page, 18, pageSeq++);
		page[26] = (byte) segments;
		int seg = 27;
		int body = 27 + segments;
		for (byte[] p : packets) {
			int left = p.length;
			while (left >= 255) {
				page[seg++] = (byte) 255;
				left -= 255;
			}
			page[seg++] = (byte) left;
			System.arraycopy(p, 0, page, body, p.length);
			body += p.length;
		}
		putInt(page, 22, crc(page));
		out.write(page);
		packets.clear();
	}

	private static void putInt(byte[] b, int off, int v) {
		b[off] = (byte) v;
		b[off + 1] = (byte) (v >>> 8);
		b[off + 2] = (byte) (v >>> 16);
		b[off + 3] = (byte) (v >>> 24);
	}

	private static final int[] CRC_TABLE = new int[256];
	static {
		for (int i = 0; i < 256; i++) {
			int r = i << 24;
			for (int j = 0; j < 8; j++) {
				r = (r & 0x80000000) != 0 ? (r << 1) ^ 0x04c11db7 : r << 1;
			}
			CRC_TABLE[i] = r;
		}
	}

	// Ogg page checksum over the page with its checksum field zero
	private static int crc(byte[] page) {
		int crc = 0;
		for (byte b : page) {
			crc = (crc << 8) ^ CRC_TABLE[((crc >>> 24) & 0xff) ^ (b & 0xff)];
		}
		return crc;
	}
}
