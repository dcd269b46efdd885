/*
 * Shows a cancellation form for the order whose id arrives as the `tid` extra, then posts a
 * "cancelnego" request with the chosen reason, an optional note and an optional amount. `bA` picks
 * which of two reason panels is visible. `onReasonClick` keeps a single selected reason id and
 * redraws the nine check images to match. `initViews` runs after view injection and preselects the
 * first reason of the visible panel. When the server answers with status 1, the screen closes with
 * result -1 and puts the server's cancel status under `EXTRA_CANCELSTATUS`.
 */
package com.oblato.zozo.activity.shifu;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.common.enter.SimpleTextWatcher;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.Shifu;
import com.oblato.zozo.model.ShifuJoin;
import com.loopj.android.http.RequestParams;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

// 师傅取消订单
@EActivity(R.layout.h2_9_activity_cancel)
public class H2_9_CancelActivity extends BackActivity {

	@Extra
	Shifu shifu;
	@Extra
	ShifuJoin shifuJoin;
	/**
	 * Order id, sent as the "tid" request parameter.
	 */
	@Extra
	int tid;
	/**
	 * True shows sideA, whose reasons use ids 0–3 and 9; false shows sideB, whose reasons use ids
	 * 10–12 and 19.
	 */
	@Extra
	boolean bA;

	@ViewById
	View sideA;
	@ViewById
	View sideB;
	@ViewById
	EditText editview;
	@ViewById
	EditText moneyvalue;
	@ViewById
	TextView countview;
	@ViewById
	ImageView cka1;
	@ViewById
	ImageView cka2;
	@ViewById
	ImageView cka3;
	@ViewById
	ImageView cka4;
	@ViewById
	ImageView ckb1;
	@ViewById
	ImageView ckb2;
	@ViewById
	ImageView ckb3;
	@ViewById
	ImageView ckothera;
	@ViewById
	ImageView ckotherb;

	/**
	 * Key in the result intent under which the server's "data" integer is returned to the caller.
	 */
	public static final String EXTRA_CANCELSTATUS = "cancelstatus";

	private final int MAXWORDS = 400;
	
	/**
	 * Blocks a second request while one is pending; it is set before sending and cleared only in
	 * the response callback.
	 */
	private boolean isSubmitting = false;
	/**
	 * Selected reason id; -1 means none, so the first `onReasonClick` call always redraws every
	 * indicator.
	 */
	private int reason = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Caps the note at `MAXWORDS` by deleting the character just before the cursor. For example,
	 * typing a 401st character with the cursor at 401 deletes the range 400–401, and the counter
	 * then reads "400/400".
	 */
	TextWatcher textWatcher = new SimpleTextWatcher() {

		public void afterTextChanged(Editable s) {
			int editStart = editview.getSelectionStart();
			int editEnd = editview.getSelectionEnd();
			String value = s.toString();
			if (value.length() > MAXWORDS) {
				s.delete(editStart - 1, editEnd);
			}
			countview.setText(s.length() + "/" + MAXWORDS);
		}
	};

	@AfterViews
	void initViews() {
		// The watcher is attached before the empty `setText`, so that call fires it and the
		// counter starts as "0/400".
		editview.addTextChangedListener(textWatcher);
		editview.setText("");

		if (bA) {
			sideA.setVisibility(View.VISIBLE);
			sideB.setVisibility(View.GONE);
		} else {
			sideB.setVisibility(View.VISIBLE);
			sideA.setVisibility(View.GONE);
		}

		// The first reason of the shown side is preselected.
		onReasonClick(bA ? 0 : 10);
	}

	/**
	 * AndroidAnnotations binds each handler to the view whose id matches the method name; each one
	 * selects a fixed reason id that `onReasonClick` and the "reasonid" parameter share.
	 */
	@Click
	void chlayouta1() {
		onReasonClick(0);
	}

	@Click
	void chlayouta2() {
		onReasonClick(1);
	}

	@Click
	void chlayouta3() {
		onReasonClick(2);
	}

	@Click
	void chlayouta4() {
		onReasonClick(3);
	}

	@Click
	void chlayoutothera() {
		onReasonClick(9);
	}

	@Click
	void chlayoutb1() {
		onReasonClick(10);
	}

	@Click
	void chlayoutb2() {
		onReasonClick(11);
	}

	@Click
	void chlayoutb3() {
		onReasonClick(12);
	}

	@Click
	void chlayoutotherb() {
		onReasonClick(19);
	}

	@Click
	void submitBtn() {
		// A tap during a pending request is ignored.
		if (isSubmitting == true) {
			return;
		}
		
		String content = editview.getText().toString().trim();
		String moneytext = moneyvalue.getText().toString().trim();

        // An empty amount field sends 0.
        int money = 0;
		if (moneytext.length() > 0) {
            money = Helper.string2int(moneytext);
        }

		// The flag is set before the request, so a fast second tap returns early above.
		isSubmitting = true;
		showProgressBar(true);
		
		RequestParams params = new RequestParams();
		params.put("type", "cancelnego");
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		params.put("tid", tid);
		params.put("reasonid", reason);

		// "reasonmsg" is omitted entirely when the trimmed note is empty.
		if (content.length() > 0) {
			params.put("reasonmsg", content);
		}
		
		params.put("money", money);

		Log.d("[ZOZO]", "H2_9_CancelActivity submitBtn tid:" + tid + " reasonid:" + reason);

		WebMgr.instance().request_Shifu_Template(params, new WebMgrCompletion() {
			@Override
			public void parseJson(JSONObject jsonObj, int errorCode) {
				// The flag and the progress bar are reset for every response; a nonzero errorCode
				// shows nothing further here.
				isSubmitting = false;

				showProgressBar(false);
				
				if (errorCode == 0) {
					Log.d("[ZOZO]", "H2_9_CancelActivity submitBtn:" + jsonObj.toString());
					// Only status 1 counts as success; any other status shows the network error
					// toast and keeps the screen open.
					if (jsonObj.optInt("status") == 1) {
						//服务器返回的取消订单状态
						int cancelstatus = jsonObj.optInt("data");
						
						showMiddleToast(R.string.shifu_cancelorder_step1_success);
						Intent data = new Intent();
						data.putExtra(EXTRA_CANCELSTATUS, cancelstatus);
						// -1 is `Activity.RESULT_OK`.
						setResult(-1, data);
						finish();
					} else {
						showMiddleToast(R.string.error_network_error);
					}
				}
			}

			@Override
			public void done() {
			}
		});

	}

	/**
	 * Does nothing when `idx` is already selected. Otherwise it marks checked only the image whose
	 * id equals `idx` and unchecks the other eight, so an id outside the nine used leaves all of
	 * them unchecked.
	 */
	private void onReasonClick(int idx) {
		if (reason != idx) {
			reason = idx;

			if (reason == 0)
				cka1.setImageResource(R.drawable.checkbox_circle_checked);
			else
				cka1.setImageResource(R.drawable.checkbox_circle_unchecked);
			if (reason == 1)
				cka2.setImageResource(R.drawable.checkbox_circle_checked);
			else
				cka2.setImageResource(R.drawable.checkbox_circle_unchecked);
			if (reason == 2)
				cka3.setImageResource(R.drawable.checkbox_circle_checked);
			else
				cka3.setImageResource(R.drawable.checkbox_circle_unchecked);
			if (reason == 3)
				cka4.setImageResource(R.drawable.checkbox_circle_checked);
			else
				cka4.setImageResource(R.drawable.checkbox_circle_unchecked);
			if (reason == 9)
				ckothera.setImageResource(R.drawable.checkbox_circle_checked);
			else
				ckothera.setImageResource(R.drawable.checkbox_circle_unchecked);
			if (reason == 10)
				ckb1.setImageResource(R.drawable.checkbox_circle_checked);
			else
				ckb1.setImageResource(R.drawable.checkbox_circle_unchecked);
			if (reason == 11)
				ckb2.setImageResource(R.drawable.checkbox_circle_checked);
			else
				ckb2.setImageResource(R.drawable.checkbox_circle_unchecked);
			if (reason == 12)
				ckb3.setImageResource(R.drawable.checkbox_circle_checked);
			else
				ckb3.setImageResource(R.drawable.checkbox_circle_unchecked);
			if (reason == 19)
				ckotherb.setImageResource(R.drawable.checkbox_circle_checked);
			else
				ckotherb.setImageResource(R.drawable.checkbox_circle_unchecked);
		}
	}
}
