/*
 * Shows day, week and month report tabs in a pager. Each tab is a G0_1_WorkReportFragment whose
 * arguments bundle holds a KEY_CATALOG value of 1, 2 or 3.
 */
package com.oblato.zozo.activity.work;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.oblato.zozo.R;
import com.oblato.zozo.adapter.ViewPageFragmentAdapter;
import com.oblato.zozo.fragment.BaseViewPagerFragment;

/**
 * 工作报告 ——》详情——主界面
 */
public class G0_1_WorkReportDetailFragment extends BaseViewPagerFragment
{
	public static final String KEY_CATALOG = "KEY_CATALOG";

	public static final int CATALOG_DAYREPORT = 1;
	public static final int CATALOG_WEEKREPORT = 2;
	public static final int CATALOG_MONTHREPORT = 3;

	@Override
	protected void setScreenPageLimit()
	{
		// 日报、周报、月报三个界面都保留在内存中
		mViewPager.setOffscreenPageLimit(3);
	}

	@Override
	protected void onSetupTabAdapter(ViewPageFragmentAdapter adapter)
	{
		// The string array needs at least three entries, one for each tab title.
		String[] title = this.getResources().getStringArray(
				R.array.myworkreport_tabname);
		adapter.addTab(title[0], "dayreport", G0_1_WorkReportFragment.class,
				getBundle(CATALOG_DAYREPORT));
		adapter.addTab(title[1], "weekreport", G0_1_WorkReportFragment.class,
				getBundle(CATALOG_WEEKREPORT));
		adapter.addTab(title[2], "monthreport", G0_1_WorkReportFragment.class,
				getBundle(CATALOG_MONTHREPORT));
		adapter.notifyDataSetChanged();
	}

	private Bundle getBundle(int catType)
	{
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_CATALOG, catType);
		return bundle;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Removes items added earlier before super fills the menu, so this page shows no menu
		// items left from an earlier screen.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}
}
