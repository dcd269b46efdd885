/*
 * Form for creating a department or, with editMode set, changing an existing one: its name, its
 * parent and the staff member in charge. initViews fills the fields from editDepart or from
 * initfid. The parent and charger rows open picker screens whose results arrive in
 * onActivityResult. submit sends a createdept or modidept request through WebMgr. A successful
 * reply updates the company held by Login, rebuilds its organisation tree and finishes with
 * RESULT_OK; tDepart is the working state all these steps read and change.
 */
package com.oblato.zozo.activity.work;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.comdb.entity.TDepart;
import com.oblato.zozo.comdb.entity.TStaff;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.loopj.android.http.RequestParams;

import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.OptionsMenu;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.g5_2_activity_add_org)
@OptionsMenu({R.menu.menu_common_save})
public class G5_2_AddOrgActivity extends BackActivity {
	@ViewById
	TextView departvalue,chargervalue;
	@ViewById
	EditText namevalue;
	@Extra
	boolean editMode;
	@Extra
	int initfid;
	// The department being edited; it is required when editMode is true, and on save it is used to
	// tell whether the parent changed.
	@Extra
	TDepart editDepart;
	// Working department that the form edits and the request is built from.
	private TDepart tDepart;
	private final int RESULT_REQUEST_DEPART = 1000;
	private final int RESULT_REQUEST_CHARGER = 1001;
	// Set while a request is pending so further taps on save are ignored; it is cleared in the
	// response callback.
	private boolean issubmitting = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@AfterViews
	void initViews(){
		String departname = "";
		if (editMode){
			// Edit mode without a department to edit closes the screen at once.
			if (editDepart==null){
				Log.e("[ZOZO","参数错误");
				finish();
				return;
			}
			tDepart = new TDepart(editDepart);
			departname = getDepartName(tDepart.getFid());
			getSupportActionBar().setTitle(R.string.title_company_depart_edit);
		}else {
			tDepart = TDepart.safeGetATDepart();
			tDepart.setFid(initfid);
			departname = getDepartName(initfid);
			getSupportActionBar().setTitle(R.string.title_company_depart_add);
		}
		namevalue.setText(tDepart.getName());
		// If no department matches the parent id, the company name is shown and fid is reset to 0,
		// so the parent sent later is one that resolved, or 0.
		if (departname.length()==0) {
			departname = Login.instance().getCompany().comname;
			tDepart.setFid(0);
		}
		departvalue.setText(departname);
		// charger
		String charger = "";
		// A globalkey of 0 or less means no charger; a key not found in the staff map is also
		// reset to 0 and shown as not set.
		if (tDepart.getGlobalkey()>0){
			Map<Long, TStaff> staffMap = Login.instance().getCompany().staffMap();
			if (staffMap!=null){
				TStaff tStaff = staffMap.get(tDepart.getGlobalkey());
				if (tStaff!=null){
					charger = tStaff.getName();
				}
			}
		}
		if (charger.length()==0){
			tDepart.setGlobalkey(0);
			charger = getString(R.string.common_edit_notset);
		}
		chargervalue.setText(charger);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == RESULT_REQUEST_DEPART) {
			if (resultCode == RESULT_OK) {
				// The picker's chosen parent comes back under "depart", or 0 if absent.
				int fid = data.getIntExtra("depart",0);
				// In edit mode a department can't be picked as its own parent; the toast shows and
				// fid is kept.
				if (editMode&&fid==tDepart.getDid()){ // 自己
					showMiddleToast(R.string.company_error_fid_isme);
				}else {
					tDepart.setFid(fid);
					String departname = getDepartName(fid);
					if (departname.length()==0){
						departname = Login.instance().getCompany().comname;
						tDepart.setFid(0);
					}
					departvalue.setText(departname);
				}
			}
		} else if (requestCode == RESULT_REQUEST_CHARGER) {
			if (resultCode == RESULT_OK) {
				// Only a positive key that matches a known staff member replaces the charger;
				// otherwise the previous one stays.
				long gk = data.getLongExtra("globalkey",0);
				if (gk>0){
					TStaff staff = Login.instance().getCompany().queryAStaff(gk);
					if (staff!=null){
						chargervalue.setText(staff.getName());
						tDepart.setGlobalkey(gk);
					}
				}
			}
		}
	}
	@Click
	void depart(){
		// Opens the parent picker with the current fid.
		G5_1_DepartSelActivity_.intent(this).curFid(tDepart.getFid()).startForResult(RESULT_REQUEST_DEPART);
	}
	@Click
	void charger(){
		Intent intent = new Intent(this,G5_6_StaffSelActivity.class);
		startActivityForResult(intent,RESULT_REQUEST_CHARGER);
	}
	@OptionsItem
	void submit(){
		if (editMode){
			doEditDepart();
		}else {
			doAddDepart();
		}
	}

	// Searches the company's department list for a did equal to fid; returns "" when the list is
	// null, empty or has no match, which callers treat as the company itself.
	private String getDepartName(int fid){
		String departname = "";
		List<TDepart> departs = Login.instance().getCompany().departsList();
		if (departs!=null&&departs.size()>0){
			for (TDepart d:departs){
				if (d.getDid()==fid){
					departname = d.getName();
					break;
				}
			}
		}
		return departname;
	}
	private void doAddDepart(){
		if (issubmitting) return;
		// The name is trimmed, and an empty one is rejected before issubmitting is set, so the
		// form stays usable.
		String name = namevalue.getText().toString().trim();
		if (name.length()==0){
			showMiddleToast(R.string.company_depart_edit_name_null);
			return;
		}
		tDepart.setName(name);
		issubmitting = true;
		showProgressBar(true);
		RequestParams params = new RequestParams();
		params.put("type", "createdept");
		params.put("globalkey",Login.instance().globalkey);
		params.put("session",Login.instance().websession);
		params.put("comid",Login.instance().getCompany().comid);
		params.put("mgrpwd",Login.instance().getCompany().passwd);
		params.put("name",name);
		params.put("friendgk",tDepart.getGlobalkey());
		params.put("fid",tDepart.getFid());
		// Sends the session, company id and manager password along with the new name, the charger
		// (friendgk) and the parent (fid).
		WebMgr.instance().request_CompanyAction(params, new WebMgrCompletion() {
			@Override
			public void parseJson(JSONObject json, int error) {
				issubmitting = false;
				showProgressBar(false);
				// A transport error, or any status other than 1, 404 or 200, falls through to the
				// generic failure toast.
				if (error==0){
					int status = json.optInt("status");
					Log.d("[ZOZO]","status="+status);
					if (status==1){ // ok
						// The id of the new department is read from "data" and also used as its
						// sequence value before it is added to the company data.
						int did = json.optInt("data");
						// add to list
						tDepart.setDid(did);
						tDepart.setSeq(did);
						Login.instance().getCompany().addADepartWithVerUp(tDepart);
						// update tree
						Login.instance().getCompany().rebuildOrg();
						// result
						showMiddleToast(R.string.company_depart_add_submit_ok);
						Intent intent = new Intent();
						setResult(RESULT_OK,intent);
						finish();
						return;
					}else if (status==404){
						showMiddleToast(R.string.error_notauth);
						return;
					}else if (status==200){ // mgrpwd error
						showMiddleToast(R.string.company_error_mgrpwd);
						return;
					}
				}
				showButtomToast(R.string.company_depart_add_submit_failed);
			}
			@Override
			public void done() {
			}
		});
	}
	private void doEditDepart(){
		if (issubmitting) return;
		String name = namevalue.getText().toString().trim();
		if (name.length()==0){
			showMiddleToast(R.string.company_depart_edit_name_null);
			return;
		}
		tDepart.setName(name);
		issubmitting = true;
		showProgressBar(true);
		// order num change?
		boolean fadjustorder = false;
		String didlist = "";
		// Reordering is prepared only when the parent changed: the ids of the new parent's
		// children are listed, then this one, e.g. children 4 and 9 with did 12 give "4,9,12".
		if (tDepart.getFid()!=editDepart.getFid()){
			TDepart tpDepart = Login.instance().getCompany().queryADepart(tDepart.getFid()); // 新的父节点
			// If the new parent is not found or has no children, no seq is sent and adjustorder
			// stays false.
			if (tpDepart!=null&&(tpDepart.departs!=null && tpDepart.departs.size()>0)){ // 有同级，调整
				fadjustorder = true;
				for (int i=0;i<tpDepart.departs.size();i++){
					TDepart d = tpDepart.departs.get(i);
					// Null entries in the child list are skipped.
					if (d==null) continue;
					if (didlist.length()>0) didlist+=",";
					didlist += d.getDid();
				}
				if (didlist.length()>0) didlist+=",";
				didlist += tDepart.getDid();
			}
		}
		RequestParams params = new RequestParams();
		params.put("type", "modidept");
		params.put("globalkey",Login.instance().globalkey);
		params.put("session",Login.instance().websession);
		params.put("comid",Login.instance().getCompany().comid);
		params.put("mgrpwd",Login.instance().getCompany().passwd);
		params.put("name",name);
		params.put("friendgk",tDepart.getGlobalkey());
		params.put("fid",tDepart.getFid());
		params.put("did",tDepart.getDid());
		if (fadjustorder&&didlist.length()>0)
			params.put("seq",didlist);  // 新的父节点下同级节点ID，用逗号分隔"did1,did2,did3.."
		else
			fadjustorder = false;
		// Final copy so the callback can read the reorder decision made above.
		final boolean adjustorder = fadjustorder;
		WebMgr.instance().request_CompanyAction(params, new WebMgrCompletion() {
			@Override
			public void parseJson(JSONObject json, int error) {
				issubmitting = false;
				showProgressBar(false);
				if (error==0){
					int status = json.optInt("status");
					Log.d("[ZOZO]","status="+status);
					// On status 1 the local company data is updated with the edited department,
					// passing adjustorder, and the tree is rebuilt before finishing with
					// RESULT_OK.
					if (status==1){ // ok
						// update in list
						Login.instance().getCompany().editADepartWithVerUp(tDepart,adjustorder);
						// update tree
						Login.instance().getCompany().rebuildOrg();
						// result
						showMiddleToast(R.string.company_depart_edit_submit_ok);
						Intent intent = new Intent();
						setResult(RESULT_OK,intent);
						finish();
						return;
					}else if (status==404){
						showMiddleToast(R.string.error_notauth);
						return;
					}else if (status==200){ // mgrpwd error
						showMiddleToast(R.string.company_error_mgrpwd);
						return;
					}
				}
				showButtomToast(R.string.company_depart_edit_submit_failed);
			}
			@Override
			public void done() {
			}
		});
	}
}
