/*
 * Draws the 27 index labels in equal-height cells down the view and maps each touch to the cell
 * under the finger. Reaching a new cell updates mChoose, tells the listener, shows the letter in
 * the TextView and redraws; lifting or cancelling clears the choice and hides the TextView.
 */
package com.oblato.zozo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The A-Z (and #) index bar beside a contact list. Touching a letter shows it in the given
 * TextView and reports it to the listener; lifting the finger hides the TextView.
 */
public class SortSideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };

	private OnTouchingLetterChangedListener mListener;
	private TextView mTextView;
	private int mChoose = -1;
	private Paint mPaint = new Paint();

	public SortSideBar(Context context) {
		this(context, null);
	}

	public SortSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setTextView(TextView textView) {
		mTextView = textView;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float cell = getHeight() / (float) LETTERS.length;
		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(i == mChoose ? Color.rgb(0x43, 0xA0, 0x47) : Color.rgb(0x66, 0x66, 0x66));
			// The baseline is the middle of the cell plus a third of the text size, which roughly
			// centers the glyph vertically.
			canvas.drawText(LETTERS[i], getWidth() / 2f, cell * i + cell / 2 + mPaint.getTextSize() / 3, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// The cell comes from the touch's share of the height: at 540 px each of the 27 cells is
		// 20 px, so y = 45 gives 2.25, which is "C"; a y past the bottom gives 27 or more and is
		// dropped below.
		int index = (int) (event.getY() / getHeight() * LETTERS.length);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mChoose = -1;
			if (mTextView != null) {
				mTextView.setVisibility(View.INVISIBLE);
			}
			invalidate();
			return true;
		}
		// Further events over the same cell do nothing, so the listener hears each letter once
		// each time the finger enters it.
		if (index != mChoose && index >= 0 && index < LETTERS.length) {
			mChoose = index;
			if (mListener != null) {
				mListener.onTouchingLetterChanged(LETTERS[index]);
			}
			if (mTextView != null) {
				mTextView.setText(LETTERS[index]);
				mTextView.setVisibility(View.VISIBLE);
			}
			invalidate();
		}
		// Returning true for every event keeps this view receiving the whole gesture.
		return true;
	}
}
