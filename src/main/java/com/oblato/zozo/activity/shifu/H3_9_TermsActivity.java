package com.oblato.zozo.activity.shifu;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BaseActivity;

/**
 * Shifu service terms. With extra "showmenu" true the action bar offers "accept", which returns
 * RESULT_OK with boolean "authentication" true (the caller then prompts for verification).
 * Without it the screen only shows the text.
 */
public class H3_9_TermsActivity extends BaseActivity {

	public static final String EXTRA_SHOWMENU = "showmenu";
	public static final String EXTRA_AUTHENTICATION = "authentication";

	private boolean showmenu = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.h3_9_activity_terms);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		showmenu = getIntent().getBooleanExtra(EXTRA_SHOWMENU, false);

		TextView termsView = (TextView) findViewById(R.id.terms);
		termsView.setText(R.string.shifu_terms_content);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (showmenu) {
			getMenuInflater().inflate(R.menu.menu_shifu_terms, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();
		if (itemId == android.R.id.home) {
			this.finish();
			result = true;
		} else if (itemId == R.id.action_accept) {
			Intent intent = new Intent();
			intent.putExtra(EXTRA_AUTHENTICATION, true);
			setResult(RESULT_OK, intent);
			this.finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
