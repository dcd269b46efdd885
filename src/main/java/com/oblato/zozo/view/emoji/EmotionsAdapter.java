/*
 * Binds a list of Emotion objects to grid cells, reusing each cell's ImageView through the view
 * tag. A null entry gives a blank, unclickable cell. Any other entry gets its icon, a click
 * handler that passes it to IEMView.onItemClick, and an IEMView.onItemDisplay call each time it is
 * bound.
 */
package com.oblato.zozo.view.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.oblato.zozo.R;
import com.oblato.zozo.view.emoji.interf.IEMView;

import java.util.List;

/**
 * One page of an emotion grid. Null items are empty cells; a tap on any other cell goes to the
 * IEMView.
 */
public class EmotionsAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private List<Emotion> mData;
	private int mItemHeight = 0;
	private int mItemPadding = 0;
	private IEMView mListener;

	public EmotionsAdapter(Context context, List<Emotion> data) {
		mInflater = LayoutInflater.from(context);
		mData = data;
	}

	/**
	 * height: cell height in pixels (0 keeps the layout's); padding: image padding in pixels.
	 */
	public void setHeight(int height, int padding) {
		mItemHeight = height;
		mItemPadding = padding;
	}

	public void setOnItemListener(IEMView listener) {
		mListener = listener;
	}

	@Override
	public int getCount() {
		return mData == null ? 0 : mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView image;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gridview_emotion_emoji, parent, false);
			image = (ImageView) convertView.findViewById(R.id.emotion_image);
			convertView.setTag(image);
		} else {
			image = (ImageView) convertView.getTag();
		}
		// A height of 0 or less keeps the inflated layout's own height.
		if (mItemHeight > 0) {
			convertView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, mItemHeight));
		}
		// Set on every bind, so a cell's padding always follows the last setHeight call.
		image.setPadding(mItemPadding, mItemPadding, mItemPadding, mItemPadding);

		final Emotion emotion = mData.get(position);
		if (emotion == null) {
			image.setImageDrawable(null);
			// A recycled cell may still carry the listener of the emotion it showed before, so a
			// blank cell drops it and stops taking clicks.
			convertView.setOnClickListener(null);
			convertView.setClickable(false);
		} else {
			image.setImageResource(emotion.icon);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mListener != null) {
						mListener.onItemClick(emotion);
					}
				}
			});
			if (mListener != null) {
				// Fires on every bind, so scrolling back over a cell reports it again.
				mListener.onItemDisplay(emotion);
			}
		}
		return convertView;
	}
}
