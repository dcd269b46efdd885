/*
 * Shows a fixed error layout with an action-bar title taken from the intent's "title" extra; the
 * home button finishes the activity and other menu items go to BaseActivity.
 */
package com.oblato.zozo.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.oblato.zozo.R;

public class CommonErrorActivity extends BaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_common_error_view);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		String title = getIntent().getStringExtra("title");
		getSupportActionBar().setTitle(title);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled=false;
		if (item.getItemId() == android.R.id.home) {
			finish();
			handled=true;
		}else{
			handled=super.onOptionsItemSelected(item);
		}
		return handled;
	}
}
