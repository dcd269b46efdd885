/*
 * Shows the other party's request to cancel an order, with its reason, message and amount, and
 * sends the user's agree or refuse answer for tid to the server. A successful answer hands the
 * order's new status and cancelstatus back under the two EXTRA keys with RESULT_OK and closes the
 * screen. Other outcomes leave the screen open with a toast.
 */
package com.oblato.zozo.activity.shifu;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.Shifu;
import com.oblato.zozo.model.ShifuStop;
import com.loopj.android.http.RequestParams;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

// 查看对方的取消订单申请，同意或拒绝
@EActivity(R.layout.h2_9_1_activity_cancel_view)
public class H2_9_1_CancelViewActivity extends BackActivity {

	@Extra
	ShifuStop sfstop;
	@Extra
	int tid;
	@Extra
	Shifu shifu;

	@ViewById
	TextView reasonvalue;
	@ViewById
	TextView msgvalue;
	@ViewById
	TextView moneyvalue;

	/**
	 * Keys the caller reads from the result Intent.
	 */
	public static final String EXTRA_STATUS = "status";
	public static final String EXTRA_CANCELSTATUS = "cancelstatus";

	/**
	 * Blocks a second answer while one is pending; the callback clears it before anything else.
	 */
	private boolean isSubmitting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@AfterViews
	void initViews() {
		if (sfstop != null) {
			reasonvalue.setText(ShifuStop.getReasonString(sfstop.reason, this));
			msgvalue.setText(sfstop.msg);
			// %d needs money to be an integer type; a value of 50 shows as "50 元".
			moneyvalue.setText(String.format("%d 元", sfstop.money));
		}
	}

	@Click
	void agreeBtn() {
		doWebAnswer(1);
	}

	@Click
	void refuseBtn() {
		doWebAnswer(0);
	}

	/**
	 * agree 1 accepts the other side's cancel request, 0 refuses it. On status 1 the reply's data
	 * holds the order's new status and cancelstatus, which go back to the caller.
	 */
	private void doWebAnswer(int agree) {
		if (isSubmitting) {
			return;
		}
		isSubmitting = true;
		showProgressBar(true);

		RequestParams params = new RequestParams();
		params.put("type", "cancelack");
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		params.put("tid", tid);
		params.put("agree", agree);

		WebMgr.instance().request_Shifu_Template(params, new WebMgrCompletion() {
			@Override
			public void parseJson(JSONObject jsonObj, int errorCode) {
				isSubmitting = false;
				showProgressBar(false);
				if (errorCode == 0) {
					Log.d("[ZOZO]", "H2_9_1_CancelViewActivity cancelack:" + jsonObj.toString());
					// Status 1 with data returns the result; status 1 without data falls through
					// to the network error toast below.
					if (jsonObj.optInt("status") == 1) {
						JSONObject data = jsonObj.optJSONObject("data");
						if (data != null) {
							Intent intent = new Intent();
							intent.putExtra(EXTRA_STATUS, data.optInt("status"));
							intent.putExtra(EXTRA_CANCELSTATUS, data.optInt("cancelstatus"));
							setResult(RESULT_OK, intent);
							finish();
							return;
						}
					} else if (jsonObj.optInt("status") == 404) {
						showMiddleToast(R.string.error_notauth);
						return;
					}
				}
				// Also shown when errorCode is not 0 and for any status other than 1 and 404.
				showMiddleToast(R.string.error_network_error);
			}

			@Override
			public void done() {
			}
		});
	}
}
