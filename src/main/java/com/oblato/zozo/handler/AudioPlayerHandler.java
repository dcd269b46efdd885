/*
 * Decodes an Ogg Speex file page by page and streams the PCM to an AudioTrack on a PlayThread, one
 * playback at a time. playThread marks the current thread, and its decode loop ends as soon as it
 * is replaced or cleared. finished is reached both from the thread's own end and from stopPlayer,
 * but only the current thread gets through it to clear state and post its listener's onStop to the
 * main thread, so each playback reports at most once.
 */
package com.oblato.zozo.handler;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.oblato.zozospx.Speex;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Plays one voice file (Ogg Speex, as written by SpeexWriteClient) at a time on its own thread.
 * The audio mode picks the route: AudioManager.MODE_IN_CALL plays on the earpiece, any other mode
 * on the speaker.
 */
public class AudioPlayerHandler {

	public interface AudioListener {
		void onStop();
	}

	private static AudioPlayerHandler instance = null;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private AudioListener audioListener;
	private volatile String currentPlayPath = null;
	/**
	 * The thread now playing, or null; the decode loop compares itself with this on every page to
	 * know when to stop.
	 */
	private volatile PlayThread playThread = null;
	/**
	 * Cached mode that startPlay reads to pick the stream: the last value read or set, MODE_NORMAL
	 * at first.
	 */
	private int audioMode = AudioManager.MODE_NORMAL;

	public static synchronized AudioPlayerHandler getInstance() {
		if (instance == null) {
			instance = new AudioPlayerHandler();
		}
		return instance;
	}

	private AudioPlayerHandler() {
	}

	public void setAudioListener(AudioListener listener) {
		audioListener = listener;
	}

	public String getCurrentPlayPath() {
		return currentPlayPath;
	}

	public int getAudioMode(Context ctx) {
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		if (am != null) {
			audioMode = am.getMode();
		}
		return audioMode;
	}

	public void setAudioMode(int mode, Context ctx) {
		audioMode = mode;
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		if (am != null) {
			am.setMode(mode);
			// Speaker on for every mode but in-call, which keeps the earpiece.
			am.setSpeakerphoneOn(mode != AudioManager.MODE_IN_CALL);
		}
	}

	/**
	 * Stops what is playing, then plays path on a new thread; returns at once. The listener set at
	 * this moment is the one told when this playback stops.
	 */
	public void startPlay(final String path) {
		stopPlayer();
		currentPlayPath = path;
		final int streamType = audioMode == AudioManager.MODE_IN_CALL
				? AudioManager.STREAM_VOICE_CALL : AudioManager.STREAM_MUSIC;
		PlayThread thread = new PlayThread(audioListener) {
			@Override
			public void run() {
				try {
					play(path, streamType, this);
				} catch (Throwable e) {
					// Any failure, a bad file included, still reaches finished below, so the
					// listener hears onStop.
					Log.e("[ZOZO]", "AudioPlayerHandler play " + path, e);
				}
				finished(this);
			}
		};
		playThread = thread;
		thread.start();
	}

	public void stopPlayer() {
		PlayThread thread = playThread;
		if (thread != null) {
			// The interrupt breaks the drain sleep; clearing playThread in finished ends the
			// decode loop at its next page check.
			thread.interrupt();
			finished(thread);
		}
	}

	private synchronized void finished(PlayThread thread) {
		// A stale thread (already stopped or replaced) returns here, so it neither clears a newer
		// playback nor tells a listener twice.
		if (playThread != thread) {
			return;
		}
		playThread = null;
		currentPlayPath = null;
		final AudioListener listener = thread.listener;
		if (listener != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					listener.onStop();
				}
			});
		}
	}

	private static class PlayThread extends Thread {
		final AudioListener listener;

		PlayThread(AudioListener listener) {
			this.listener = listener;
		}
	}

	private void play(String path, int streamType, Thread self) throws IOException {
		DataInputStream in = new DataInputStream(new FileInputStream(path));
		Speex speex = new Speex();
		AudioTrack track = null;
		try {
			speex.initDecoder();
			ByteArrayOutputStream packet = new ByteArrayOutputStream();
			int packetNo = 0;
			int sampleRate = 8000;
			long written = 0;
			short[] pcm = new short[Speex.FRAME_SIZE * 16];
			// One Ogg page per pass; a clean end of file ends the loop, while a file cut inside a
			// page throws from a later readFully and is logged by run.
			while (playThread == self) {
				byte[] head = new byte[27];
				try {
					in.readFully(head);
				} catch (EOFException e) {
					break;
				}
				if (head[0] != 'O' || head[1] != 'g' || head[2] != 'g' || head[3] != 'S') {
					throw new IOException("not an Ogg file");
				}
				// Byte 26 of the 27-byte page header is the segment count; the lacing table holds
				// each segment's length, read unsigned.
				byte[] lacing = new byte[head[26] & 0xff];
				in.readFully(lacing);
				for (byte l : lacing) {
					int len = l & 0xff;
					byte[] seg = new byte[len];
					in.readFully(seg);
					packet.write(seg, 0, len);
					// A 255-byte segment continues the packet, even into the next page; e.g.
					// lacing 255, 255, 10 makes one 520-byte packet.
					if (len == 255) {
						continue;
					}
					byte[] p = packet.toByteArray();
					packet.reset();
					if (packetNo == 0) {
						// Speex header: the sample rate is at byte 36
						if (p.length >= 40) {
							sampleRate = (p[36] & 0xff) | (p[37] & 0xff) << 8 | (p[38] & 0xff) << 16 | (p[39] & 0xff) << 24;
						}
						// At least 0.2 s of 16-bit mono: at 8000 Hz, 8000 / 5 * 2 = 3200 bytes.
						int bufSize = Math.max(AudioTrack.getMinBufferSize(sampleRate,
								AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), sampleRate / 5 * 2);
						track = new AudioTrack(streamType, sampleRate, AudioFormat.CHANNEL_OUT_MONO,
								AudioFormat.ENCODING_PCM_16BIT, bufSize, AudioTrack.MODE_STREAM);
						track.play();
					} else if (packetNo > 1 && track != null) {
						int n = speex.decode(p, p.length, pcm);
						if (n > 0) {
							// 16-bit PCM as little-endian bytes, the form that every AudioTrack takes
							byte[] bytes = new byte[n * 2];
							java.nio.ByteBuffer.wrap(bytes).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, 0, n);
							track.write(bytes, 0, bytes.length);
							// Counted in samples, which for mono match the frames
							// getPlaybackHeadPosition reports.
							written += n;
						}
					}
					packetNo++;
				}
			}
			// let the buffered end play out (at most half a second)
			long deadline = System.currentTimeMillis() + 500;
			while (track != null && playThread == self && track.getPlaybackHeadPosition() < written
					&& System.currentTimeMillis() < deadline) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					break;
				}
			}
		} finally {
			in.close();
			speex.close();
			if (track != null) {
				try {
					track.stop();
				} catch (IllegalStateException e) {
					Log.w("[ZOZO]", "AudioPlayerHandler stop", e);
				}
				track.release();
			}
		}
	}
}
