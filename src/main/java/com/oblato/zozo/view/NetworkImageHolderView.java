/*
 * Banner page holder: createView makes a center-cropped ImageView and keeps it, and UpdateUI loads
 * the page's url into that same view through the shared ImageLoader.
 */
package com.oblato.zozo.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.bigkoo.convenientbanner.holder.Holder;
import com.oblato.zozo.common.ImageLoadTool;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * A banner page showing the picture at a url.
 */
public class NetworkImageHolderView implements Holder<String> {

	private ImageView imageView;

	public NetworkImageHolderView() {
	}

	@Override
	public View createView(Context context) {
		imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		return imageView;
	}

	@Override
	public void UpdateUI(Context context, int position, String data) {
		// createView must have run first on this holder, because imageView is set only there.
		ImageLoader.getInstance().displayImage(data, imageView, ImageLoadTool.optionsImage);
	}
}
