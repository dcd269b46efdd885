/*
 * Lets the user pick one distance-range filter and a set of service types, then hands both back to
 * the calling screen. The area index and a comma-separated service-id string arrive as extras. The
 * area index chooses which of six buttons is drawn as selected. Choosing services is done on a
 * separate picker screen, whose result replaces the id string and refreshes the label. The OK menu
 * item returns both values as result extras and closes the screen.
 */
package com.oblato.zozo.activity.shifu;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.manager.ShifuServiceTypeMgr;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.h1_3_activity_filter)
@OptionsMenu(R.menu.menu_common_ok)
public class H1_3_FilterActivity extends BackActivity {
	public static final String EXTRA_AREAVALUE="area";
	public static final String EXTRA_SERVICEVALUE="service";
	@Extra
	int filter_area=5;
	@Extra
	String filter_service;
	
	/**
	 * These values also serve as indexes into the button array in showarea, so their order must
	 * match that array.
	 */
	public static final int AF_10=0;
	public static final int AF_100=1;
	public static final int AF_200=2;
	public static final int AF_500=3;
	public static final int AF_CITY=4;
	public static final int AF_NONE=5;
	
	public static final int RESULT_REQUEST_SERVICESEL = 1000;
	
	@ViewById Button area_10km;
	@ViewById Button area_100km;
	@ViewById Button area_200km;
	@ViewById Button area_500km;
	@ViewById Button area_city;
	@ViewById Button area_non;
	@ViewById TextView servicetypevalue;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@AfterViews
	void initViews() {
		// Out-of-range values are reset to AF_NONE so that showarea's array lookup stays in
		// bounds.
		if(filter_area<AF_10 || filter_area>AF_NONE)
		{
			filter_area=AF_NONE;
		}
		showarea();
		showservice();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_REQUEST_SERVICESEL
				&& resultCode == RESULT_OK) {
			// The picker returns the chosen ids as one comma-separated string, which replaces the
			// previous selection.
			String ids=data.getStringExtra("multisel");
			Log.d("[ZOZO]", "onActivityResult IDS:"+ids);
			filter_service=ids;
			showservice();
		}
	}
	
	private void showarea()
	{
		// For example, filter_area 2 turns area_200km green with white text, and the other five
		// buttons turn white.
		Button[] btns={area_10km,area_100km,area_200km,area_500km,area_city,area_non};
		for(int i=0;i<=AF_NONE;i++)
		{
			if(filter_area==i)
			{
				btns[i].setBackgroundResource(R.drawable.button_round_green);
				btns[i].setTextColor(getResources().getColor(R.color.white));
			}
			else
			{
				btns[i].setBackgroundResource(R.drawable.button_round_white);
				btns[i].setTextColor(getResources().getColor(R.color.font_black_content));
			}
		}
	}
	
	private void showservice() {
		// A null or empty selection leaves the label as it is.
		if (filter_service != null && filter_service.length() > 0) {
			String[] ss = filter_service.split(",");
			if (ss != null && ss.length > 0) {
				String disp = "";
				for (int i = 0; i < ss.length; i++) {
					int id = Helper.string2int(ss[i]);
					ShifuServiceTypeMgr.ServiceTypeMapIndex obj = ShifuServiceTypeMgr
							.instance(this).getData(id);
					// Ids whose lookup returns null are skipped, so the label joins with commas
					// only the names that were found.
					if (obj != null) {
						if (disp.length() > 0) {
							disp += ",";
						}
						disp += obj.second;
					}
				}
				servicetypevalue.setText(disp);
			}
		}
	}
	
	@Click
	void area_10km() {
		filter_area=AF_10;
		showarea();
	}

	@Click
	void area_100km() {
		filter_area=AF_100;
		showarea();
	}
	
	@Click
	void area_200km() {
		filter_area=AF_200;
		showarea();
	}
	
	@Click
	void area_500km() {
		filter_area=AF_500;
		showarea();
	}
	
	@Click
	void area_city() {
		filter_area=AF_CITY;
		showarea();
	}
	
	@Click
	void area_non() {
		filter_area=AF_NONE;
		showarea();
	}
	
	@Click
	void servicetype() {
		Intent intent = new Intent(this,
				H9_ServiceSelActivity.class);
		intent.putExtra("multisel", true);
		// Passes the current ids so the picker can start from the existing selection.
		intent.putExtra("servicesel", filter_service);
		startActivityForResult(intent, RESULT_REQUEST_SERVICESEL);
	}

	@OptionsItem
	void submit() {
		Intent mIntent = new Intent();
		// The area goes back as an int and the services as the raw id string, which may be null.
		mIntent.putExtra(EXTRA_AREAVALUE, filter_area);
		mIntent.putExtra(EXTRA_SERVICEVALUE,filter_service);
		setResult(RESULT_OK, mIntent);
		finish();
	}
}
