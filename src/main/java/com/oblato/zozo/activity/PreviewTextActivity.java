package com.oblato.zozo.activity;

import android.os.Bundle;
import android.view.View;

import com.oblato.zozo.R;
import com.oblato.zozo.view.emoji.EmojiconTextView;

/**
 * Full-screen reading of a chat text (extra "content"), opened by a double tap on the message;
 * a tap closes it.
 */
public class PreviewTextActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_preview_text);
		if (getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		EmojiconTextView content = (EmojiconTextView) findViewById(R.id.content);
		content.setText(getIntent().getStringExtra("content"));
		View.OnClickListener close = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		};
		content.setOnClickListener(close);
		findViewById(R.id.contentLayout).setOnClickListener(close);
	}
}
