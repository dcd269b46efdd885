/*
 * Shows the questions page in a WebView, with an up arrow that closes the activity. The base
 * address comes from the system property "zozo.server", falling back to a fixed host, and
 * "jxapi/questions.html" is appended to it.
 */
package com.oblato.zozo.activity.shifu;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BaseActivity;
import com.oblato.zozo.common.Global;

public class H3_7_QuestionActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.h3_7_activity_question);

		WebView webView = (WebView) findViewById(R.id.webview);
		Global.initWebView(webView);

		// Any exception from loading is discarded, which leaves the WebView empty.
		try {
			webView.loadUrl(System.getProperty("zozo.server", "http://www.host.example/") + "jxapi/questions.html");
		} catch (Exception e) {
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int itemId = item.getItemId();
		// The up arrow finishes this activity, and all other items go to the base class.
		if (itemId == android.R.id.home) {
			this.finish();
			result = true;
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
