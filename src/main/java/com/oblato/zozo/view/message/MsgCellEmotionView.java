/*
 * Message cell that shows an animated GIF sticker. The inflater picks the sent or received layout,
 * records the direction, and then calls afterInflate, which looks up a spinner only for sent
 * cells. render binds the shared avatar and state first. It then maps the message text to an asset
 * under kulou/ and loads it into the GIF view.
 */
package com.oblato.zozo.view.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.oblato.zozo.R;
import com.oblato.zozo.message.XMessageModel;
import com.oblato.zozo.view.emoji.EmotionsUtils;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MsgCellEmotionView extends BaseMsgCellView {
	private GifImageView messageGif;
	
	public static MsgCellEmotionView inflater(Context context, ViewGroup viewGroup, boolean isFromMe) {
		final int layoutId = 
			isFromMe? R.layout.msgcell_emotion_fromme_item 
			: R.layout.msgcell_emotion_tome_item;
		
		MsgCellEmotionView emotionRenderView = (MsgCellEmotionView) LayoutInflater.from(context).inflate(layoutId, viewGroup, false);
		emotionRenderView.setIsFromMe(isFromMe);
		// Must follow setIsFromMe, since afterInflate branches on isFromMe.
		emotionRenderView.afterInflate();
		
		return emotionRenderView;
	}

	public MsgCellEmotionView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		messageGif = (GifImageView) findViewById(R.id.message_image);
	}
	
	protected void afterInflate() {
		if (isFromMe) {
			progressBar = (ProgressBar) findViewById(R.id.progress);
		}
	}
	
	public void render(XMessageModel msg, Context ctx) {
		super.render(msg, ctx);
		
		// The lookup result is relative to the kulou folder. A returned "x.gif" becomes
		// "kulou/x.gif", and a null or empty result falls back to the angry sticker.
		String name = EmotionsUtils.instance(ctx).kulouForName(msg.getMessage());
		if (name == null || name.length() == 0) {
			name = "kulou/kulou_angry.gif";
		} else {
			name = "kulou/" + name;
		}
		
		GifDrawable gifDrawable;
		try {
			gifDrawable = new GifDrawable(ctx.getAssets(), name);
			messageGif.setImageDrawable(gifDrawable);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public GifImageView getMessageGif() {
		return messageGif;
	}
}
