/*
 * Builds one radio button per report reason. The send menu item then checks that a reason is
 * chosen and posts the login credentials, the extras, the reason id and the content to the server
 * through WebMgr. A reply status of 1 shows a toast and closes the screen; any other outcome shows
 * a failure toast and leaves it open for another try.
 */
package com.oblato.zozo.activity;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.loopj.android.http.RequestParams;
import com.oblato.zozo.R;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

/**
 * Reports a user (reporttype 1) or a tweet (reporttype 2, postid = tweet id) of the user
 * globalkey: a reason from the list, an optional description, sent to report.php.
 */
@EActivity(R.layout.activity_report_illegal)
@OptionsMenu(R.menu.menu_report_illegal)
public class ReportIllegalActivity extends BackActivity {

	@Extra
	int reporttype;
	@Extra
	long postid;
	@Extra
	long globalkey;

	@ViewById
	RadioGroup reasonGroup;
	@ViewById
	EditText descEdit;

	/**
	 * Loaded in init and indexed by reasonid - 1 in send, so its order must match the order of the
	 * buttons.
	 */
	private String[] reasons;
	/**
	 * Set before the request and cleared in its callback, so taps while a report is pending are
	 * ignored.
	 */
	private boolean bSending;

	@AfterViews
	void init() {
		getSupportActionBar().setTitle(R.string.title_activity_report);
		reasons = getResources().getStringArray(R.array.report_reasons);
		for (int i = 0; i < reasons.length; i++) {
			RadioButton rb = new RadioButton(this);
			// Ids start at 1 because getCheckedRadioButtonId returns -1 when nothing is checked;
			// the third reason gets id 3 and maps back to reasons[2].
			rb.setId(i + 1);
			rb.setText(reasons[i]);
			reasonGroup.addView(rb);
		}
	}

	@OptionsItem
	void send() {
		if (bSending) {
			return;
		}
		int reasonid = reasonGroup.getCheckedRadioButtonId();
		if (reasonid <= 0) {
			showMiddleToast(R.string.report_choose_reason);
			return;
		}

		RequestParams params = new RequestParams();
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		params.put("reporttype", reporttype);
		params.put("usergk", globalkey);
		params.put("postid", postid);
		params.put("reasonid", reasonid);
		// The reason's text, a space, then the trimmed description; with no description the
		// content ends in that space.
		params.put("content", reasons[reasonid - 1] + " " + descEdit.getText().toString().trim());

		bSending = true;
		showProgressBar(true, R.string.hint_submiting);
		WebMgr.instance().request_ReportIllegal(params, new WebMgrCompletion() {
			@Override
			public void parseJson(JSONObject json, int error) {
				bSending = false;
				showProgressBar(false);
				// json is read only when error is 0, as the check short-circuits.
				if (error == 0 && json.optInt("status") == 1) {
					showMiddleToast(R.string.report_success);
					finish();
				} else {
					showMiddleToast(R.string.web_submit_failed);
				}
			}

			@Override
			public void done() {
			}
		});
	}
}
