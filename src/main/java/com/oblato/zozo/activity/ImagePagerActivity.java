/*
 * Pages through a list of image uris full screen, loading each with the universal image loader,
 * and in edit mode lets the user delete the shown one. mArrayUri is the one list the adapter, the
 * title and deletion all read, so removing an entry and calling notifyDataSetChanged updates the
 * pager. The result Intent is set once at start in edit mode and again after each deletion.
 */
package com.oblato.zozo.activity;

import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.oblato.zozo.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;

import java.util.ArrayList;

/**
 * Full-screen images to swipe through (extra "mArrayUri", starting at "mPagerPosition"). With
 * "needEdit" the shown image can be deleted; the deleted uris go back as "mDelUrls".
 */
@EActivity(R.layout.activity_image_pager)
public class ImagePagerActivity extends BackActivity {

	@Extra
	ArrayList<String> mArrayUri;
	@Extra
	int mPagerPosition;
	@Extra
	boolean needEdit;

	@ViewById
	ViewPager pager;

	private ArrayList<String> mDelUrls = new ArrayList<String>();
	private PagerAdapter adapter;

	@AfterViews
	void init() {
		// A missing extra becomes an empty list, so the adapter and title work with zero pages.
		if (mArrayUri == null) {
			mArrayUri = new ArrayList<String>();
		}
		adapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return mArrayUri.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(ImagePagerActivity.this);
				image.setScaleType(ImageView.ScaleType.FIT_CENTER);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A tap on any image closes the viewer like Back.
						onBackPressed();
					}
				});
				container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				ImageLoader.getInstance().displayImage(mArrayUri.get(position), image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public int getItemPosition(Object object) {
				// Pages are rebuilt after a deletion.
				return POSITION_NONE;
			}
		};
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateTitle();
			}
		});
		// An out-of-range start position leaves the pager on the first page.
		if (mPagerPosition >= 0 && mPagerPosition < mArrayUri.size()) {
			pager.setCurrentItem(mPagerPosition, false);
		}
		updateTitle();
		if (needEdit) {
			// In edit mode a result with an empty deleted list is set at once, so leaving without
			// deleting still returns RESULT_OK.
			updateResult();
		}
	}

	private void updateTitle() {
		// The title counts from 1, e.g. the third of five shows "3/5"; it is empty when the list
		// is empty.
		getSupportActionBar().setTitle(mArrayUri.isEmpty() ? "" :
				String.format("%d/%d", pager.getCurrentItem() + 1, mArrayUri.size()));
	}

	private void updateResult() {
		Intent intent = new Intent();
		intent.putStringArrayListExtra("mDelUrls", mDelUrls);
		setResult(RESULT_OK, intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (needEdit) {
			getMenuInflater().inflate(R.menu.menu_image_pager, menu);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@OptionsItem(R.id.action_delete)
	void deleteImage() {
		int idx = pager.getCurrentItem();
		if (idx < 0 || idx >= mArrayUri.size()) {
			return;
		}
		// The uri moves from the shown list to the deleted list; e.g. deleting index 1 of [a, b,
		// c] leaves [a, c] with the pager still at index 1, now c.
		mDelUrls.add(mArrayUri.remove(idx));
		updateResult();
		// Deleting the last image closes the viewer; the result set just above is what the caller
		// receives.
		if (mArrayUri.isEmpty()) {
			finish();
			return;
		}
		adapter.notifyDataSetChanged();
		updateTitle();
	}
}
