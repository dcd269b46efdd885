/*
 * Inflates the list_item_1 layout into this FrameLayout and keeps its text view, so setText
 * changes the row's label.
 */
package com.oblato.zozo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oblato.zozo.R;

/**
 * A settings-style row with a text label.
 */
public class ListItem1 extends FrameLayout {

	private TextView mText;

	public ListItem1(Context context) {
		this(context, null);
	}

	public ListItem1(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Attaching to this makes the layout's views children of the row, where findViewById can
		// reach them.
		LayoutInflater.from(context).inflate(R.layout.list_item_1, this, true);
		mText = (TextView) findViewById(R.id.list_item_1_text);
	}

	public void setText(String text) {
		mText.setText(text);
	}
}
