/*
 * Shows the guide as one centred text page per entry of the newer_guide string array, swiped in a
 * ViewPager. The single button advances one page and, on the last page, finishes the screen; its
 * label follows the current page. Unless opened with the "secrerary" extra, it stores "newer" as
 * "false" in preferences.
 */
package com.oblato.zozo.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.util.PreferencesUtil;

/**
 * New-user guide: swipeable pages, then the button closes it. Shown once from the main screen
 * (preference "newer"), and again on demand from the secretary list (extra "secrerary").
 */
public class NewerActivity extends BackActivity {

	private ViewPager pager;
	private Button startButton;
	private String[] pages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newer);
		boolean fromSecretary = getIntent().getBooleanExtra("secrerary", false);
		getSupportActionBar().setTitle(R.string.title_activity_newer);
		// Seen once is enough for the start-up guide.
		if (!fromSecretary) {
			PreferencesUtil.put(this, "newer", "false");
		}

		pages = getResources().getStringArray(R.array.newer_guide);
		pager = (ViewPager) findViewById(R.id.pager);
		startButton = (Button) findViewById(R.id.startButton);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return pages.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				TextView page = new TextView(NewerActivity.this);
				page.setGravity(Gravity.CENTER);
				// 20 sp text size.
				page.setTextSize(20);
				// 24 dp of padding turned into pixels, e.g. 72 px at density 3.
				int pad = (int) (24 * getResources().getDisplayMetrics().density);
				page.setPadding(pad, pad, pad, pad);
				page.setText(pages[position]);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateButton(position);
			}
		});
		startButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Past the last page the button finishes instead of paging; with an empty array
				// the first tap finishes.
				int next = pager.getCurrentItem() + 1;
				if (next < pages.length) {
					pager.setCurrentItem(next);
				} else {
					finish();
				}
			}
		});
		// onPageSelected is not called for the page shown at start, so the label is set here.
		updateButton(0);
	}

	private void updateButton(int position) {
		// "next" on every page but the last, "start" on the last; e.g. with 3 pages, positions 0
		// and 1 read next and 2 reads start.
		startButton.setText(position + 1 < pages.length ? R.string.newer_next : R.string.newer_start);
	}
}
