/*
 * Builds five padded star ImageViews in a horizontal row. setStar lights the first n of them, and
 * each star's click handler calls setStar with its own count before telling the listener.
 */
package com.oblato.zozo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblato.zozo.R;

/**
 * Five stars in a row; a tap on the n-th star sets the rating to n and tells the listener.
 */
public class RatingBar extends LinearLayout {

	public interface OnRatingChangeListener {
		void onRatingChange(int RatingCount);
	}

	private static final int STAR_COUNT = 5;

	private OnRatingChangeListener mListener;
	private int mStar = 0;

	public RatingBar(Context context) {
		this(context, null);
	}

	public RatingBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// The padding is 4 dip converted to pixels; for example, 8 px at density 2.
		int pad = (int) (4 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < STAR_COUNT; i++) {
			ImageView star = new ImageView(context);
			star.setPadding(pad, pad, pad, pad);
			// Copied into a final local so that each click handler keeps its own star's count,
			// from 1 for the first star up to 5.
			final int count = i + 1;
			star.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setStar(count);
					if (mListener != null) {
						mListener.onRatingChange(count);
					}
				}
			});
			addView(star, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		}
		setStar(0);
	}

	public void setOnRatingChangeListener(OnRatingChangeListener listener) {
		mListener = listener;
	}

	public void setStar(int star) {
		// Clamps to 0..5 and lights child i when i < mStar, so 3 lights the first three stars and
		// 7 acts as 5; it reads children 0..4 as the stars and calls no listener.
		mStar = Math.max(0, Math.min(STAR_COUNT, star));
		for (int i = 0; i < STAR_COUNT; i++) {
			((ImageView) getChildAt(i)).setImageResource(i < mStar ? R.drawable.rating_star_on : R.drawable.rating_star_off);
		}
	}
}
