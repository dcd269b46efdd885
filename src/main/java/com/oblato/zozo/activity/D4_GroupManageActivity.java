/*
 * Shows the user's custom contact groups, meaning those with a gtype from 10 to 19 in MsgMgr's
 * cached group array, under a header row of add-group, password-friend, one-key-lock and unlock
 * entries. Adding or renaming a group opens SettingTextActivity_ to get a name, and
 * onActivityResult checks it against the listed groups before sending an add or update request
 * through WebMgr. Removing a group asks for confirmation first. Each accepted server reply is
 * written through MsgMgr, whose completion hides the progress bar and calls refreshUI to rebuild
 * the list. curEditTG carries the long-pressed group from doEditGroup to the edit result, so that
 * result is only meaningful after doEditGroup has run.
 */
package com.oblato.zozo.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblato.zozo.R;
import com.oblato.zozo.db.entity.TContactsGroup;
import com.oblato.zozo.dialog.CustomDialog;
import com.oblato.zozo.interf.DBMgrCompletion;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

//@formatter:off
@EActivity(R.layout.d4_activity_group_manage)
public class D4_GroupManageActivity extends BackActivity implements View.OnClickListener{

	@ViewById ListView groupListView;
	
	private View listHeaderView;
	private View seplistView;
	private ContactsGroupAdapter adapter;
	
	/**
	 * Request codes tell onActivityResult which SettingTextActivity_ launch is returning.
	 */
	private final int RESULT_REQUEST_NEW_GROUP = 1001;
	private final int RESULT_REQUEST_EDIT_GROUP = 1002;
	
	/**
	 * Passed as edittag and read back from the result, so a result is acted on only when its tag
	 * matches the request that opened it.
	 */
	private final int EDITFLAG_NEWGROUP = 1;
	private final int EDITFLAG_EDITGROUP = 2;
	
	/**
	 * Filtered view of the cached groups; the adapter keeps its own copy, so changes here reach
	 * the list only through resetData.
	 */
	private ArrayList<TContactsGroup> dataSource  = new ArrayList<TContactsGroup>();
	
	private String newgroupname;
	
	/**
	 * Group chosen for renaming; set in doEditGroup and read when the edit result arrives. If it
	 * is null, editGroup does nothing.
	 */
	private TContactsGroup curEditTG;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * The header is added before setAdapter because older ListView versions throw when a header is
	 * added after the adapter is set.
	 */
	@AfterViews
	void initView() {
		
		listHeaderView = mInflater.inflate(R.layout.d4_cglist_head, null, false);
		groupListView.addHeaderView(listHeaderView);

		View addgroupView = listHeaderView.findViewById(R.id.addgroup);
		View passwordfriendView = listHeaderView.findViewById(R.id.passwordfriend);
		View onekeylockView = listHeaderView.findViewById(R.id.onekeylock);
		View unlockcontactView = listHeaderView.findViewById(R.id.unlockcontact);
		seplistView = listHeaderView.findViewById(R.id.seplistView);
		loadDataSource();
		adapter = new ContactsGroupAdapter(D4_GroupManageActivity.this, dataSource);
		groupListView.setAdapter(adapter);
		
		// The separator in the header is shown only when at least one group follows it.
		if(dataSource.size() == 0){
			seplistView.setVisibility(View.GONE);
		}else{
			seplistView.setVisibility(View.VISIBLE);
		}
		
		addgroupView.setOnClickListener(this);
		passwordfriendView.setOnClickListener(this);
		onekeylockView.setOnClickListener(this);
		unlockcontactView.setOnClickListener(this);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		
		overridePendingTransition(0, 0);
	}
	
	/**
	 * Copies the list references it is given, so it only changes when resetData is called;
	 * ListView offsets positions for the header, so position 0 here is the first group.
	 */
	private class ContactsGroupAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater = null;

		private ArrayList<TContactsGroup> tgdataSource = new ArrayList<TContactsGroup>();

		public ContactsGroupAdapter(Context context, List<TContactsGroup> cglist) {
			mLayoutInflater = LayoutInflater.from(context);
			
			// A null or empty list leaves the adapter with zero rows.
			if(cglist != null && cglist.size() > 0){
				tgdataSource.clear();
				tgdataSource.addAll(cglist);
			}
		}

		public void resetData(List<TContactsGroup> cglist) {
			tgdataSource.clear();
			if(cglist != null && cglist.size() > 0){
				tgdataSource.addAll(cglist);
			}
		}

		public int getCount() {
			return tgdataSource == null ? 0 : tgdataSource.size();
		}

		public Object getItem(int position) {
			// Out-of-range positions return null instead of throwing.
			return position < getCount() && position >= 0 ? tgdataSource.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			final TContactsGroup tg = tgdataSource.get(position);
			
			if (null == convertView) {
				convertView = mLayoutInflater.inflate(R.layout.list_item_1_text, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.name = (TextView)convertView.findViewById(R.id.title);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			
			viewHolder.name.setText(tg.getName());

			// The listener is set again on every bind, so a recycled row always long-presses the
			// group it currently shows.
			convertView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					onTGLongPressed(tg);
					return true;
				}
			});
			
			return convertView;
		}
		
		final class ViewHolder {
			TextView name;
		}
	}
	
	/**
	 * Keeps only gtype 10 to 19 inclusive, in cache order; for example 12 is listed while 5 and 40
	 * are not.
	 */
	private void loadDataSource(){
		dataSource.clear();
		
		if(MsgMgr.instance(this)._groupsArray.size() > 0){
			for(TContactsGroup tg : MsgMgr.instance(this)._groupsArray){
				if(tg.getGtype() >= 10 && tg.getGtype() <= 19){
					dataSource.add(tg);
				}
			}
		}
	}
	
	private void refreshUI(){
		loadDataSource();
		if(dataSource.size() == 0){
			seplistView.setVisibility(View.GONE);
		}else{
			seplistView.setVisibility(View.VISIBLE);
		}
		adapter.resetData(dataSource);
		adapter.notifyDataSetChanged();
	}
	
	private void onTGLongPressed(final TContactsGroup tg){
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		// Index 0 of contactgroup_pop_menu edits the group and index 1 removes it; any other index
		// does nothing.
		builder.setItems(R.array.contactgroup_pop_menu, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(which == 0){
					doEditGroup(tg);
				}else if(which == 1){
					doRemoveGroup(tg);
				}
			}
		});

		AlertDialog dialog = builder.show();

		// Styling is applied after show(), once the dialog's views exist.
		CustomDialog.dialogTitleLineColor(this, dialog);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if(requestCode == RESULT_REQUEST_NEW_GROUP) {
			if(resultCode == RESULT_OK && data != null) {
				String value = data.getStringExtra("editvalue");
				int tag = data.getIntExtra("edittag", 0);

				if (tag == EDITFLAG_NEWGROUP) {
					// The name is trimmed, and a blank name is dropped without any message.
					value = value.trim();
					if(value.length() > 0) {
						// The duplicate check is exact and case-sensitive, and it only covers
						// groups in the 10 to 19 range.
						for (TContactsGroup tg : dataSource) {
							if (tg.getName().equals(value)) {
								showMiddleToast(R.string.cgm_hint_samename);
								return;
							}
						}
						addNewGroup(value);
					}
				}
			}
		}else if(requestCode == RESULT_REQUEST_EDIT_GROUP) {
			if(resultCode == RESULT_OK && data != null) {
				String value = data.getStringExtra("editvalue");
				int tag = data.getIntExtra("edittag", 0);

				if (tag == EDITFLAG_EDITGROUP) {
					value = value.trim();
					if(value.length() > 0) {
						for (TContactsGroup tg : dataSource) {
							// The group being renamed is skipped by gtype, so saving its current
							// name again is not reported as a duplicate and still sends an update.
							if (curEditTG != null && tg.getGtype() == curEditTG.getGtype()) continue;
							if (tg.getName().equals(value)) {
								showMiddleToast(R.string.cgm_hint_samename);
								return;
							}
						}
						editGroup(curEditTG, value);
					}
				}
			}
		}
	}
	
	/**
	 * The progress bar stays up until a reply arrives; every branch below hides it, and on success
	 * that happens only after the local store finishes.
	 */
	private void addNewGroup(final String gname){
		showProgressBar(true, R.string.cgm_adding_newgroup);

		RequestParams params = new RequestParams();
		params.put("type", "addgroup");
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		params.put("groupname", gname);
		params.put("isprivate", 0);
		WebMgr.instance().request_ContactsGroupAction(params, new WebMgrCompletion() {
			
			@Override
			public void parseJson(JSONObject json, int error) {
				boolean bShowError = false;
				if (error == 0) {
					int status = json.optInt("status");
					if(status == 1) {
						// The server returns the new group's gtype in "data"; a value of zero or
						// less, including a missing field, is treated as a failure. A new group
						// starts at version 1.
						short gtype = (short)json.optInt("data");
						if(gtype > 0){
							TContactsGroup tg = new TContactsGroup();
							tg.setGtype(gtype);
							tg.setName(gname);
							tg.setMemo("");
							tg.setVer(1);
							MsgMgr.instance(D4_GroupManageActivity.this).addAContactGroup(tg, new DBMgrCompletion() {
								@Override
								public void DBMgrCompletionHandler(
										DBCompletionResultType result, Object msgobj,
										int error) {
									showProgressBar(false);
									refreshUI();
								}
							});
						}else{
							bShowError = true;
						}
					} else if(status == 110) {
						showProgressBar(false);
						showMiddleToast(R.string.cgm_error_maxgroup);
					} else if(status == 113) {
						showProgressBar(false);
						showMiddleToast(R.string.cgm_error_samename);
					}else{
						bShowError = true;
					}
				}else{
					bShowError = true;
				}
				
				if(bShowError){
					showProgressBar(false);
					showMiddleToast(R.string.web_submit_failed);
				}
			}
			
			@Override
			public void done() {
			}
		});
	}
	
	/**
	 * Does nothing when g is null; otherwise the rename goes to the server, and only after the
	 * server accepts it is the local copy changed and saved.
	 */
	private void editGroup(final TContactsGroup g, final String name){
		if (g != null) {
			showProgressBar(true, R.string.cgm_editing_group);

			RequestParams params = new RequestParams();
			params.put("type", "updategroup");
			params.put("globalkey", Login.instance().globalkey);
			params.put("session", Login.instance().websession);
			params.put("gtype", g.getGtype());
			params.put("groupname", name);
			WebMgr.instance().request_ContactsGroupAction(params, new WebMgrCompletion() {

				@Override
				public void parseJson(JSONObject json, int error) {
					boolean bShowError = false;
					if (error == 0) {
						int status = json.optInt("status");
						// Status 111 is handled the same as status 1.
						if (status == 1 || status == 111) {
							// g is the same object held in MsgMgr's group array, because only
							// references were copied into the lists, so the new name and version
							// are visible before the store call completes.
							g.setName(name);
							g.setVer(g.getVer() + 1);
							MsgMgr.instance(D4_GroupManageActivity.this).updateAContactGroup(g, new DBMgrCompletion() {
								@Override
								public void DBMgrCompletionHandler(
										DBCompletionResultType result,
										Object msgobj, int error) {
									showProgressBar(false);
									refreshUI();
								}
							});
						} else {
							bShowError = true;
						}
					} else {
						bShowError = true;
					}

					if (bShowError) {
						showProgressBar(false);
						showMiddleToast(R.string.web_submit_failed);
					}
				}

				@Override
				public void done() {
				}
			});
		}
	}
	
	/**
	 * Same reply handling as editGroup; the group is dropped from MsgMgr only after the server
	 * accepts the delete.
	 */
	private void removeGroup(final TContactsGroup g){
		showProgressBar(true, R.string.cgm_removing_group);

		RequestParams params = new RequestParams();
		params.put("type", "delgroup");
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		params.put("gtype", g.getGtype());
		WebMgr.instance().request_ContactsGroupAction(params, new WebMgrCompletion() {

			@Override
			public void parseJson(JSONObject json, int error) {
				boolean bShowError = false;
				if (error == 0) {
					int status = json.optInt("status");
					if (status == 1 || status == 111) {
						MsgMgr.instance(D4_GroupManageActivity.this).removeAContactGroup(g, new DBMgrCompletion() {
							@Override
							public void DBMgrCompletionHandler(
									DBCompletionResultType result,
									Object msgobj, int error) {
								showProgressBar(false);
								refreshUI();
							}
						});
					} else {
						bShowError = true;
					}
				} else {
					bShowError = true;
				}

				if (bShowError) {
					showProgressBar(false);
					showMiddleToast(R.string.web_submit_failed);
				}
			}

			@Override
			public void done() {
			}
		});
	}
	
	/**
	 * Opens the text editor prefilled with the current name, limited to 10 words and not allowed
	 * to be empty.
	 */
	private void doEditGroup(TContactsGroup tg){
		if(tg != null){
			curEditTG = tg;
			SettingTextActivity_.intent(this)
				.stTitle(getString(R.string.cgm_editgroup))
				.stHint(getString(R.string.setting_textlen_max10))
				.stValue(tg.getName())
				.stEditTag(EDITFLAG_EDITGROUP)
				.stMaxWords(10)
				.stCanbeNull(false)
				.startForResult(RESULT_REQUEST_EDIT_GROUP);
		}
	}
	
	private void doRemoveGroup(final TContactsGroup tg){
		// Only the confirming button triggers the server request; the null listener closes the
		// dialog with no action.
		showDialog(getString(R.string.dlg_title_hint), getString(R.string.contactgroup_remove_hint), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeGroup(tg);
			}
		}, null);
	}

	/**
	 * Handles the four header entries; group rows respond only to long presses, through the
	 * adapter.
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		switch (id) {
		// 添加分组
		case R.id.addgroup:
			SettingTextActivity_.intent(this)
				.stTitle(getString(R.string.cgm_newgroup))
				.stHint(getString(R.string.setting_textlen_max10))
				.stValue("")
				.stEditTag(EDITFLAG_NEWGROUP)
				.stMaxWords(10)
				.stCanbeNull(false)
				.startForResult(RESULT_REQUEST_NEW_GROUP);
			break;

		case R.id.passwordfriend:
			startActivity(new Intent(this, D4_2_ContactPwdSafeActivity.class));
			
			break;

		case R.id.onekeylock:
			//一键开启隐私
			MsgMgr.instance(this).protectGroupImmediate();
			// The toast is shown straight after protectGroupImmediate returns, without checking
			// any result from it.
			showMiddleToast(R.string.pwdsafe_start_ok);
			break;

		case R.id.unlockcontact:
			//解锁隐私
			D4_1_SecretPwdActivity_.intent(this).start();
			break;

		default:
			break;
		}
	}

}
