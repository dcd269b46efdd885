/*
 * Encodes recorded PCM chunks to Speex on a dedicated thread and writes them to a file, then
 * reports the finished file to the UI. The recording side calls putData to queue copies of its
 * buffers, and run drains that queue, encoding each chunk and writing the results.
 * setRecording(false, length) lets the loop end once the queue is empty. The writer and codec are
 * then closed, and a message with what 6 carrying the path and length goes to the audio handler,
 * if one exists. The constructor opens the output file at 8000 Hz, so each instance serves a
 * single recording.
 */
package com.oblato.zozo.support.audio;

import android.os.Message;
import android.util.Log;

import com.oblato.zozo.handler.AudioRecordHandler;
import com.oblato.zozospx.Speex;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class SpeexEncoder implements Runnable {
	/**
	 * This is the capacity of each queued chunk and of the encoded output buffer. putData copies
	 * size samples into a chunk, so size must not exceed this value.
	 */
	public static int encoder_packagesize = 1024;
	private final Object mutex = new Object();
	private volatile boolean isRecording;
	private Speex speex = new Speex();
	private SpeexWriteClient fileWriter = new SpeexWriteClient();
	private byte[] processedData = new byte[encoder_packagesize];
	List<ReadData> list = null;
	private String fileName;
	private float recordTime = 0;
	public class SpeexEncoderJob {
		public String audiopath;
		public float audiolen;
	}
	
	public SpeexEncoder(String path) {		
		//encode raw PCM data into an spx file
		speex.init();
		list = Collections.synchronizedList(new LinkedList<ReadData>());
		
		fileName = path;
		fileWriter.setSampleRate(8000);
		fileWriter.start(path);
	}

	@Override
	public void run() {
		
		android.os.Process
		.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		while (isRecording() || list.size() > 0) {
			// An empty queue is polled every 20 ms rather than waited on through a signal.
			if (list.size() == 0) {
				// need sleep
				Log.d("[ZOZO]", "SpeexEncoder no data need to do encode");
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				continue;
			}
			int size;
			synchronized (mutex) {
				size = list.size();
			}
			// Drains everything queued before checking the flag again. Chunks still queued once
			// the flag reads false are encoded before the loop exits.
			while ( size > 0) {
				ReadData data;
				synchronized (mutex) {
					data = list.remove(0);
					size = list.size();
				}				
				short[] pcmFrame = new short[data.size];
				// processedData is shared and is overwritten by the next chunk. Only a positive
				// byte count from the encoder is written.
				int getSize = speex.encode(data.ready, 0, processedData, data.size);
				if (getSize > 0) {
					fileWriter.writeTag(processedData, getSize);
				}
			}
		}

		Log.d("[ZOZO]", "SpeexEncoder encode thread exit");
		// encode thread exit
		fileWriter.stop();
		speex.close();
		
		//send finished info to UI
		SpeexEncoderJob job = new SpeexEncoderJob();
		job.audiopath = new String(fileName);
		job.audiolen = recordTime;
		if (AudioRecordHandler.getAudioHandler() != null) {
			Message msg = AudioRecordHandler.getAudioHandler().obtainMessage();
			msg.what = 6;
			msg.obj = job;
			AudioRecordHandler.getAudioHandler().sendMessage(msg);
		}
	}
	
	/**
	 * The samples are copied so the caller can reuse its buffer at once. A size larger than
	 * encoder_packagesize makes arraycopy throw.
	 */
	public void putData(short[] data, int size) {
		ReadData rd = new ReadData();
		rd.size = size;
		System.arraycopy(data, 0, rd.ready, 0, size);
		synchronized (mutex) {
			list.add(rd);
		}
	}
	
	/**
	 * The length is stored under the same lock as the flag, so the length reported at exit is the
	 * one given with the final stop call.
	 */
	public void setRecording(boolean isRecording, float ls) {
		synchronized (mutex) {
			this.isRecording = isRecording;
			recordTime = ls;
		}
		
	}

	public boolean isRecording() {
		synchronized (mutex) {
			return isRecording;
		}
	}

	class ReadData {
		private short[] ready = new short[encoder_packagesize];
		private int size;
	}

}
