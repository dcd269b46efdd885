/*
 * Shows the friend-request records loaded by MsgMgr, merged with recommended phone contacts from
 * the settings, and lets the user open a profile, send a request, or accept one. Accepting goes
 * through the group picker: onButtonClicked stores the record in curAF, and onActivityResult then
 * calls answerAddFriend with the chosen group. The list reloads when MsgMgr posts a refresh event
 * on the EventBus, so registration in onCreate must be matched by unregistering in onDestroy.
 */
package com.oblato.zozo.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.oblato.zozo.R;
import com.oblato.zozo.adapter.D2_AddFriendAdapter;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.db.entity.TAddFriend;
import com.oblato.zozo.db.entity.TContact;
import com.oblato.zozo.event.MsgMgrEvent;
import com.oblato.zozo.handler.ContactsThread;
import com.oblato.zozo.interf.AddFriendCellListener;
import com.oblato.zozo.interf.DBMgrCompletion;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.message.TPBModel;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.Setting.HYTJSetting;
import com.oblato.zozo.model.User;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@EActivity(R.layout.d3_1_activity_mbphone_friend)
public class D3_1_MBPhoneFriendActivity extends BackActivity implements AddFriendCellListener {
	public static final int REQUEST_SELGROUP = 102;
	
	@ViewById(R.id.contactlist)
	ListView contactListView;

	private D2_AddFriendAdapter adapter;
	private ArrayList<TAddFriend> dataSource = new ArrayList<TAddFriend>();
	private int groupSelRow = 0;
	private ContactsThread contactsThread;
	
	/**
	 * The request waiting for a group choice; it is set before the picker opens and read when the
	 * result returns.
	 */
	private TAddFriend curAF = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registered with priority 10, so this subscriber is called ahead of lower-priority
		// subscribers for the same event.
		EventBus.getDefault().register(this, 10);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		EventBus.getDefault().unregister(this);
	}
	
	@AfterViews
	void initView() {
		adapter = new D2_AddFriendAdapter(this, this, dataSource);
		contactListView.setAdapter(adapter);
		
		groupSelRow = 0;

		loadDataSource();
	}	

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_SELGROUP: {
			if (resultCode == RESULT_OK && data != null) {
				short gtype = data.getShortExtra("gtype", (short) 0);
				groupSelRow = data.getIntExtra("row", 0);
				// A group type of 0, which is also the default when the extra is missing, leaves
				// the request unanswered.
				if(gtype > 0 && curAF != null){
					answerAddFriend(curAF, gtype);
				}
			}
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Runs on the main thread, so it can reload the list and touch the adapter directly.
	 */
	public void onEventMainThread(MsgMgrEvent mme){
		switch(mme.event){
		case MME_NEEDREFRESHADDFRIEND:{
			loadDataSource();
			break;
		}
		default: break;
		}
	}
	
	private void loadDataSource() {
		MsgMgr.instance(this).loadAddFriendRecord(dataSource, new DBMgrCompletion() {
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType result, Object msgobj, int error) {		
				// merge recommended phone contacts that are not yet in the list
				HYTJSetting hytjSetting = SettingMgr.instance(D3_1_MBPhoneFriendActivity.this).getHytjSetting();
				if(hytjSetting.contactsNum > 0
						&& hytjSetting.contactsJsonString != null
						&& hytjSetting.contactsJsonString.length()>0) {
					// load mb phone friend and main contact data gk start
					try 
					{
						JSONArray uArray = new JSONArray(hytjSetting.contactsJsonString);
						if(uArray!=null && uArray.length()>0) {
							ArrayList<TAddFriend> addArray = new ArrayList<TAddFriend>();
							for(int i=0; i<uArray.length(); i++){
								JSONObject json = uArray.optJSONObject(i);
								if(json != null){
									// Recommended entries are skipped if they are the logged-in
									// user or already appear in the list.
									long checkgk = json.optLong("globalkey");
									if(checkgk == Login.instance().globalkey){
										continue;
									}
									boolean bfound = false;
									for(TAddFriend exist:dataSource) {
										// Dir 1 marks a request this user sent, so the other party
										// is togk; for any other dir the other party is the
										// sender, fromgk.
										if(exist.getDir()==1) {
											if(exist.getTogk() == checkgk) {
												bfound = true;
												break;
											}
										}
										else {
											if(exist.getFromgk() == checkgk) {
												bfound = true;
												break;
											}
										}
									}// end of for
									if(!bfound){
										// check contact here, in my contact; strangers are skipped
										TContact c = MsgMgr.instance(D3_1_MBPhoneFriendActivity.this).queryAContact(checkgk);
										// Contacts already stored with real type 2 are left out;
										// every other contact, including unknown ones, is added as
										// a recommendation.
										if(c != null && c.getRealCType() == 2) {
											
										}
										else {
											TAddFriend taf = new TAddFriend();
											taf.dataFromJson(json);
											addArray.add(taf);
										}
									}																
								}
							}// end of for loop
							
							// New entries are collected first and appended after the scan, so the
							// duplicate check above only compares against records present before
							// the merge.
							if(addArray.size() > 0) {
								for(TAddFriend f : addArray) {
									dataSource.add(f);
								}
							}
						}// end of if
					}
					catch (JSONException e) {
						e.printStackTrace();
						// A malformed contacts JSON ends the callback here, so the adapter is not
						// refreshed on this load.
						return;
					}
					// load mb phone friend and main contact data gk end
				}
				
				// pb check start
				if(MsgMgr.instance(D3_1_MBPhoneFriendActivity.this).pbDict().size() > 0) {
					for(TAddFriend af : dataSource) {
						// Only progress 1 entries get a phone book name, looked up in pbDict by
						// the entry's phone number.
						if(af.getProgress()==1) {
							TPBModel pbm = (TPBModel) MsgMgr.instance(D3_1_MBPhoneFriendActivity.this).pbDict().get(af.getPhone());
							if(pbm != null) {
								af.setPbname(pbm.pbname);
							}
						}
					}
				}// end of check pb
					
				adapter.resetData(dataSource);
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	private void answerAddFriend(final TAddFriend af, short gtype) {
		// The separator is regex-escaped because "}" and "$" are special in split patterns; the
		// first field is the token the requester's app put at the front of its message, sent back
		// here as seccode.
		String[] sepArray = af.getMessage().split("\\}@\\$");		
		if(sepArray!=null && sepArray.length>=1) {
			final String seccode = sepArray[0];
			
			showProgressBar(R.string.af_is_adding_friend);
			
			RequestParams params = new RequestParams();
			params.put("type", "agreebefriend");
			params.put("globalkey", Login.instance().globalkey);
			params.put("session", Login.instance().websession);
			params.put("friendgk", af.getFromgk());
			params.put("gtype", gtype);
			params.put("seccode", seccode);
	
			WebMgr.instance().request_addFriendWithBlock(params, new WebMgrCompletion(){
				@Override
				public void parseJson(JSONObject json, int error) {
					// The spinner is hidden before the error check, so it also clears when the
					// request fails.
					showProgressBar(false);
					if (error == 0) {
						int status = json.optInt("status");
						if(status == 1) {
							// The new friend's basic info is fetched once the server accepts.
							MsgMgr.instance(D3_1_MBPhoneFriendActivity.this).fetchStrangerBasicInfo(af.getFromgk(), null);
							
							// send friend answered msg
							String message = String.format("1%s%s%s%s", 
											 "}@$",
											 Login.instance().curLoginUser.name,
											 "}@$",
											 Login.instance().curLoginUser.avatar);
							 
							MsgMgr.instance(D3_1_MBPhoneFriendActivity.this)
                            	.doSendNotiAddFriendAnswer_Message(af, message);
							
							showMiddleToast(R.string.af_add_friend_ok);
						} else if(status == 108) {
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
		else {
			showMiddleToast(R.string.af_request_invalid);
		}
	}
	
	// AddFriendCellListener
	@Override
	public void onAvatarClicked(Object object) {
		TAddFriend af = (TAddFriend) object;
		if (af != null) {
			long gk = af.getFromgk();

			// For a request this user sent, the profile opened is the recipient's rather than the
			// sender's.
			if(af.getDir() == 1) {
				gk = af.getTogk();
			}

			Helper.gotoUserInfo(gk, this, false);
		}
	}

	@Override
	public void onButtonClicked(Object object) {
		TAddFriend af = (TAddFriend)object;
		if(af != null)
		{
			switch(af.getProgress()) {
			// Progress 1 opens the request composer for the target in togk; the User is built from
			// the record's fields, so the composer can work without a server lookup.
			case 1: {
				User u = new User();				
				u.globalkey = af.getTogk();
				u.name = af.getName();
				u.avatar = af.getAvatar();
				u.phone = af.getPhone();
				
				D2_2_AuthFriendActivity_.intent(this).curUser(u).start();
				break;
			}
			// Progress 16 is accepted by choosing a group first; the answer itself is sent from
			// onActivityResult.
			case 16: {
				curAF = af;
				D3_2_GroupSelActivity_.intent(this).curSel(groupSelRow).edittag(0L).startForResult(REQUEST_SELGROUP);				
				break;
			}
			default: break;
			}
		}
	}
}
