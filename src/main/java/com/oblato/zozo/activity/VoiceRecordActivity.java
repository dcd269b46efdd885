/*
 * Records a voice clip on a background thread and hands its file path and rounded length in
 * seconds back to the calling screen as the activity result. The record button toggles onRecord,
 * which creates an AudioRecordHandler writing to a path from Helper, runs it on a new Thread, and
 * drives a chronometer and an animated prompt. Stopping only clears the recorder's recording flag.
 * The recorder reports back through the static uiHandler with message codes for finished, too long
 * and failed. A finished clip of at least half a second closes the activity with RESULT_OK; a
 * shorter one only shows a toast.
 */
package com.oblato.zozo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.handler.AudioRecordHandler;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.support.audio.SpeexEncoder;
import com.melnykov.fab.FloatingActionButton;

public class VoiceRecordActivity extends BaseActivity {

	/**
	 * Result extra keys: EXTRA_PATH holds the audio file path and EXTRA_TIME holds the length as
	 * an int of whole seconds.
	 */
	public final static String	EXTRA_PATH	= "path";
	public final static String	EXTRA_TIME	= "time";

	private FloatingActionButton mRecordButton = null;
	private Chronometer mChronometer = null;
	private TextView mRecordingPrompt;
	private int mRecordPromptCount = 0;
	/**
	 * btnrecord follows the button's start/stop state, while isrecording stays true from the start
	 * of a recording until the handler reports it finished or failed.
	 */
	private boolean btnrecord = false;
	private String audioSavePath = null;

	private AudioRecordHandler audioRecorderInstance = null;
	/**
	 * Static, so it is replaced on each onCreate and is handed to AudioRecordHandler on every
	 * start.
	 */
	private static Handler uiHandler = null;
	private Thread audioRecorderThread = null;
	private boolean isrecording = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_record);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);//设置返回键可用
		initViews();
		// Must run before any click, because onRecord registers uiHandler with the recorder.
		initAudioHandler();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag lets the recorder thread end instead of going on after the screen is
		// gone.
		if (audioRecorderInstance != null && audioRecorderInstance.isRecording()) {
			audioRecorderInstance.setRecording(false);
		}
		super.onDestroy();
	}

	private void initViews() {
		mChronometer = (Chronometer) findViewById(R.id.chronometer);
		mRecordingPrompt = (TextView) findViewById(R.id.recording_status_text);
		mRecordButton = (FloatingActionButton) findViewById(R.id.btnRecord);
		mRecordButton.setColorNormal(getResources().getColor(R.color.recordprimary));
		mRecordButton.setColorPressed(getResources().getColor(R.color.recordprimary_dark));
		mRecordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!btnrecord) {
					// After a stop, isrecording stays true until the finished message arrives, so
					// clicks during that gap are ignored rather than starting a second recorder.
					if (isrecording==false) {
						btnrecord = true;
						onRecord(true);
					}
				} else {
					btnrecord = false;
					onRecord(false);
				}
			}
		});
	}

	private void onRecord(boolean start) {
		if (start) {
			mRecordButton.setImageResource(R.drawable.ic_media_stop);
			
			//开始录取音频
			audioSavePath = Helper.getAudioSavePath(Login.instance().globalkey);//得到文件储存地址
			audioRecorderInstance = new AudioRecordHandler(audioSavePath);//在文件地址存入音频
			// Registered before the thread starts so its first messages already reach this screen.
			AudioRecordHandler.registerAudioHandler(uiHandler);
			audioRecorderThread = new Thread(audioRecorderInstance);
			// Set before start() so the thread's run loop sees true from its first check.
			audioRecorderInstance.setRecording(true);
			Log.d("[ZOZO]","VoiceRecordActivity audio record thread starts :" + audioSavePath);
			audioRecorderThread.start();
			
			// start Chronometer
			mChronometer.setBase(SystemClock.elapsedRealtime());
			mChronometer.start();
			mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
				public void onChronometerTick(Chronometer chronometer) {
					// Cycles the prompt through one, two and three dots: at 2 the count goes to -1
					// and the increment brings it back to 0.
					if (mRecordPromptCount == 0) {
						mRecordingPrompt.setText(getString(R.string.record_in_progress) + ".");
					} 
					else if(mRecordPromptCount == 1) {
						mRecordingPrompt.setText(getString(R.string.record_in_progress) + "..");
					} 
					else if (mRecordPromptCount == 2) {
						mRecordingPrompt.setText(getString(R.string.record_in_progress) + "...");
						mRecordPromptCount = -1;
					}
					mRecordPromptCount++;
				}
			});

			// update recording prompt text
			mRecordingPrompt.setText(getString(R.string.record_in_progress) + ".");
			// The prompt already shows one dot here, so the count becomes 1 and the first tick
			// shows two dots.
			mRecordPromptCount++;
			isrecording = true;
		} else {
			mRecordButton.setImageResource(R.drawable.ic_mic_white_36dp);
			mChronometer.stop();
			mChronometer.setBase(SystemClock.elapsedRealtime());
			mRecordingPrompt.setText(getString(R.string.record_prompt));
			
			//录取音频结束
			if (audioRecorderInstance.isRecording()) {
				audioRecorderInstance.setRecording(false);
			}
		}
	}

	protected void initAudioHandler() {
		uiHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					// recording finished
					case 6:
						// Clearing isrecording lets the button start a new recording again.
						isrecording = false;
						SpeexEncoder.SpeexEncoderJob job = (SpeexEncoder.SpeexEncoderJob) msg.obj;
						if (!(job instanceof SpeexEncoder.SpeexEncoderJob) || job.audiopath.length() == 0) {
							Log.d("[ZOZO]","RECORD_AUDIO_FINISHED ERROR");
						}
						Log.d("[ZOZO]", "HandlerConstant.RECORD_AUDIO_FINISHED: "+ job.audiolen);
						// Clips under 0.5 s are rejected; longer ones are capped at 60 s.
						if (job.audiolen >= 0.5f) {
							float flen = job.audiolen;
							flen = flen > 60.0f ? 60.0f : flen;
							// Adds half a second and truncates, so it rounds to the nearest
							// second: 3.4 gives (34+5)/10 = 3.9, so 3; 0.5 gives 1; 75 is capped
							// to 60, giving 60.
							int len = (int) ((flen * 10f + 5) / 10);
							Log.d("[ZOZO]","job.audiopath:" + job.audiopath+ " job.audiolen:" + job.audiolen);
							Intent intent = new Intent();
							intent.putExtra(EXTRA_PATH, job.audiopath);
							intent.putExtra(EXTRA_TIME, len);
							setResult(RESULT_OK, intent);
							finish();
						} else {
							showMiddleToast(R.string.record_too_short);
						}
						break;

					// recording exceeded the maximum time
					case 4:
						Log.d("[ZOZO]", "HandlerConstant.RECORD_AUDIO_TOO_LONG");
						showMiddleToast(R.string.record_exceed_maxtime);
						// Resets the button state and UI through the same stop path as a user
						// click.
						btnrecord = false;
						onRecord(false);
						break;

					// recording failed
					case 7:
						Log.d("[ZOZO]", "RECORD_AUDIO_FAILED");
						// Both flags are cleared so the next click starts a fresh recording.
						isrecording = false;
						btnrecord = false;
						onRecord(false);
						break;
				}
			}
		};
	}

}
