/*
 * Lets the user write a friend request to the user passed in as an extra, pick the contact group
 * the friend will go in, and send it. The text field is prefilled and capped at MAXWORDS
 * characters by the watcher, and the chosen group comes back from the group picker through
 * onActivityResult. On submit, sendAuth asks the server for a token, then builds a local request
 * record and hands it to MsgMgr for delivery before closing the screen.
 */
package com.oblato.zozo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.common.enter.SimpleTextWatcher;
import com.oblato.zozo.db.entity.TAddFriend;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.User;
import com.loopj.android.http.RequestParams;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.d2_2_activity_auth_friend)
@OptionsMenu(R.menu.menu_common_ok)
public class D2_2_AuthFriendActivity extends BackActivity {
	/**
	 * The counter text in the watcher hardcodes "/40", so it must be changed together with this
	 * limit.
	 */
	private static final int MAXWORDS = 40;
	public static final int REQUEST_SELGROUP = 102;
	@ViewById
	EditText editview;
	@ViewById
	TextView groupname;
	@ViewById
	TextView countview;
	@Extra
	User curUser;
	
	/**
	 * Row last chosen in the group picker; it is passed back as curSel so the picker reopens on
	 * that row.
	 */
	private int groupSelRow = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@AfterViews
	void initView() {	
		// Until the user picks a group, the request defaults to group type 1 with the commercial
		// group's label.
		gtypeSel = 1;
		gtypeName = getString(R.string.contactgroup_commerical);		
		groupname.setText(gtypeName);

		editview.setText(getString(R.string.af_auth_me) + Login.instance().curLoginUser.name);
		editview.addTextChangedListener(textWatcher);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SELGROUP: {
			if (resultCode == RESULT_OK && data != null) {
				// If the picker omits "gtype", this falls back to 0, which is then sent as the
				// group type.
				gtypeSel = data.getShortExtra("gtype",(short) 0);
				groupSelRow = data.getIntExtra("row", 0);
				gtypeName = data.getStringExtra("gname");
				groupname.setText(gtypeName);
			}
			break;
		}
		default:
			break;
		}
	}

	@OptionsItem
	void submit() {
		String value = editview.getText().toString().trim();
		// Input is trimmed first, so text made only of whitespace is rejected as empty.
		if (value.length() == 0) {
			showMiddleToast(R.string.af_auth_string_0);
		} else {
			sendAuth(value);
		}
	}
	
	@Click
	void selgroup() {
		D3_2_GroupSelActivity_.intent(this).curSel(groupSelRow).edittag(0L).startForResult(REQUEST_SELGROUP);
	}
	
	private short gtypeSel;
	private String gtypeName;
	private void sendAuth(final String requestString) {
		// With no target user nothing is sent and the screen stays open without feedback.
		if(curUser != null){
			RequestParams params = new RequestParams();
			params.put("type", "queryaddfriend");
			params.put("globalkey", Login.instance().globalkey);
			params.put("session", Login.instance().websession);
			params.put("friendgk", curUser.globalkey);
			params.put("gtype", gtypeSel);
			
			WebMgr.instance().request_addFriendWithBlock(params, new WebMgrCompletion(){
				@Override
				public void parseJson(JSONObject json, int error) {
					// A nonzero transport error ends here silently; only server statuses produce a
					// toast.
					if (error == 0) {
						int status = json.optInt("status");
						if(status == 1) {
							String token = json.optString("data");
							
							// friend request message: token}@$request}@$name}@$avatar
							 String message = String.format("%s%s%s%s%s%s%s", 
									 token,
									 "}@$",
									 requestString,
									 "}@$",
									 Login.instance().curLoginUser.name,
									 "}@$",
									 Login.instance().curLoginUser.avatar);

							 TAddFriend tfm = new TAddFriend();
							 tfm.setFromgk(Login.instance().globalkey);
							 tfm.setTogk(curUser.globalkey);
							 tfm.setName(curUser.getDispName());
							 tfm.setAvatar(curUser.avatar);
							 tfm.setPhone(curUser.phone);
							 tfm.setMessage(message);
							 tfm.setMsgstate((short) 1);
							 tfm.setProgress((short) 2);
							 tfm.setSource((short) 1);
							 tfm.setDir((short) 1);
							 // The send time is stored in whole seconds rather than milliseconds.
							 tfm.setMsgdate(System.currentTimeMillis()/1000);
							 tfm.setBereadtime(0);
							 
							 MsgMgr.instance(D2_2_AuthFriendActivity.this).doSendNotiAddFriend_Message(tfm);
							 showMiddleToast(R.string.af_auth_send_ok);
							 Log.i("[ZOZO]", "friend req :" + requestString);
							
							// The screen closes only after a successful send; on every other
							// status the user can edit and retry.
							finish();
						} else if(status == 202) {
							showMiddleToast(R.string.af_already_send_addrequest);
						}  else if(status == 108) {
							showMiddleToast(R.string.af_exceed_max);
						}  else if(status == 109) {
							showMiddleToast(R.string.af_other_exceed_max);
						} else if(status == 201) {
							showMiddleToast(R.string.web_submit_failed);
						} else {
							showMiddleToast(R.string.web_submit_failed);
						}
					}
				}

				@Override
				public void done() {}});
		}
	}
	
	TextWatcher textWatcher = new SimpleTextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			int editStart = editview.getSelectionStart();
			int editEnd = editview.getSelectionEnd();
			String value = s.toString();
			if (value.length() > MAXWORDS) {
				// When the text grows past the limit, this deletes from just before the cursor to
				// the end of the selection, which drops the character just typed.
				s.delete(editStart - 1, editEnd);
			}
			countview.setText(s.length() + "/40");
		}
	};
}
