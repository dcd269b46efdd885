/*
 * Centered notice row in the chat list that carries no message model, avatar or state. It only
 * inflates its layout and displays a caller-supplied string in hint_title.
 */
package com.oblato.zozo.view.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblato.zozo.R;

public class MsgCellHintView extends LinearLayout {

	private TextView hint_title;
	public static MsgCellHintView inflater(Context context, ViewGroup viewGroup) {
		final int layoutId = 
			R.layout.msgcell_hint_item;
		MsgCellHintView hintRenderView = (MsgCellHintView) LayoutInflater.from(context).inflate(layoutId, viewGroup, false);
		return hintRenderView;
	}

	public MsgCellHintView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		hint_title = (TextView) findViewById(R.id.hint_title);
	}	
	
	public void setHintString(String hintString) {
		// Null before inflation finishes, in which case the string is silently dropped.
		if (hint_title != null) {
			hint_title.setText(hintString);
		}
	}
	
}
