/*
 * Sets the action bar title and fills the version label with Helper's version string, formatted
 * through the about_version resource.
 */
package com.oblato.zozo.activity;

import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.common.Helper;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * "About" page from Settings: app name and version.
 */
@EActivity(R.layout.activity_about)
public class AboutActivity extends BackActivity {

	@ViewById
	TextView versionName;

	@AfterViews
	void init() {
		getSupportActionBar().setTitle(R.string.title_activity_about);
		versionName.setText(getString(R.string.about_version, Helper.getVersionString(this)));
	}
}
