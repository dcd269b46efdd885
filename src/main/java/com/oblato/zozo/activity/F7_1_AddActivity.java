/*
 * Form that creates a new Fapiao or edits one passed in with editmode set. In edit mode, initViews
 * copies the passed record into curFapiao and fills the fields. Both the save menu item and the
 * back-button "save" choice lead to doSubmit. doSubmit checks the required fields, copies them
 * into curFapiao and sends an add or update request through WebMgr.request_Fapiao. On success, the
 * record returned by the server is parsed into curFapiao and handed back to the caller with
 * RESULT_OK under EXTRA_FAPIAOVALUE. The submitting flag, shared between doSubmit and the response
 * callback, blocks a second request while one is pending.
 */
package com.oblato.zozo.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;

import com.oblato.zozo.R;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Fapiao;
import com.oblato.zozo.model.Login;
import com.loopj.android.http.RequestParams;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.f7_1_activity_add)
@OptionsMenu(R.menu.menu_common_save)
public class F7_1_AddActivity extends BackActivity {
	/**
	 * Intent extra key under which the saved Fapiao is returned to the caller.
	 */
	public final static String EXTRA_FAPIAOVALUE = "fapiao";

	@Extra
	boolean editmode = false;

	@Extra
	Fapiao editFapiao;

	/**
	 * Working copy that is sent and returned; in edit mode it carries the fid used by the update
	 * request.
	 */
	private Fapiao curFapiao = new Fapiao();

	@ViewById
	EditText namevalue;

	@ViewById
	EditText addrvalue;

	@ViewById
	EditText swdjvalue;

	@ViewById
	EditText bankvalue;

	@ViewById
	EditText banknovalue;

	@ViewById
	EditText officevalue;

	@ViewById
	EditText telvalue;

	@ViewById
	EditText contactvalue;

	@ViewById
	EditText phonevalue;

	@ViewById
	EditText memovalue;
	
	/**
	 * True from the moment a request is sent until its response arrives in parseJson.
	 */
	private boolean submitting = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@AfterViews
	void initViews() {
		if (editmode) {
			getSupportActionBar().setTitle(R.string.title_fapiao_edit);
		} else {
			getSupportActionBar().setTitle(R.string.title_fapiao_add);
		}

		// The title follows editmode alone, but the fields are only filled when an edit record was
		// actually supplied.
		if (editmode && editFapiao != null) {
			curFapiao.fromFapiao(editFapiao);
			updateViews();
		}
	}
	
	@Override
	public void onBackPressed() {
		// When the form has changes, the user chooses between save, which runs doSubmit and closes
		// only after a successful response, and discard, which finishes at once; with no changes,
		// back behaves normally.
		if(checkChanged()) {
			String saveHint;
			if(editmode){
				saveHint = getString(R.string.fapiao_edit_save_changed_ask);
			}else{
				saveHint = getString(R.string.fapiao_add_save_changed_ask);
			}
			saveHint = getString(R.string.common_save_changed_ask);
			showDialog(getString(R.string.dlg_title_hint), saveHint, 
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							doSubmit();
						}
					}, 
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					}, 
					getString(R.string.btn_dialog_save), getString(R.string.btn_dialog_discard));
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Only non-empty values are written, so blank fields keep whatever the layout shows by
	 * default.
	 */
	void updateViews() {
		if (curFapiao.comname != null && curFapiao.comname.length() > 0) {
			namevalue.setText(curFapiao.comname);
		}

		if (curFapiao.addr != null && curFapiao.addr.length() > 0) {
			addrvalue.setText(curFapiao.addr);
		}

		if (curFapiao.swdjhao != null && curFapiao.swdjhao.length() > 0) {
			swdjvalue.setText(curFapiao.swdjhao);
		}

		if (curFapiao.bankname != null && curFapiao.bankname.length() > 0) {
			bankvalue.setText(curFapiao.bankname);
		}

		if (curFapiao.bankcardno != null && curFapiao.bankcardno.length() > 0) {
			banknovalue.setText(curFapiao.bankcardno);
		}

		if (curFapiao.office != null && curFapiao.office.length() > 0) {
			officevalue.setText(curFapiao.office);
		}

		if (curFapiao.telphone != null && curFapiao.telphone.length() > 0) {
			telvalue.setText(curFapiao.telphone);
		}

		if (curFapiao.contact != null && curFapiao.contact.length() > 0) {
			contactvalue.setText(curFapiao.contact);
		}

		if (curFapiao.phone != null && curFapiao.phone.length() > 0) {
			phonevalue.setText(curFapiao.phone);
		}

		if (curFapiao.memo != null && curFapiao.memo.length() > 0) {
			memovalue.setText(curFapiao.memo);
		}
	}

	@OptionsItem
	void submit() {
		// An unchanged edit only shows a toast; in add mode the request always goes ahead and
		// doSubmit's checks catch empty fields.
		if (editmode && !checkChanged()) {
			showMiddleToast(R.string.common_save_notchange_ask);
			return;
		}

		doSubmit();
	}
	
	/**
	 * In edit mode, each trimmed field is compared with the original record, and any difference
	 * counts as a change; a null original field also counts, because "".equals(null) is false. In
	 * add mode, any non-empty field counts as a change.
	 */
	private boolean checkChanged() {
		String comname = namevalue.getText().toString().trim();
		String addr = addrvalue.getText().toString().trim();
		String swdj = swdjvalue.getText().toString().trim();
		String bank = bankvalue.getText().toString().trim();
		String bankno = banknovalue.getText().toString().trim();
		String office = officevalue.getText().toString().trim();
		String tel = telvalue.getText().toString().trim();
		String contact = contactvalue.getText().toString().trim();
		String phone = phonevalue.getText().toString().trim();
		String memo = memovalue.getText().toString().trim();

		boolean changed = false;

		if (editmode && editFapiao != null) {
			// The changed == false guard skips the remaining comparisons once one mismatch is
			// found.
			if((changed == false) && !comname.equals(editFapiao.comname)) { changed = true; };
			if((changed == false) && !addr.equals(editFapiao.addr)) { changed = true; };
			if((changed == false) && !swdj.equals(editFapiao.swdjhao)) { changed = true; };
			if((changed == false) && !bank.equals(editFapiao.bankname)) { changed = true; };
			if((changed == false) && !bankno.equals(editFapiao.bankcardno)) { changed = true; };
			if((changed == false) && !office.equals(editFapiao.office)) { changed = true; };
			if((changed == false) && !tel.equals(editFapiao.telphone)) { changed = true; };
			if((changed == false) && !contact.equals(editFapiao.contact)) { changed = true; };
			if((changed == false) && !phone.equals(editFapiao.phone)) { changed = true; };
			if((changed == false) && !memo.equals(editFapiao.memo)) { changed = true; };
		}
		else {
			if(comname.length() > 0 
					|| addr.length() > 0 
					|| swdj.length() > 0
					|| bank.length() > 0
					|| bankno.length() > 0
					|| office.length() > 0
					|| tel.length() > 0
					|| contact.length() > 0
					|| phone.length() > 0
					|| memo.length() > 0 ) {
				changed = true;
			}			
		}
		return changed;
	}
	
	void doSubmit() {
		String comname = namevalue.getText().toString().trim();
		String addr = addrvalue.getText().toString().trim();
		String swdj = swdjvalue.getText().toString().trim();
		String bank = bankvalue.getText().toString().trim();
		String bankno = banknovalue.getText().toString().trim();
		String office = officevalue.getText().toString().trim();
		String tel = telvalue.getText().toString().trim();
		String contact = contactvalue.getText().toString().trim();
		String phone = phonevalue.getText().toString().trim();
		String memo = memovalue.getText().toString().trim();

		// Required fields are checked in form order, and the first empty one shows its own prompt
		// and stops the submit; memo is the only optional field.
		if (comname.length() == 0) {
			showMiddleToast("请输入企业名称。");
			return;
		}

		if (addr.length() == 0) {
			showMiddleToast("请填写发票邮寄地址。");
			return;
		}

		if (swdj.length() == 0) {
			showMiddleToast("请填写税务登记号。");
			return;
		}

		if (bank.length() == 0) {
			showMiddleToast("请填写开户银行。");
			return;
		}

		if (bankno.length() == 0) {
			showMiddleToast("请填写银行账号。");
			return;
		}

		if (office.length() == 0) {
			showMiddleToast("请填写单位地址。");
			return;
		}

		if (tel.length() == 0) {
			showMiddleToast("请填写单位电话。");
			return;
		}

		if (contact.length() == 0) {
			showMiddleToast("请填写收件人。");
			return;
		}

		if (phone.length() == 0) {
			showMiddleToast("请填写收件人电话。");
			return;
		}

		// curFapiao is updated before the request, so it holds the entered values even if the
		// request fails.
		curFapiao.comname = comname;
		curFapiao.addr = addr;
		curFapiao.swdjhao = swdj;
		curFapiao.bankname = bank;
		curFapiao.bankcardno = bankno;
		curFapiao.office = office;
		curFapiao.telphone = tel;
		curFapiao.contact = contact;
		curFapiao.phone = phone;
		curFapiao.memo = memo;

		// While a request is pending, a repeated call passes validation but sends nothing.
		if(submitting == false) {
			submitting = true;
			showProgressBar(true);
			
			// request
			RequestParams params = new RequestParams();
			
			// An update also sends the existing record's fid, while an add has none.
			if(editmode){
				params.put("type", "updatefapiao");
				params.put("fid", curFapiao.fid);
			}else{
				params.put("type", "addfapiao");
			}
			
			// The logged-in user's global key and web session are attached to every add or update.
			params.put("globalkey", Login.instance().globalkey);
			params.put("session", Login.instance().websession);
			params.put("comname", comname);
			params.put("swdjhao", swdj);
			params.put("bankname", bank);
			params.put("bankcardno", bankno);
			params.put("office", office);
			params.put("addr", addr);
			params.put("contact", contact);
			params.put("telphone", tel);
			params.put("phone", phone);
			params.put("memo", memo);
			WebMgr.instance().request_Fapiao(params, new WebMgrCompletion() {
				@Override
				public void parseJson(JSONObject json, int error) {
					// The flag and progress bar are reset on every response, before the result is
					// examined.
					submitting = false;
					showProgressBar(false);
					if(error == 0) {
						int status = json.optInt("status");
						Log.d("[ZOZO]", "request_Fapiao:" + json.toString());
						// Only status 1 with a data object counts as success. Status 1 without
						// data, any other status apart from 514, and any non-zero error all end in
						// the network-error toast.
						if (status == 1) {
							JSONObject fpObject = json.optJSONObject("data");
							if (fpObject != null) {

								curFapiao.fromJson(fpObject);

								Intent intent = new Intent();
								intent.putExtra(EXTRA_FAPIAOVALUE, curFapiao);
								setResult(Activity.RESULT_OK, intent);
								finish();
								return;
							}
						}else if (status == 0x202){//514
							F7_1_AddActivity.this.showMiddleToast(R.string.fapiao_exceed_max);
							return;
						}
					}
					F7_1_AddActivity.this.showMiddleToast(R.string.error_network_error);
				}
				// No extra work is done once the request completes.
				@Override
				public void done() {
	
				}
			});
		}
	}
}
