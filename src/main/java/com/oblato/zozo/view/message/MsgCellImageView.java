/*
 * Message cell that shows a picture inside a bubble. Unlike the other cells, it has no
 * afterInflate step. The spinner is looked up in onFinishInflate for both directions, so
 * renderState can drive it for received pictures too, when the layout has one. render binds the
 * shared parts and then hands the whole message to the bubble view.
 */
package com.oblato.zozo.view.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.oblato.zozo.R;
import com.oblato.zozo.message.XMessageModel;
import com.oblato.zozo.view.BubbleImageView;

public class MsgCellImageView extends BaseMsgCellView {
	private BubbleImageView messageBIV;
	
	public static MsgCellImageView inflater(Context context, ViewGroup viewGroup, boolean isFromMe) {
		final int layoutId = 
			isFromMe? R.layout.msgcell_image_fromme_item 
			: R.layout.msgcell_image_tome_item;
		
		MsgCellImageView imageRenderView = (MsgCellImageView) LayoutInflater.from(context).inflate(layoutId, viewGroup, false);
		imageRenderView.setIsFromMe(isFromMe);
		
		return imageRenderView;
	}

	public MsgCellImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		messageBIV = (BubbleImageView) findViewById(R.id.message_image);
		// findViewById returns null when the layout lacks this id; renderState tolerates that.
		progressBar = (ProgressBar) findViewById(R.id.progress);
	}
	
	public void render(XMessageModel msg, Context ctx) {
		super.render(msg, ctx);
		
		// The bubble view receives the full model, so it decides which fields to draw from.
		messageBIV.setImageData(msg);
		
	}
	
	public BubbleImageView getMessageBIV() {
		return messageBIV;
	}
}
