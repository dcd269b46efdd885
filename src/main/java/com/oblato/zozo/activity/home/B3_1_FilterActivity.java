/*
 * Lets the user pick one sex filter and one time-range filter, highlighting the chosen button in
 * each group, and returns both choices to the caller. The starting values come from intent extras,
 * which default to all and three days. Each button click stores its constant and redraws its
 * group. The menu's OK item puts the two ints under "sex" and "time" in a RESULT_OK intent and
 * finishes.
 */
package com.oblato.zozo.activity.home;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

/**
 * 
筛选面板
 */
@EActivity(R.layout.b3_1_activity_filter)
@OptionsMenu(R.menu.menu_common_ok)
public class B3_1_FilterActivity extends BackActivity {

	/**
	 * These values double as indexes into showsex's button array, so they must stay 0, 1, 2 in the
	 * same order as sex_girl, sex_boy, sex_none.
	 */
	public static final int PFS_GIRL = 0;
	public static final int PFS_BOY = 1;
	public static final int PFS_ALL = 2;

	/**
	 * These likewise index showtime's array in the order 15m, 1h, 1d, 3d.
	 */
	public static final int PFT_15M = 0;
	public static final int PFT_1H = 1;
	public static final int PFT_1D = 2;
	public static final int PFT_3D = 3;

	@Extra
	int filter_sex = PFS_ALL;
	@Extra
	int filter_time = PFT_3D;

	/**
	 * Keys under which the caller reads the two choices from the result intent.
	 */
	public static final String EXTRA_SEXVALUE = "sex";
	public static final String EXTRA_TIMEVALUE = "time";

	@ViewById
	Button sex_girl, sex_boy, sex_none;
	@ViewById
	Button time_15m, time_1h, time_1d, time_3d;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@AfterViews
	void initView() {
		showsex();
		showtime();
	}

	private void showsex() {
		// The loop visits every constant: the selected one gets green with white text, and the
		// rest get white with dark text. A filter_sex outside 0..2 leaves all three unselected.
		Button[] barry = new Button[] { sex_girl, sex_boy, sex_none };
		for (int i = PFS_GIRL; i <= PFS_ALL; i++) {
			if (filter_sex == i) {
				barry[i].setBackgroundResource(R.drawable.button_round_green);
				barry[i].setTextColor(getResources().getColor(R.color.white));
			} else {
				barry[i].setBackgroundResource(R.drawable.button_round_white);
				barry[i].setTextColor(getResources().getColor(R.color.font_black_content));
			}
		}
	}

	private void showtime() {
		Button[] barry = new Button[] { time_15m, time_1h, time_1d, time_3d };
		for (int i = PFT_15M; i <= PFT_3D; i++) {
			if (filter_time == i) {
				barry[i].setBackgroundResource(R.drawable.button_round_green);
				barry[i].setTextColor(getResources().getColor(R.color.white));
			} else {
				barry[i].setBackgroundResource(R.drawable.button_round_white);
				barry[i].setTextColor(getResources().getColor(R.color.font_black_content));
			}
		}
	}

	@Click
	void sex_girl() {
		filter_sex = PFS_GIRL;
		showsex();
	}

	@Click
	void sex_boy() {
		filter_sex = PFS_BOY;
		showsex();
	}

	@Click
	void sex_none() {
		filter_sex = PFS_ALL;
		showsex();
	}

	@Click
	void time_15m() {
		filter_time = PFT_15M;
		showtime();
	}

	@Click
	void time_1h() {
		filter_time = PFT_1H;
		showtime();
	}

	@Click
	void time_1d() {
		filter_time = PFT_1D;
		showtime();
	}

	@Click
	void time_3d() {
		filter_time = PFT_3D;
		showtime();
	}

	@OptionsItem
	void submit() {
		Intent intent = new Intent();
		intent.putExtra(EXTRA_SEXVALUE, filter_sex);
		intent.putExtra(EXTRA_TIMEVALUE, filter_time);
		setResult(RESULT_OK, intent);
		finish();
	}
}
