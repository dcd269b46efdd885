/*
 * Hosts the work-report detail screen. It takes its title from the G0_TITLE extra and, on first
 * creation only, adds a G0_1_WorkReportDetailFragment to fragment_container.
 */
package com.oblato.zozo.activity.work;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BaseActivity;

/**
 * 工作报告--详情
 */
public class G0_1_WorkReportDetailActivity extends BaseActivity
{
	public static final String G0_TITLE = "title";

	public static final int TABIDX_DAY_REPORT = 0;
	public static final int TABIDX_WEEK_REPORT = 1;
	public static final int TABIDX_MONTH_REPORT = 2;

	public static final int TAB_TOTAL = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.g0_1_workreport_detail_activity_view);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = this.getIntent();
		if (intent == null)
		{
			finish();
		}

		this.setTitle(intent.getStringExtra(G0_TITLE));

		// After recreation the fragment manager restores the fragment itself, so adding it again
		// would put a second copy in the container.
		if (savedInstanceState == null)
		{
			G0_1_WorkReportDetailFragment detailFragment = new G0_1_WorkReportDetailFragment();
			FragmentTransaction localFragmentTransaction = getSupportFragmentManager()
					.beginTransaction();
			localFragmentTransaction.add(R.id.fragment_container,
					detailFragment);
			localFragmentTransaction.show(detailFragment);
			localFragmentTransaction.commit();
		}

		initView();
		initEvent();
	}

	// 当前Tab索引
	public int currentIndex = TABIDX_DAY_REPORT;

	public void initView()
	{
	}

	public void initEvent()
	{
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean zReturn = false;

		int id = item.getItemId();

		// The home button closes the screen; other items go to super.
		if (id == android.R.id.home)
		{
			finish();
			zReturn = true;
		}

		return zReturn || super.onOptionsItemSelected(item);
	}
}
