/*
 * Message cell for a voice clip. It animates while its audio plays, sizes the bubble by duration
 * and shows an unread dot for received clips. render resolves the clip's local path and syncs the
 * animation with the audio player singleton. For a received clip whose file is absent, it shows
 * the spinner and starts a download. setRead clears the dot once the clip is read, and startPlay
 * starts playback and the animation on a worker thread.
 */
package com.oblato.zozo.view.message;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.handler.AudioPlayerHandler;
import com.oblato.zozo.interf.DownloadCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.message.XMessageModel;

import java.io.File;

public class MsgCellVoiceView extends BaseMsgCellView {
	private RelativeLayout messageLayout;
	private View audioAnttView;
	private TextView audioDuration;
	/**
	 * Looked up only for received cells; it stays null for sent cells.
	 */
	private View audioUnreadNotify;

	public static MsgCellVoiceView inflater(Context context,
			ViewGroup viewGroup, boolean isFromMe) {
		final int layoutId = isFromMe ? R.layout.msgcell_voice_fromme_item
				: R.layout.msgcell_voice_tome_item;

		MsgCellVoiceView voiceRenderView = (MsgCellVoiceView) LayoutInflater
				.from(context).inflate(layoutId, viewGroup, false);
		voiceRenderView.setIsFromMe(isFromMe);
		voiceRenderView.afterInflate();

		return voiceRenderView;
	}

	public MsgCellVoiceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		messageLayout = (RelativeLayout) findViewById(R.id.message_layout);
		audioAnttView = findViewById(R.id.audio_antt_view);
		audioDuration = (TextView) findViewById(R.id.audio_duration);
		// Looked up for both directions, because received clips show the spinner during download.
		progressBar = (ProgressBar) findViewById(R.id.progress);
	}

	protected void afterInflate() {
		if (!isFromMe) {
			audioUnreadNotify = findViewById(R.id.audio_unread_notify);
		}
	}

	public void render(XMessageModel msg, Context ctx) {
		super.render(msg, ctx);

		String audioPath = MsgMgr.instance(ctx)
				.getLocalVoicePath(msg.getFromgk(), msg.getMessageid());
		int resource = isFromMe ? R.anim.voice_play_fromme
				: R.anim.voice_play_tome;
		// Resetting the background each render gives a fresh AnimationDrawable, which the cast
		// relies on the anim resource to produce.
		audioAnttView.setBackgroundResource(resource);
		AnimationDrawable animationDrawable = (AnimationDrawable) audioAnttView.getBackground();
		// Animates only when the player's current path equals this clip's local path; otherwise a
		// running animation is stopped and rewound to frame 0.
		if (AudioPlayerHandler.getInstance().getCurrentPlayPath() != null
				&& AudioPlayerHandler.getInstance().getCurrentPlayPath()
						.equals(audioPath)) {
			animationDrawable.start();
		} else if (animationDrawable.isRunning()) {
			animationDrawable.stop();
			animationDrawable.selectDrawable(0);
		}

		// Direction 2 is the received case, where audioUnreadNotify exists; state 26 hides the
		// dot.
		if (msg.getMsgdir() == 2) {
			if (msg.getMsgstate() == 26) {
				audioUnreadNotify.setVisibility(View.GONE);
			} else {
				audioUnreadNotify.setVisibility(View.VISIBLE);
			}
		}
		audioDuration.setText(msg.voiceduration + "\"");
		int maxwidth = (int) (ZozoApp.sWidthPix * 0.6);
		int minwidth = Helper.dip2px(ctx, 72);
		// Width grows linearly from minwidth toward 60% of screen width over 60 seconds. With a
		// 1080 px screen and a 144 px minwidth, step is (648-144)/60 = 8.4, so a 10-second clip is
		// 144+84 = 228 px. Clips over 60 seconds are wider than maxwidth.
		float step = (maxwidth - minwidth) / 60.f;
		int width = minwidth + (int) (msg.voiceduration * step);
		LinearLayout.LayoutParams layoutParam = (LinearLayout.LayoutParams) messageLayout
				.getLayoutParams();
		layoutParam.width = width;
		messageLayout.setLayoutParams(layoutParam);
		// Hidden first so that a recycled cell doesn't keep a spinner from its previous message.
		progressBar.setVisibility(View.GONE);
		if(xmessage.getMsgdir() == 2){
			
			File audiofile = new File(audioPath);
			if(!audiofile.exists()){
				progressBar.setVisibility(View.VISIBLE);
				// Both outcomes hide the spinner of this cell object while it still shows this
				// message.
				final XMessageModel target = xmessage;
				DownloadCompletion comp = new DownloadCompletion(){
					@Override
					public void onSuccess(final String url, final String localfile) {
						if(target == xmessage) progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onFailed(String url, int reason) {
						if(target == xmessage) progressBar.setVisibility(View.GONE);
					}
				};
				// The server path is composed from the message's url field, and the file is saved
				// to the same local path used for the playback comparison.
				WebMgr.instance().download_fileWithBlock(WebMgr.instance().composeAudioPath(xmessage.url), audioPath, comp);
			}
		}
	}

	public View getMessageLayout() {
		return messageLayout;
	}

	/**
	 * Acts only while this cell still shows the given message. Sent cells have a null dot, so they
	 * are skipped.
	 */
	public void setRead(long fromgk, long messageid) {
		if (xmessage != null) { // 保护性代码
			if (xmessage.getFromgk() == fromgk
					&& xmessage.getMessageid() == messageid
					&& audioUnreadNotify != null) {
				audioUnreadNotify.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * The stop listener stops the animation, rewinds it, and switches audio mode 2 back to 0.
	 * Playback starts on a new thread after a 200 ms pause, and the animation starts after it.
	 */
	public void startPlay(final String audioPath) {
		final AnimationDrawable animationDrawable = (AnimationDrawable) audioAnttView
				.getBackground();
		AudioPlayerHandler.getInstance().setAudioListener(new AudioPlayerHandler.AudioListener() {
			@Override
			public void onStop() {
				if (animationDrawable != null && animationDrawable.isRunning()) {
					animationDrawable.stop();
					animationDrawable.selectDrawable(0);
				}
				AudioPlayerHandler audioPlayer = AudioPlayerHandler
						.getInstance();

				// 扬声器播放
				if (getContext() != null) {
					if (audioPlayer.getAudioMode(getContext()) == 2) {
						audioPlayer.setAudioMode(0, getContext());
					}
				}
			}
		});
		Thread myThread = new Thread() {// 创建子线程
			@Override
			public void run() {
				try {
					// Any exception from the sleep or from starting playback is only printed, and
					// the animation is then not started.
					sleep(200);
					AudioPlayerHandler.getInstance().startPlay(audioPath);
					animationDrawable.start();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		myThread.start();
	}
	
}
