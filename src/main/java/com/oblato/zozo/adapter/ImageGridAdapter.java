package com.oblato.zozo.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.oblato.zozo.R;
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.common.photopick.ImageInfo;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of picked or uploaded photos, four to a row, followed by an "add" cell (position
 * getCount() - 1). The add cell is hidden once MAX_IMAGES photos are shown.
 */
public class ImageGridAdapter extends BaseAdapter {

	public static final int MAX_IMAGES = 6;

	/**
	 * uri: where the photo is shown from (a local file or the server url); serviceUri: the
	 * server's short name once uploaded, "" before; mImageinfo: the picker's record of a local
	 * photo.
	 */
	public static class PhotoData {
		public Uri uri = Uri.parse("");
		public String serviceUri = "";
		public ImageInfo mImageinfo;

		/** A photo already on the server: its full url and its short name. */
		public PhotoData(String url, String serviceUri) {
			uri = Uri.parse(url);
			this.serviceUri = serviceUri;
		}

		/** A local photo still to upload. */
		public PhotoData(File file, ImageInfo imageInfo) {
			uri = Uri.fromFile(file);
			mImageinfo = imageInfo;
		}
	}

	private LayoutInflater mInflater;
	private List<PhotoData> mData = new ArrayList<PhotoData>();
	private int mImageWidth;

	public ImageGridAdapter(Context context, List<PhotoData> data) {
		mInflater = LayoutInflater.from(context);
		float density = context.getResources().getDisplayMetrics().density;
		mImageWidth = (int) ((context.getResources().getDisplayMetrics().widthPixels - 48 * density) / 4);
		resetData(data);
	}

	/**
	 * The photos are copied; call notifyDataSetChanged after.
	 */
	public void resetData(List<PhotoData> data) {
		mData.clear();
		if (data != null) {
			mData.addAll(data);
		}
	}

	@Override
	public int getCount() {
		return mData.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position < mData.size() ? mData.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView image;
		if (convertView == null) {
			image = (ImageView) mInflater.inflate(R.layout.image_grid_item, parent, false);
			image.setLayoutParams(new AbsListView.LayoutParams(mImageWidth, mImageWidth));
		} else {
			image = (ImageView) convertView;
		}

		if (position == mData.size()) {
			ImageLoader.getInstance().cancelDisplayTask(image);
			image.setImageResource(R.drawable.make_tweet_add);
			image.setVisibility(mData.size() >= MAX_IMAGES ? View.INVISIBLE : View.VISIBLE);
		} else {
			image.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(mData.get(position).uri.toString(), image,
					ImageLoadTool.optionsImage);
		}
		return image;
	}
}
