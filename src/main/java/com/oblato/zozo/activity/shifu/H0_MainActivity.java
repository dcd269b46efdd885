/*
 * Shows a three-tab screen whose bottom buttons switch the home, order and "me" fragments inside
 * one container, hiding the others instead of replacing them. onCreate reattaches fragments
 * restored by the fragment manager, then initTab sets up the buttons and selects the home tab.
 * Every tab change goes through OnTabSelected, which uses cur_Tab to ignore repeats. A boolean
 * intent extra, copied into a static field, decides whether a prompt leading to the verify screen
 * appears.
 */
package com.oblato.zozo.activity.shifu;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BaseActivity;
import com.oblato.zozo.view.NaviTabButton;

public class H0_MainActivity extends BaseActivity {
	public static final int TABIDX_HOME = 0;
	public static final int TABIDX_ORDER = 1;
	public static final int TABIDX_ME = 2;
	public static final int TAB_TOTAL = 3;	     // 底部标签的个数

	/**
	 * Static, so the value outlives this instance and is overwritten from the intent each time the
	 * activity is created.
	 */
	public static boolean authentication = false;

	H1_HomeFragment homeFragment;
	H2_OrderFragment orderFragment;
	H3_MeFragment meFragment;

	NaviTabButton navHome;
	NaviTabButton navOrder;
	NaviTabButton navMe;
	private int cur_Tab;

	/**
	 * Indexed by the TABIDX_* constants, so its size must match the number of tabs.
	 */
	private String[] mTitle = new String[3];

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.h0_activity_main);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// -1 matches no tab index, so the first OnTabSelected call made by initTab is never
		// skipped as a repeat.
		cur_Tab = -1; //initialize
		// After recreation the manager already holds the old fragments; finding them by the tags
		// used in OnTabSelected lets it show them instead of adding duplicates into the container.
		if (savedInstanceState != null) {
			homeFragment = (H1_HomeFragment) getSupportFragmentManager().findFragmentByTag("tab_home");
			orderFragment = (H2_OrderFragment) getSupportFragmentManager().findFragmentByTag("tab_contact");
			meFragment = (H3_MeFragment) getSupportFragmentManager().findFragmentByTag("tab_me");
		}
		initTab();

		Intent intent = getIntent();
		if (intent == null)
			finish();

		// A missing extra reads as false, so no prompt is shown.
		authentication = intent.getBooleanExtra("authentication", false);
		if (authentication) {
			// The supplied listener opens the verify screen; the second listener is null.
			showDialog(getString(R.string.dlg_title_hint),
					getString(R.string.shifu_authentication_hint),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							H3_1_VerifyActivity_.intent(H0_MainActivity.this).start();
						}
					}, null, getString(R.string.btn_dialog_ok), getString(R.string.btn_dialog_cancel));

		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up arrow enabled in onCreate simply closes this activity.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Must run after setContentView, because it looks up the tab buttons in the inflated layout.
	 */
	private void initTab() {
		//title
		mTitle[TABIDX_HOME] = getString(R.string.shifu_title_main);
		mTitle[TABIDX_ORDER] = getString(R.string.shifu_tab_name_order);
		mTitle[TABIDX_ME] = getString(R.string.shifu_tab_name_me);
		// tab1
		navHome  = (NaviTabButton)findViewById(R.id.tab_home);
		// tab2
		navOrder = (NaviTabButton)findViewById(R.id.tab_order);
		// tab3
		navMe    = (NaviTabButton)findViewById(R.id.tab_me);

		// 配置tab
		navHome.setTitle(getString(R.string.shifu_tab_name_home));
		navHome.setIndex(TABIDX_HOME);
		navHome.setSelectedImage(getResources().getDrawable(
				R.drawable.shifu_tab_home_s));
		navHome.setUnselectedImage(getResources().getDrawable(
				R.drawable.shifu_tab_home_n));

		navOrder.setTitle(getString(R.string.shifu_tab_name_order));
		navOrder.setIndex(TABIDX_ORDER);
		navOrder.setSelectedImage(getResources().getDrawable(
				R.drawable.shifu_tab_order_s));
		navOrder.setUnselectedImage(getResources().getDrawable(
				R.drawable.shifu_tab_order_n));

		navMe.setTitle(getString(R.string.shifu_tab_name_me));
		navMe.setIndex(TABIDX_ME);
		navMe.setSelectedImage(getResources().getDrawable(
				R.drawable.shifu_tab_me_s));
		navMe.setUnselectedImage(getResources().getDrawable(
				R.drawable.shifu_tab_me_n));

		// listener
		navHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				OnTabSelected(TABIDX_HOME);
			}
		});

		navOrder.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OnTabSelected(TABIDX_ORDER);
			}
		});

		navMe.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OnTabSelected(TABIDX_ME);	
			}
		});

		// Runs while cur_Tab is still -1, so home is always shown and highlighted first.
		OnTabSelected(TABIDX_HOME); // default
	}

	/**
	 * An index outside 0 to 2 throws at the mTitle lookup before any fragment is touched.
	 * Selecting the tab that is already current does nothing.
	 */
	void OnTabSelected(int tabidx) {
		if (cur_Tab == tabidx) {
			return;
		}
		cur_Tab = tabidx;

		setTitle(mTitle[tabidx]);

		if (cur_Tab == TABIDX_HOME) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// 把其他所有的fragment都hide，最终只显示一个
			if(orderFragment != null){
				ft.hide(orderFragment);
			}
			if(meFragment != null){
				ft.hide(meFragment);
			}

			// Fragments are created only on their first visit. Later visits show the hidden
			// instance, so its views and state are kept.
			if(homeFragment == null){
				homeFragment = new H1_HomeFragment();
				ft.add(R.id.fragment_container, homeFragment, "tab_home");
				Log.i("[ZOZO]", "Fragment add tab_home");
				// LogCat打印
			}else{
				ft.show(homeFragment);
				Log.i("[ZOZO]", "Fragment show tab_home");
			}
			// commit schedules the transaction rather than running it at once. The button
			// highlights below are set immediately.
			ft.commit();

			// The buttons are not linked to each other, so all three states are set by hand to
			// match the fragment shown.
			navHome.setSelectedButton(true);
			navOrder.setSelectedButton(false);
			navMe.setSelectedButton(false);
		} else if (cur_Tab == TABIDX_ORDER) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// 把其他所有的fragment都hide，最终只显示一个
			if(homeFragment != null){
				ft.hide(homeFragment);
			}
			if(meFragment != null){
				ft.hide(meFragment);
			}

			if(orderFragment == null){
				orderFragment = new H2_OrderFragment();
				// This tag must stay the same as the one onCreate uses to find the order fragment
				// after a restore.
				ft.add(R.id.fragment_container, orderFragment, "tab_contact");
				Log.i("[ZOZO]", "Fragment add tab_contact");
				// LogCat打印
			}else{
				ft.show(orderFragment);
				Log.i("[ZOZO]", "Fragment show tab_contact");
			}
			ft.commit();

			navHome.setSelectedButton(false);
			navOrder.setSelectedButton(true);
			navMe.setSelectedButton(false);
		} else if (cur_Tab == TABIDX_ME) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// 把其他所有的fragment都hide，最终只显示一个
			if(homeFragment != null){
				ft.hide(homeFragment);
			}
			if(orderFragment != null){
				ft.hide(orderFragment);
			}

			if(meFragment == null){
				meFragment = new H3_MeFragment();
				ft.add(R.id.fragment_container, meFragment, "tab_me");
				Log.i("[ZOZO]", "Fragment add tab_me");
				// LogCat打印
			}else{
				ft.show(meFragment);
				Log.i("[ZOZO]", "Fragment show tab_me");
			}
			ft.commit();

			navHome.setSelectedButton(false);
			navOrder.setSelectedButton(false);
			navMe.setSelectedButton(true);
		}
	}
}
