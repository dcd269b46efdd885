/*
 * Message cell that shows a contact card: the shared sender avatar plus a nested avatar, name and
 * id for the shared contact. The inflater chooses the layout by direction and runs afterInflate
 * after setIsFromMe, so only sent cells get a spinner. render fills the card from message fields
 * that are reused for card data.
 */
package com.oblato.zozo.view.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.message.XMessageModel;
import com.oblato.zozo.view.AvatarCacheView;

public class MsgCellNamecardView extends BaseMsgCellView {
	private RelativeLayout messageLayout;
	private AvatarCacheView ncAvatar;
	private TextView ncName;
	private TextView ncJxid;
	
	public static MsgCellNamecardView inflater(Context context, ViewGroup viewGroup, boolean isFromMe) {
		final int layoutId = 
			isFromMe? R.layout.msgcell_namecard_fromme_item 
			: R.layout.msgcell_namecard_tome_item;
		
		MsgCellNamecardView namecardRenderView = (MsgCellNamecardView) LayoutInflater.from(context).inflate(layoutId, viewGroup, false);
		namecardRenderView.setIsFromMe(isFromMe);
		namecardRenderView.afterInflate();
		
		return namecardRenderView;
	}

	public MsgCellNamecardView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		// Exposed through getMessageLayout so callers can attach handlers to the card area.
		messageLayout = (RelativeLayout) findViewById(R.id.message_layout);
		ncAvatar = (AvatarCacheView) findViewById(R.id.nc_avatar);
		ncName = (TextView) findViewById(R.id.nc_name);
		ncJxid = (TextView) findViewById(R.id.nc_jxid);
	}
	
	protected void afterInflate() {
		if (isFromMe) {
			progressBar = (ProgressBar) findViewById(R.id.progress);
		}
	}
	
	public void render(XMessageModel msg, Context ctx) {
		super.render(msg, ctx);

		// The card avatar uses ncgk with the url field. The name comes from bigurl and the id line
		// from ncjxid, not from the fields their names suggest.
		ncAvatar.setAvatar(msg.ncgk, msg.url);
		ncName.setText(msg.bigurl);
		ncJxid.setText(msg.ncjxid);
	}
	
	public View getMessageLayout() {
		return messageLayout;
	}
}
