package com.oblato.zozo.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pages of a tabbed ViewPager: each tab has a title, a tag, a fragment class and its arguments.
 * The fragment of a tab is made when the pager first asks for it.
 */
public class ViewPageFragmentAdapter extends FragmentPagerAdapter {

	private final Context mContext;
	private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

	private static class TabInfo {
		final String title;
		final String tag;
		final Class<?> clss;
		final Bundle args;

		TabInfo(String title, String tag, Class<?> clss, Bundle args) {
			this.title = title;
			this.tag = tag;
			this.clss = clss;
			this.args = args;
		}
	}

	public ViewPageFragmentAdapter(FragmentManager fm, Context context) {
		super(fm);
		mContext = context;
	}

	/**
	 * Call notifyDataSetChanged after adding tabs to a pager that already has this adapter.
	 */
	public void addTab(String title, String tag, Class<?> clss, Bundle args) {
		mTabs.add(new TabInfo(title, tag, clss, args));
	}

	@Override
	public int getCount() {
		return mTabs.size();
	}

	@Override
	public Fragment getItem(int position) {
		TabInfo info = mTabs.get(position);
		return Fragment.instantiate(mContext, info.clss.getName(), info.args);
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return mTabs.get(position).title;
	}
}
