/*
 * Builds a four-tab pager in which each tab is an `H2_1_MyShifuFragment` told its list category
 * through `KEY_CATALOG` values 1 to 4, with titles taken in order from the `myshifu_tabname`
 * string array.
 */
package com.oblato.zozo.activity.shifu;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;

import com.oblato.zozo.R;
import com.oblato.zozo.adapter.ViewPageFragmentAdapter;
import com.oblato.zozo.fragment.BaseViewPagerFragment;

public class H2_OrderFragment extends BaseViewPagerFragment {

	protected void setScreenPageLimit() {
		// Three offscreen pages around the current one keep all four tabs alive while switching.
		mViewPager.setOffscreenPageLimit(3);
	}

	protected void onSetupTabAdapter(ViewPageFragmentAdapter adapter) {
		String[] name = getResources().getStringArray(R.array.myshifu_tabname);

		// The array must hold at least four titles, in the same order as catalogs 1–4.
		adapter.addTab(name[0], "published", H2_1_MyShifuFragment.class, getBundle(1));
		adapter.addTab(name[1], "working", H2_1_MyShifuFragment.class, getBundle(2));
		adapter.addTab(name[2], "qianging", H2_1_MyShifuFragment.class, getBundle(3));
		adapter.addTab(name[3], "end", H2_1_MyShifuFragment.class, getBundle(4));
		adapter.notifyDataSetChanged();
	}

	private Bundle getBundle(int catType) {
		Bundle bundle = new Bundle();
		bundle.putInt("KEY_CATALOG", catType);
		return bundle;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clears any existing items before the base class adds its own.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}

}
