/*
 * Message cell for a shared location. The inflater picks the layout by direction and sets isFromMe
 * before afterInflate, which fetches the spinner only for sent cells. render shows a fixed map
 * drawable in the bubble and puts the message's url field in the title label.
 */
package com.oblato.zozo.view.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.message.XMessageModel;
import com.oblato.zozo.view.BubbleImageView;

public class MsgCellMapView extends BaseMsgCellView {
	private TextView messageTV;
	private BubbleImageView messageBIV;
	
	public static MsgCellMapView inflater(Context context, ViewGroup viewGroup, boolean isFromMe) {
		final int layoutId = 
			isFromMe? R.layout.msgcell_map_fromme_item 
			: R.layout.msgcell_map_tome_item;
		
		MsgCellMapView mapRenderView = (MsgCellMapView) LayoutInflater.from(context).inflate(layoutId, viewGroup, false);
		mapRenderView.setIsFromMe(isFromMe);
		mapRenderView.afterInflate();
		
		return mapRenderView;
	}

	public MsgCellMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		messageTV = (TextView) findViewById(R.id.message_map_title);
		messageBIV = (BubbleImageView) findViewById(R.id.message_image);
	}
	
	/**
	 * Received cells keep a null progressBar, which renderState skips.
	 */
	protected void afterInflate() {
		if (isFromMe) {
			progressBar = (ProgressBar) findViewById(R.id.progress);
		}
	}
	
	public void render(XMessageModel msg, Context ctx) {
		super.render(msg, ctx);
		
		// Direction is passed along with the fixed drawable, so the bubble view can shape it for
		// sent or received cells.
		messageBIV.setCustImageResource(R.drawable.map_cell_loc, msg.getMsgdir());
		messageTV.setText(msg.url);
	}

	public BubbleImageView getMessageBIV() {
		return messageBIV;
	}
}
