/*
 * Shows one goods post passed in as an extra: the poster's avatar, name, company and age of the
 * post, then its title, text and up to six images in two rows of three. Each image opens the full
 * image list at its own index when tapped, and the avatar opens the poster's profile.
 */
package com.oblato.zozo.activity.home;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.common.ClickSmallImage;
import com.oblato.zozo.common.Global;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.model.Home.GoodsPost;
import com.oblato.zozo.view.emoji.EmojiconTextView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.b4_2_activity_goods_detail)
public class B4_2_GoodsDetailActivity extends BackActivity {
	@ViewById
	ImageView avatar;
	@ViewById
	TextView company;
	@ViewById
	EmojiconTextView name;
	@ViewById
	TextView time;
	@ViewById
	EmojiconTextView title;
	@ViewById
	EmojiconTextView content;
	@ViewById
	View imagesLayout0;
	@ViewById
	View imagesLayout1;
	@ViewById
	ImageView image0;
	@ViewById
	ImageView image1;
	@ViewById
	ImageView image2;
	@ViewById
	ImageView image3;
	@ViewById
	ImageView image4;
	@ViewById
	ImageView image5;
	
	@Extra
	GoodsPost goodspost;
	/**
	 * Side of each square thumbnail in pixels: screen width less 26 dp, converted to pixels and
	 * split into three.
	 */
	private int mPxImageWidth;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPxImageWidth = (Global.dpToPx(ZozoApp.sWidthDp - 20 - 6))/3;
	}
	
	@AfterViews
	void initView() {
		// Without an extra, nothing is filled in and the layout keeps its defaults.
		if (goodspost != null) {
			ImageLoader.getInstance().displayImage(goodspost.avatar,
					avatar, ImageLoadTool.optionsAvatar);
			name.setText(goodspost.name);
			// pubDate holds seconds. Multiplying by a long gives milliseconds without int
			// overflow.
			time.setText(Global.dayToNow(goodspost.pubDate*1000L));
			company.setText(goodspost.company);
			title.setText(goodspost.title);
			content.setText(goodspost.content);
			
			// Copy of the URLs given to every ClickSmallImage param, so a tap can page through all
			// the images. It stays null only when there are none, and then the loop never runs.
			ArrayList<String> images = null;
			if (goodspost.imageItems != null && goodspost.imageItems.size() > 0) {
				images = new ArrayList<String>(goodspost.imageItems.size());
				images.addAll(goodspost.imageItems);
			}			
			ImageView[] imgViews = new ImageView[]{
					image0,image1,image2,image3,image4,image5
			};
			if (goodspost.imageItems != null && goodspost.imageItems.size() > 0) {
				// Image views are filled in order, one per URL, up to the six available views.
				for (int i = 0; i < goodspost.imageItems.size() && i < imgViews.length; i++) {
					final String url = goodspost.imageItems.get(i);
					ImageLoader.getInstance().displayImage(url,
							imgViews[i], ImageLoadTool.optionsImage);							
					// Each view's tag holds the shared list and its own index. For example,
					// tapping image2 opens the list at position 2.
					ClickSmallImage.ClickImageParam param = new ClickSmallImage.ClickImageParam(images,i,false);
					imgViews[i].setTag(param);
					ClickSmallImage onClickImage = new ClickSmallImage(this);
					imgViews[i].setOnClickListener(onClickImage);
					//调整大小
					ViewGroup.LayoutParams lp = imgViews[i].getLayoutParams();
					lp.width = mPxImageWidth;
					lp.height = mPxImageWidth;
				}
			}
			if (goodspost.imageItems != null && goodspost.imageItems.size() > 0) {
				imagesLayout0.setVisibility(View.VISIBLE);
			} else {
				imagesLayout0.setVisibility(View.GONE);
			}
			// The second row appears only from a fourth image onward. For example, 2 images show
			// only the first row, and 4 images show both rows.
			if (goodspost.imageItems != null && goodspost.imageItems.size() > 3) {
				imagesLayout1.setVisibility(View.VISIBLE);
			} else {
				imagesLayout1.setVisibility(View.GONE);
			}			
			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (goodspost != null) {
						Helper.gotoUserInfo(goodspost.globalkey, B4_2_GoodsDetailActivity.this, false);
					}
				}
			});
		}
	}
	
}
