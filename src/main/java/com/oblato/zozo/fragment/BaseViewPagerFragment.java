package com.oblato.zozo.fragment;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.adapter.ViewPageFragmentAdapter;

/**
 * A row of tabs over a ViewPager of child fragments. The subclass fills the pager's adapter in
 * onSetupTabAdapter and may keep pages alive in setScreenPageLimit; a tap on a tab turns to its
 * page, and the tab of the current page is highlighted.
 */
public abstract class BaseViewPagerFragment extends BaseFragment {

    protected LinearLayout mTabStrip;
    protected ViewPager mViewPager;
    protected ViewPageFragmentAdapter mTabsAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.base_viewpage_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTabStrip = (LinearLayout) view.findViewById(R.id.pager_tabstrip);
        mViewPager = (ViewPager) view.findViewById(R.id.pager);

        mTabsAdapter = new ViewPageFragmentAdapter(getChildFragmentManager(), getActivity());
        setScreenPageLimit();
        onSetupTabAdapter(mTabsAdapter);
        mViewPager.setAdapter(mTabsAdapter);
        buildTabs();
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        selectTab(mViewPager.getCurrentItem());
    }

    private void buildTabs() {
        mTabStrip.removeAllViews();
        for (int i = 0; i < mTabsAdapter.getCount(); i++) {
            TextView tab = new TextView(getActivity());
            tab.setText(mTabsAdapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            int pad = (int) (10 * getResources().getDisplayMetrics().density);
            tab.setPadding(0, pad, 0, pad);
            final int position = i;
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mViewPager.setCurrentItem(position);
                }
            });
            mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabStrip.getChildCount(); i++) {
            TextView tab = (TextView) mTabStrip.getChildAt(i);
            tab.setSelected(i == position);
            tab.setTextColor(getResources().getColor(i == position ? R.color.green : R.color.gray));
        }
    }

    /**
     * Pages kept alive beside the current one (ViewPager.setOffscreenPageLimit); the default
     * keeps the pager's own.
     */
    protected void setScreenPageLimit() {
    }

    /**
     * Adds the tabs (title, tag, fragment class, arguments) to the pager's adapter.
     */
    protected abstract void onSetupTabAdapter(ViewPageFragmentAdapter adapter);
}
