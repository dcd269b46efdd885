package com.oblato.zozo.activity;

import android.os.Bundle;

import com.oblato.zozo.R;

/**
 * The terms of service, opened from the registration screen.
 */
public class A2_1_TermsActivity extends BackActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a2_1_activity_terms);
		getSupportActionBar().setTitle(R.string.title_activity_terms);
	}
}
