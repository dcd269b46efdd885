/*
 * Inflates a tab made of an icon, a title and an unread badge into this FrameLayout. Every change
 * to the selected flag or to either drawable goes through updateState, which picks the icon and
 * the title colour from the current flag. setUnreadNotify handles the badge on its own.
 */
package com.oblato.zozo.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.zozo.R;

/**
 * A bottom navigation tab: an icon over a title, with a red unread count at its top. The
 * selected state swaps the icon and the title colour.
 */
public class NaviTabButton extends FrameLayout {

	private ImageView mIcon;
	private TextView mTitle;
	private TextView mUnread;
	private Drawable mSelectedImage;
	private Drawable mUnselectedImage;
	private int mIndex;
	private boolean mSelected = false;

	public NaviTabButton(Context context) {
		this(context, null);
	}

	public NaviTabButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.navi_tab_button, this, true);
		mIcon = (ImageView) findViewById(R.id.tab_btn_icon);
		mTitle = (TextView) findViewById(R.id.tab_btn_title);
		mUnread = (TextView) findViewById(R.id.tab_unread_notify);
		mUnread.setBackgroundResource(R.drawable.message_notify);
		setClickable(true);
		// Runs before any drawable is set, so the icon starts empty and the title gray until the
		// setters are called.
		updateState();
	}

	public void setIndex(int index) {
		mIndex = index;
	}

	public void setTitle(String title) {
		mTitle.setText(title);
	}

	public void setSelectedImage(Drawable drawable) {
		mSelectedImage = drawable;
		updateState();
	}

	public void setUnselectedImage(Drawable drawable) {
		mUnselectedImage = drawable;
		updateState();
	}

	public void setSelectedButton(boolean selected) {
		mSelected = selected;
		updateState();
	}

	/**
	 * 0 hides the count; above 99 shows "99+".
	 */
	public void setUnreadNotify(int unread) {
		// Zero or negative counts hide the badge; for example, 7 shows "7" and 150 shows "99+".
		if (unread <= 0) {
			mUnread.setVisibility(View.GONE);
		} else {
			mUnread.setText(unread > 99 ? "99+" : Integer.toString(unread));
			mUnread.setVisibility(View.VISIBLE);
		}
	}

	private void updateState() {
		mIcon.setImageDrawable(mSelected ? mSelectedImage : mUnselectedImage);
		// Green when selected and gray otherwise; the colour resource is read again on each call.
		mTitle.setTextColor(getResources().getColor(mSelected ? R.color.green : R.color.gray));
	}
}
