/*
 * Shows a single balance transaction entirely from intent extras: type, time, amount, trade number
 * and a linked order id "tdid". An amount containing "+" is drawn green, and any other valid
 * amount uses the normal menu colour. Tapping the order number opens `H1_2_ShifuDetailActivity`
 * for that id when it is positive.
 */
package com.oblato.zozo.activity.shifu;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BaseActivity;
import com.oblato.zozo.activity.util.StringUtil;
import com.oblato.zozo.model.Shifu;

import org.androidannotations.api.SdkVersionHelper;

public class H3_11_SmallChangeDetailActivity extends BaseActivity {

	public TextView tv_tradetype;
	public TextView tv_tradetime;
	public TextView tv_tradeordernumber;
	public TextView tv_ordernumber;
	public TextView tv_tradevalue;
	public TextView tv_tdtype;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.h3_11_activity_smallchangedetail_view);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		tv_tradetype = (TextView) this.findViewById(R.id.tv_tradetype);
		tv_tradetime = (TextView) this.findViewById(R.id.tv_tradetime);
		tv_tradeordernumber = (TextView) this.findViewById(R.id.tv_tradeordernumber);
		tv_ordernumber = (TextView) this.findViewById(R.id.tv_ordernumber);

		tv_tradevalue = (TextView) this.findViewById(R.id.tv_tradevalue);
		tv_tdtype = (TextView) this.findViewById(R.id.tv_tdtype);

		Intent intent = getIntent();

		if (intent == null) {
			finish();
		}

		// The "type" extra fills both `tv_tradetype` and, below, `tv_tdtype`.
		tv_tradetype.setText(intent.getStringExtra("type"));
		tv_tradetime.setText(intent.getStringExtra("time"));

		String money = intent.getStringExtra("money");
		tv_tradevalue.setText(money);
		if (StringUtil.isValid(money) == true) {
			if (money.contains("+") == true) {
				tv_tradevalue.setTextColor(getResources().getColor(R.color.font_green));
			} else {
				tv_tradevalue.setTextColor(getResources().getColor(R.color.menu_normal_color));
			}
		}

		tv_tdtype.setText(intent.getStringExtra("type"));
		tv_tradeordernumber.setText(intent.getStringExtra("ordernumber"));

		// A missing extra yields -1, and the click handler ignores any id of 0 or less.
		final int tdid = intent.getIntExtra("tdid", -1);
		tv_ordernumber.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (tdid > 0) {
					gotoShifuDetail(tdid);
				}
			}
		});

	}

	/**
	 * Passes a `Shifu` carrying only `tid`, with category 0, to the detail screen.
	 */
	private void gotoShifuDetail(int tdid) {
		Intent intent = null;
		int category = 0;

		Shifu shifu = new Shifu();
		shifu.tid = tdid;
		Log.e("[ZOZO]", "gotoShifuDetail:" + tdid);
		intent = new Intent(this, (H1_2_ShifuDetailActivity.class));
		intent.putExtra("shifu", shifu);
		intent.putExtra("category", category);
		startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Only below SDK 5 is the back key routed to `onBackPressed`; the event still reaches the
		// base class afterwards.
		if (SdkVersionHelper.getSdkInt() < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The base class handles the item first; home is treated as back only when it did not
		// consume the item.
		boolean res = super.onOptionsItemSelected(item);
		if (!res) {
			switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				res = true;
				break;
			default:
				break;
			}
		}

		return res;

	}

}
