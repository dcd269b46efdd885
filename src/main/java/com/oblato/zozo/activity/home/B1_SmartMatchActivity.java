/*
 * Lists smart-match entries held in the smartmatchBuf cache of the Login singleton and refreshes
 * that cache from the server. After the views are bound, initView builds the adapter over a local
 * list, copies the cache into it and sends one web request; a response with status 1 is appended
 * to the cache and the list reloaded. Location-update events on the EventBus only reload the list
 * from the cache. Taps, long presses and avatar taps branch on hptype 2, 3 or 4, casting pdata to
 * NearbyPerson, NearbyEnt or GoodsPost; long presses remove or blacklist entries in the cache and
 * then reload. Leaving the screen clears the cache's unread marker.
 */
package com.oblato.zozo.activity.home;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.baoyz.actionsheet.ActionSheet;
import com.oblato.zozo.R;
import com.oblato.zozo.activity.BackActivity;
import com.oblato.zozo.activity.work.G3_CompanyBasicInfoActivity_;
import com.oblato.zozo.adapter.B0_HomeAdapter;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.event.MsgMgrEvent;
import com.oblato.zozo.interf.AvatarListCellListener;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Home.GoodsPost;
import com.oblato.zozo.model.Home.HomePost;
import com.oblato.zozo.model.Home.NearbyEnt;
import com.oblato.zozo.model.Home.NearbyPerson;
import com.oblato.zozo.model.Login;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

/**
 * AndroidAnnotations generates the subclass with a trailing underscore, which inflates this layout
 * and binds listView by its id before initView runs.
 */
@EActivity(R.layout.b1_activity_smart_match)
public class B1_SmartMatchActivity extends BackActivity implements AvatarListCellListener{

	//UI
	@ViewById
	ListView listView;

	//Datasource-----------------------------------------------------------
	private List<HomePost> dataSource = new ArrayList<HomePost>();
	/**
	 * Stays null until initView, which is why loadDatasource checks it before use.
	 */
	private B0_HomeAdapter adapter;
	
	//请求
	private boolean bIsWebFetching;

	// ON CREATE-----------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers with priority 170, so this subscriber gets events ahead of those with lower
		// priority; onEventMainThread is called on the UI thread.
		EventBus.getDefault().register(this, 170);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering keeps the bus from holding and calling into a destroyed activity.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onStop(){
		super.onStop();
		// Runs on every stop, so the unread marker is cleared whenever the user leaves this
		// screen.
		Login.instance().smartmatchBuf().clearUnread();//清除小红点
	}
	
	// APP ENTRY------------------------------------------------------------------
	@AfterViews
	void initView(){

		SettingMgr.instance(this).checkUploadLocation(false);
		// Reset here so the webUpdateData call below is not skipped.
		bIsWebFetching = false;

		// UI LIST VIEW----------------------------------------------------------------
		adapter = new B0_HomeAdapter(this, this, dataSource, true);
		listView.setAdapter(adapter);

		// Shows cached entries at once; the request adds newer ones only when its response
		// arrives.
		loadDatasource();
		webUpdateData();
	}

	// 消息监听---------------------------------------------------------------------
	public void onEventMainThread(MsgMgrEvent mme) {
		switch (mme.event) {
			// Only rebuilds the list from the cache; no new request is sent.
			case MME_DIDUPDATELOCATION:
				Log.d("[ZOZO]", "HOME:更新坐标");
				loadDatasource();
				break;
			
			default:
				break;
		}
	}

	private void loadDatasource(){
		// The list is rebuilt by copying the cache's entries, so changes in the cache reach the
		// adapter only through this method.
		dataSource.clear();
		if (Login.instance().smartmatchBuf().dataSource.size()>0){
			for(HomePost bufhp : Login.instance().smartmatchBuf().dataSource){
				dataSource.add(bufhp);
			}
		}

		if (adapter!=null){
			adapter.resetData(dataSource);
			adapter.notifyDataSetChanged();
		}
	}

	// AvatarListCellListener---------------------------------------------------------------------
	@Override
	public void onCellClick(Object item, View v)
	{
		// The item must be a HomePost; a null item does nothing, and any hptype other than those
		// handled is ignored.
		HomePost hp = (HomePost)item;
		if (hp!=null){
			switch (hp.hptype){
				case 2:{
					// For hptype 2, pdata must be a NearbyPerson or the cast throws.
					NearbyPerson np = (NearbyPerson)hp.pdata;
					if (np!=null){
						Helper.gotoUserInfo(np.globalkey, this, false);//去到个人主页
					}
				}
				break;

				case 3:{
					NearbyEnt ne = (NearbyEnt)hp.pdata;
					if (ne!=null){
						// Opens the company page through the generated intent builder, passing
						// comid.
						G3_CompanyBasicInfoActivity_.intent(this).comid(ne.comid).start();
					}
				}
				break;

				case 4:{
					GoodsPost gp = (GoodsPost)hp.pdata;
					if (gp!=null){
						B4_2_GoodsDetailActivity_.intent(this).goodspost(gp).start();
					}
				}
				break;
			}
		}
	}

	@Override
	public void onCellLongPressed(Object item, View v)
	{
		HomePost hp = (HomePost)item;
		if (hp!=null){
			switch (hp.hptype){
				case 2:{
					final NearbyPerson np = (NearbyPerson)hp.pdata;
					if (np!=null){
						// The sheet has one extra button, so the index is not checked; the person
						// is blacklisted only after the confirm dialog, and the list is then
						// reloaded.
						ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle(getString(R.string.btn_dialog_cancel))
						.setOtherButtonTitles(getString(R.string.home_sm_nomatch_person))
						.setCancelableOnTouchOutside(true).setListener(new com.baoyz.actionsheet.ActionSheet.ActionSheetListener() {

							@Override
							public void onOtherButtonClick(com.baoyz.actionsheet.ActionSheet actionSheet, int index) {
								showDialog(getString(R.string.dlg_title_hint), getString(R.string.home_sm_nomatch_person_hint), new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which)
									{
										Login.instance().smartmatchBuf().blacklistPerson(np.globalkey);
										loadDatasource(); 
									}            
								}, null);
							}

							@Override
							public void onDismiss(com.baoyz.actionsheet.ActionSheet actionSheet, boolean isCancel) {
							}

						}).show();
					}
				}
				break;

				case 3:{
					final NearbyEnt ne = (NearbyEnt)hp.pdata;
					if (ne!=null){
						ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle(getString(R.string.btn_dialog_cancel))
						.setOtherButtonTitles(getString(R.string.txt_common_del), getString(R.string.sm_action_ent_nomore_match))
						.setCancelableOnTouchOutside(true).setListener(new com.baoyz.actionsheet.ActionSheet.ActionSheetListener() {

							@Override
							public void onOtherButtonClick(com.baoyz.actionsheet.ActionSheet actionSheet, int index) {

								// Index 0 is the first title, delete, which runs at once; index 1
								// blacklists the company, but only after a confirm dialog.
								if (index==0){
									Login.instance().smartmatchBuf().removeAEntData(ne.comid);
									loadDatasource(); 
								}
								else
								if (index==1){
									showDialog(getString(R.string.dlg_title_hint), getString(R.string.sm_action_ent_nomore_match_hint), new DialogInterface.OnClickListener(){
										public void onClick(DialogInterface dialog, int which)
										{
											Login.instance().smartmatchBuf().blacklistEnt(ne.comid);
											loadDatasource(); 
										}            
									}, null);
								}
							}

							@Override
							public void onDismiss(com.baoyz.actionsheet.ActionSheet actionSheet, boolean isCancel) {
							}

						}).show();
					}
				}
				break;
				
				case 4:{
					final GoodsPost gp = (GoodsPost)hp.pdata;
					if (gp!=null){
						ActionSheet.createBuilder(this, getSupportFragmentManager()).setCancelButtonTitle(getString(R.string.btn_dialog_cancel))
						.setOtherButtonTitles(getString(R.string.txt_common_del))
						.setCancelableOnTouchOutside(true).setListener(new com.baoyz.actionsheet.ActionSheet.ActionSheetListener() {

							@Override
							public void onOtherButtonClick(com.baoyz.actionsheet.ActionSheet actionSheet, int index) {
								// The goods entry is removed from the cache only after
								// confirmation, then the list is reloaded.
								showDialog(getString(R.string.dlg_title_hint), getString(R.string.txt_common_del), new DialogInterface.OnClickListener(){
									public void onClick(DialogInterface dialog, int which)
									{
										Login.instance().smartmatchBuf().removeAGoods(gp.gid);
										loadDatasource(); 
									}            
								}, null);
							}

							@Override
							public void onDismiss(com.baoyz.actionsheet.ActionSheet actionSheet, boolean isCancel) {
							}

						}).show();
					}				
				}
				break;
			}
		}
	}

	@Override
	public void onAvatarClick(Object user, View v)
	{
		HomePost hp = (HomePost)user;
		if (hp!=null){
			// hptype 3 has no case, so an avatar tap on a company entry does nothing.
			switch (hp.hptype){
				case 2:{
					NearbyPerson np = (NearbyPerson)hp.pdata;
					if (np!=null){
						Helper.gotoUserInfo(np.globalkey, this, false);//去到个人主页
					}
				}
				break;

				case 4:{
					GoodsPost gp = (GoodsPost)hp.pdata;
					if (gp!=null){
						Helper.gotoUserInfo(gp.globalkey, this, false);//去到个人主页
					}	
				}
				break;
			}
		}
	}


	// 请求--------------------------------------------------------------
	private void webUpdateData()
	{
		// Guards against overlapping requests; the flag is cleared in the completion callback.
		if (bIsWebFetching==false){
			bIsWebFetching = true;
			RequestParams params = new RequestParams();
			params.put("type","pipei2");
			params.put("globalkey",Login.instance().globalkey);
			params.put("session",Login.instance().websession);
			// Needs SettingMgr's currentLocation to be set, since both coordinates are read from
			// it.
			params.put("latitude", Double.valueOf(SettingMgr.instance(this).currentLocation.latitude));
			params.put("longitude", Double.valueOf(SettingMgr.instance(this).currentLocation.longitude));
			params.put("lastid", Login.instance().smartmatchBuf().lastid);
			WebMgr.instance().request_LBSActionWithZip(params, new WebMgrCompletion(){

				@Override
				public void parseJson(JSONObject json, int error)
				{
					// Cleared before the error check so that a failed request still allows later
					// fetches.
					bIsWebFetching = false;
					if (error==0){
						int status = json.optInt("status");
						// Only status 1 changes the cache; errors and other statuses leave the
						// list as it is without notice.
						if (status==1){
							Login.instance().smartmatchBuf().appendData(json);
							loadDatasource();
						}
					}
				}
				@Override
				public void done(){}
			});
		}
	}
}
