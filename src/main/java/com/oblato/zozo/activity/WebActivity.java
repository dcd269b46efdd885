/*
 * Shows the url extra in a WebView that keeps each followed link inside itself. The progress bar
 * shows from page start to page finish. The action bar title starts as the url and changes to the
 * page's title once one arrives. The back key steps through the page history before it leaves the
 * screen.
 */
package com.oblato.zozo.activity;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.oblato.zozo.R;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;

/**
 * In-app browser for a link tapped in a chat message (extra "url").
 */
@EActivity(R.layout.activity_web)
public class WebActivity extends BackActivity {

	@Extra
	String url;

	@ViewById
	WebView webView;
	@ViewById
	ProgressBar progressBar;

	@AfterViews
	void init() {
		getSupportActionBar().setTitle(url);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {
				// Links open in this view, not in another browser.
				view.loadUrl(newUrl);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String pageUrl, Bitmap favicon) {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public void onPageFinished(WebView view, String pageUrl) {
				progressBar.setVisibility(View.GONE);
			}
		});
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// A null or empty title leaves the current one, which at first is the url.
				if (title != null && title.length() > 0) {
					getSupportActionBar().setTitle(title);
				}
			}
		});
		webView.loadUrl(url);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only when there is history to go back to; otherwise the normal back handling closes the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Releases the WebView before the activity itself is torn down.
		webView.destroy();
		super.onDestroy();
	}
}
