/*
 * Runs on a thread of its own: fills one Speex frame of 16-bit samples from AudioRecord at a time
 * and passes each full frame to the encoder, which runs on its own thread. Recording stops when
 * isRecording is cleared from outside, the 60-second limit is hit, or an error occurs. Once
 * created, the encoder gets a final setRecording(false, …), and the recorder is released on every
 * exit.
 */
package com.oblato.zozo.handler;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.util.Log;

import com.oblato.zozo.support.audio.SpeexEncoder;
import com.oblato.zozospx.Speex;

/**
 * Records the microphone at 8000 Hz mono and hands the samples, one Speex frame at a time, to a
 * SpeexEncoder writing the given file. The registered handler gets what=4 when 60 seconds are
 * reached, what=7 when recording fails, and what=6 from the encoder when the file is done.
 */
public class AudioRecordHandler implements Runnable {

	public static final int RECORD_AUDIO_TOO_LONG = 4;
	public static final int RECORD_AUDIO_FAILED = 7;

	private static final int SAMPLE_RATE = 8000;
	private static final int MAX_SECONDS = 60;

	/**
	 * Shared by every instance: the last handler registered gets the messages of any recording.
	 */
	private static Handler audioHandler = null;

	private final String fileName;
	private volatile boolean isRecording = false;

	public AudioRecordHandler(String path) {
		fileName = path;
	}

	public static void registerAudioHandler(Handler handler) {
		audioHandler = handler;
	}

	public static Handler getAudioHandler() {
		return audioHandler;
	}

	public boolean isRecording() {
		return isRecording;
	}

	public void setRecording(boolean recording) {
		isRecording = recording;
	}

	@Override
	public void run() {
		AudioRecord recorder = null;
		SpeexEncoder encoder = null;
		try {
			int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// At least ten frames of 16-bit samples, 2 bytes each.
			bufferSize = Math.max(bufferSize, Speex.FRAME_SIZE * 2 * 10);
			recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
			if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
				throw new IllegalStateException("AudioRecord not initialized");
			}

			encoder = new SpeexEncoder(fileName);
			encoder.setRecording(true, 0);
			new Thread(encoder).start();

			recorder.startRecording();
			short[] frame = new short[Speex.FRAME_SIZE];
			int filled = 0;
			long samples = 0;
			long startTime = System.currentTimeMillis();
			while (isRecording) {
				// read may return fewer samples than asked; filled keeps the frame's place until
				// it is full, and only full frames reach the encoder.
				int read = recorder.read(frame, filled, frame.length - filled);
				if (read < 0) {
					throw new IllegalStateException("AudioRecord read " + read);
				}
				filled += read;
				if (filled == frame.length) {
					encoder.putData(frame, filled);
					samples += filled;
					filled = 0;
				}
				// never run ahead of real time (a recorder that returns at once would)
				long ahead = samples * 1000 / SAMPLE_RATE - (System.currentTimeMillis() - startTime);
				// E.g. 16000 samples are 2000 ms of audio; after 1500 ms of wall time the thread
				// sleeps 500 ms.
				if (ahead > 0) {
					Thread.sleep(ahead);
				}
				// 8000 × 60 = 480000 samples; the loop then ends the normal way and the encoder
				// gets 60.0 seconds.
				if (samples >= (long) SAMPLE_RATE * MAX_SECONDS) {
					isRecording = false;
					sendMessage(RECORD_AUDIO_TOO_LONG);
				}
			}
			recorder.stop();
			// Length in seconds from the sample count, e.g. 24000 / 8000 = 3.0.
			encoder.setRecording(false, (float) samples / SAMPLE_RATE);
		} catch (Throwable e) {
			Log.e("[ZOZO]", "AudioRecordHandler record failed", e);
			isRecording = false;
			if (encoder != null) {
				// A failed recording closes the encoder with 0 seconds.
				encoder.setRecording(false, 0);
			}
			sendMessage(RECORD_AUDIO_FAILED);
		} finally {
			if (recorder != null) {
				recorder.release();
			}
		}
	}

	private static void sendMessage(int what) {
		// The field is read once, so a register between the check and the send cannot change which
		// handler is used.
		Handler handler = audioHandler;
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}
}
