/*
 * Shows one chat's messages as a list and handles taps on message cells and their right-hand
 * buttons. Loads go through MsgMgr with the shared msgArray. Each completion sets bCanLoadMore,
 * then addMsgTime rebuilds msgArray with time hints and the adapter is reset to it. Full reloads
 * scroll to the bottom, while load-more and state updates keep the position. MsgMgrEvent posts on
 * the main thread trigger reloads, some of them only for this chat's cid. A right-button tap
 * either starts a password check and then staff editing through two activity results, or accepts a
 * company invite over the web and replies with a chat message.
 */
package com.oblato.zozo.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.MenuItem;
import android.widget.ListView;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.shifu.H1_2_ShifuDetailActivity;
import com.oblato.zozo.activity.work.G4_PwdVerifyActivity_;
import com.oblato.zozo.activity.work.G5_5_EditStaffActivity_;
import com.oblato.zozo.adapter.C2_MsgCenterAdapter;
import com.oblato.zozo.comdb.entity.TStaff;
import com.oblato.zozo.common.DateUtil;
import com.oblato.zozo.db.entity.TMessage;
import com.oblato.zozo.event.MsgMgrEvent;
import com.oblato.zozo.interf.DBMgrCompletion;
import com.oblato.zozo.interf.MsgCenterCellDelegate;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.message.XHintStringModel;
import com.oblato.zozo.message.XMessageModel;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.Shifu;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class C2_MsgCenterActivity extends BaseActivity 
implements SwipeRefreshLayout.OnRefreshListener, MsgCenterCellDelegate {

	/**
	 * Intent extra keys read in onCreate: cid selects the chat, chattype goes to the read-state
	 * calls, and a non-empty qiang switches the title.
	 */
	public static final String EXTRA_CID = "cid";  
	public static final String EXTRA_CHATTYPE= "chattype";
	public static final String EXTRA_QIANG= "qiang";
	private short curChattype;
	private long curCid; 
	
	/**
	 * Message whose right button started the password check; onActivityResult reads it to build
	 * the staff record, so it must be set before that activity starts.
	 */
	private XMessageModel curOpMsg; 
	private C2_MsgCenterAdapter msgAdapter;

	private SwipeRefreshLayout swipeRefreshLayout;
	/**
	 * Request codes form a chain: a successful password check (1000) opens the staff editor, and
	 * the editor's result (1001) redraws the list.
	 */
	private final int RESULT_REQUEST_ANSWER_APPLY_CHECKPWD = 1000;
	private final int RESULT_REQUEST_ADD_STAFF = 1001; 
	
	protected final boolean isRefreshing() {
		return swipeRefreshLayout.isRefreshing();
	}

	protected final void setRefreshing(boolean refreshing) {
		swipeRefreshLayout.setRefreshing(refreshing);
	}
	protected final void initRefreshLayout() {
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.green);
		
	}
	
	/**
	 * Checks for null, so it does nothing before initRefreshLayout has found the view; the other
	 * refresh helpers need the view first.
	 */
	protected final void disableRefreshing() {
		if (null != swipeRefreshLayout) {
			swipeRefreshLayout.setEnabled(false);
		}
	}

	protected final void enableSwipeRefresh(boolean enable) {
		swipeRefreshLayout.setEnabled(enable);
	}
	private ListView listViewMsg = null;
	/**
	 * Display list shared with the adapter and handed to MsgMgr loads; it mixes XMessageModel
	 * items with XHintStringModel hints, so each entry's type is checked before use.
	 */
	private ArrayList<Object> msgArray = null;
	/**
	 * Set by every load completion: true only when the result is DCRT_CANLOADMORE.
	 */
	private boolean bCanLoadMore = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c2_activity_msg_center);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Missing extras fall back to cid 0 and chattype 0.
		curCid = getIntent().getLongExtra(EXTRA_CID, 0);
		curChattype = getIntent().getShortExtra(EXTRA_CHATTYPE, (short) 0);
		String qiang = getIntent().getStringExtra(EXTRA_QIANG);
		Log.e("[ZOZO]","C2_MsgCenterActivity cid= "+curCid+" curChattype="+curChattype+" qiang="+qiang );
		msgArray=new ArrayList<Object>();
		
		// The views and adapter must exist before the first load, so that onReload can reset and
		// notify the adapter.
		initViews();

		// Registered with priority 200 and unregistered in onDestroy, so events stop reaching this
		// activity once it is destroyed.
		EventBus.getDefault().register(this, 200);
		doReloadData();
		
		if(qiang!=null && !"".equals(qiang)){
		    this.getSupportActionBar().setTitle(getString(R.string.chat_title_shifu));
        }else{
            this.getSupportActionBar().setTitle(getString(R.string.title_msgcenter));
        }
	}
	
	private void initViews() {
		this.initRefreshLayout();
		listViewMsg = (ListView) this.findViewById(R.id.msgListView);
		msgAdapter = new C2_MsgCenterAdapter(this, this, msgArray);
		listViewMsg.setAdapter(msgAdapter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Sets the current chat partner to -1 and marks this chat's messages read each time the
		// screen returns; onStop marks them read again.
		MsgMgr.instance(this)._curChatWith = -1;
		MsgMgr.instance(this).setChatAllMsgReadWithoutFromGK(curCid, curChattype);
	}
	@Override
	protected void onStop() {
		MsgMgr.instance(this).setChatAllMsgReadWithoutFromGK(curCid, curChattype);
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled=false;
		if (item.getItemId() == android.R.id.home) {
			finish();
			handled=true;
		}else{
			handled=super.onOptionsItemSelected(item);
		}
		return handled;
	}
	 
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case RESULT_REQUEST_ANSWER_APPLY_CHECKPWD:
			// -1 is Activity.RESULT_OK; without the curOpMsg saved by onRButtonClick there is no
			// applicant to add.
			if(resultCode==-1&&this.curOpMsg!=null){
				// Starts with did 0, an empty name and fids "0"; only the name is replaced, and
				// only when the body parses as JSON.
				TStaff tStaff = new TStaff();
				tStaff.setDid(0);
				tStaff.setName("");
				tStaff.setFids("0");
				if(curOpMsg.getMessage().length()>1){
					// The body is one leading character followed by JSON, so that character is
					// dropped before parsing; for example x{"u":"abc"} yields the name abc.
					String jsonstring = curOpMsg.getMessage().substring(1);
					try{
						JSONObject jsonObject = new JSONObject(jsonstring);
						if(jsonObject != null){
							String name = jsonObject.optString("u");
							tStaff.setName(name);				
						}
					}catch(JSONException e){
						e.printStackTrace();
					}
				}
				tStaff.setGlobalkey(curOpMsg.getFromgk());
				// Opens the staff editor in answer-apply mode with the prefilled record; its
				// result returns as RESULT_REQUEST_ADD_STAFF.
				G5_5_EditStaffActivity_.intent(this).editMode(true).answerApplyMode(true).editStaff(tStaff).initfids(String.valueOf("0")).startForResult(RESULT_REQUEST_ADD_STAFF);				
			}
			break;
		case RESULT_REQUEST_ADD_STAFF:
			if(resultCode == Activity.RESULT_OK){
				// Only redraws the current list; nothing is reloaded from MsgMgr here.
				msgAdapter.notifyDataSetChanged();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		doLoadMoreData();
	}

	// inserts a time hint before each message that is more than 180 seconds after the previous one
	private void addMsgTime() {
		// Rebuilds msgArray in place from a copy, so the adapter and MsgMgr keep the same list
		// object; entries that are not XMessageModel, such as earlier hints, are dropped, so
		// repeated calls do not stack hints.
		if (msgArray != null) {
			ArrayList<Object> oldMsgArray = new ArrayList<Object>(
					msgArray.size());
			oldMsgArray.addAll(msgArray);
			msgArray.clear();
			// Starting the previous time at 0 gives the first message a hint whenever its date is
			// above 180. Dates are seconds: messages at 1000, 1100 and 1400 get hints before the
			// first and third only, since 1100-1000=100 and 1400-1100=300.
			long itv = 0;
			if (oldMsgArray.size() > 0) {
				for (Object obj : oldMsgArray) {
					if (obj instanceof XMessageModel) {
						XMessageModel item = (XMessageModel) obj;
						if (item.getMsgdate() - itv > 180) {

							XHintStringModel mt = new XHintStringModel();
							Date msgtimedate = new Date(item.getMsgdate() * 1000L);
							mt.dtstring = DateUtil.getTimeDiffDesc(msgtimedate);
							mt.type = XHintStringModel.HINTSTRING_TYPE.HST_TIME;
							msgArray.add(mt);

						}
						// Each message is compared with the one right before it, not with the last
						// message that got a hint.
						itv = item.getMsgdate();

						msgArray.add(item);
					}
				}
			}
			// An empty chat shows one hint holding the no-messages text instead of an empty list.
			if (msgArray.size() == 0) {
				XHintStringModel mt = new XHintStringModel();
				mt.dtstring = getResources().getString(R.string.msg_nomsg);
				mt.type = XHintStringModel.HINTSTRING_TYPE.HST_TIME;
				msgArray.add(mt);
			}
		}
	}
	/**
	 * Used after full reloads: rebuilds the hints, hands the list to the adapter and jumps to the
	 * last row.
	 */
	private void onReload() {
		addMsgTime();//消息分时间
		
		if(null!=msgAdapter){
			msgAdapter.resetMsgArray(msgArray);
			msgAdapter.notifyDataSetChanged();
		}
		scrollToBottomListItem();
	}
	/**
	 * Same as onReload without scrolling, so the reading position stays put after load-more and
	 * state changes.
	 */
	private void onReloadWithoutScroll() {
		addMsgTime();
		if(null!=msgAdapter){
			msgAdapter.resetMsgArray(msgArray);
			msgAdapter.notifyDataSetChanged();
		}
	}
	/**
	 * Passes msgArray to MsgMgr for curCid; the completion updates bCanLoadMore and, unless the
	 * result is DCRT_NO, redisplays and scrolls to the bottom.
	 */
	public void doReloadData() {// 整理后要滚动到底
		MsgMgr.instance(this).doLoadAChat(curCid, msgArray,
				new DBMgrCompletion() {
					@Override
					public void DBMgrCompletionHandler(
							DBCompletionResultType result, Object obj, int error) {
						if (result == DBCompletionResultType.DCRT_CANLOADMORE) {
							bCanLoadMore = true;
						} else {
							bCanLoadMore = false;
						}

						if (result != DBCompletionResultType.DCRT_NO) {
							onReload();
						}
					}

				});
	}
	public void doReloadDataWithoutScroll() {// 整理后不滚动
		MsgMgr.instance(this).doLoadAChat(curCid, msgArray,
				new DBMgrCompletion() {
					@Override
					public void DBMgrCompletionHandler(DBCompletionResultType result, Object msgobj, int error) {
						if (result == DBCompletionResultType.DCRT_CANLOADMORE) {
							bCanLoadMore = true;
						} else {
							bCanLoadMore = false;
						}
						if (result != DBCompletionResultType.DCRT_NO) {
							onReloadWithoutScroll();
						}
					}
				});
	}
	
	/**
	 * Keeps load-more requests from overlapping; it is cleared only in the completion callback.
	 */
	private boolean loadingMoreMessage = false;
	public void doLoadMoreData() {
		// A second pull while a load is running just stops the spinner and returns.
		if(loadingMoreMessage==true){
			swipeRefreshLayout.setRefreshing(false);
			return;
		}
		loadingMoreMessage=true;
		MsgMgr.instance(this).doLoadAChatMore(curCid, msgArray,new DBMgrCompletion() {
							@Override
							public void DBMgrCompletionHandler(DBCompletionResultType result, Object msgobj, int error) {
								// The spinner stops first whatever the result, DCRT_NO included.
								swipeRefreshLayout.setRefreshing(false);
								if (result == DBCompletionResultType.DCRT_CANLOADMORE) {
									bCanLoadMore = true;
								} else {
									bCanLoadMore = false;
								}
								if (result != DBCompletionResultType.DCRT_NO) {
									onReloadWithoutScroll();
								}
								loadingMoreMessage=false;
							}
						});
	}
	/**
	 * scroll my list to the bottom item
	 */
	private void scrollToBottomListItem() {
			ListView lv = this.listViewMsg;
			if (null != lv) {
				// The count includes hint rows, so the last row may be a hint; with one row or
				// none there is nothing to scroll.
				int count = msgArray.size();
				if (count > 1) {
					lv.setSelection(count - 1);
					Log.d("[ZOZO]", "lv.setSelection " + count);
				}
			}
	}

	@Override
	public void onItemClick(int position, Object obj) {
		if(null != obj && obj instanceof XMessageModel){
			XMessageModel msg = (XMessageModel)obj;
			// Cell taps for types 120 to 126 all parse the JSON after the first character of the
			// body and open the detail screen for a positive d value; 127 only logs, and other
			// types do nothing.
			switch (msg.getMsgtype()) 
			{
			case 120:
			{
				if(msg.getMessage().length()>1){
					String jsonstring = msg.getMessage().substring(1);
					try {
						JSONObject jsonObject = new JSONObject(jsonstring);
						if(jsonObject != null){
							int tid = jsonObject.optInt("d");
							// optInt gives 0 when d is missing or not a number, so such messages
							// open nothing.
							if(tid>0){
								gotoShifuDetail(tid);
							}
						}
					} catch (JSONException e) {
					    e.printStackTrace();
					}
				}
			}
				break;
			case 121:
			{
				if(msg.getMessage().length()>1){
					String jsonstring = msg.getMessage().substring(1);
					try {
						JSONObject jsonObject = new JSONObject(jsonstring);
						if(jsonObject != null){
							int tid = jsonObject.optInt("d");
							if(tid>0){
								gotoShifuDetail(tid);
							}
						}
					} catch (JSONException e) {
					    e.printStackTrace();
					}
				}
			}
				break;
			case 122:
			case 123:
			case 124:
			{
				if(msg.getMessage().length()>1){
					String jsonstring = msg.getMessage().substring(1);
					try {
						JSONObject jsonObject = new JSONObject(jsonstring);
						if(jsonObject != null){
							int tid = jsonObject.optInt("d");
							if(tid>0){
								gotoShifuDetail(tid);
							}
						}
					} catch (JSONException e) {
					    e.printStackTrace();
					}
				}
			}
				break;
			case 125: // new order broadcast
			{
				Log.e("[ZOZO]","C2_MsgCenterActivity MMT_NOTI_NEWORDER_BROADCAST");
				if(msg.getMessage().length()>1){
					String jsonstring = msg.getMessage().substring(1);
					
					try {
						JSONObject jsonObject = new JSONObject(jsonstring);
						
						if(jsonObject != null){
							int tid = jsonObject.optInt("d");
							if(tid>0){
								gotoShifuDetail(tid);
							}
						}
					} catch (JSONException e) {
					    e.printStackTrace();
					}
				}
			}
				break;
			case 126: //补签签到
			{
				Log.e("[ZOZO]","C2_MsgCenterActivity MMT_NOTI_CHECKIN_B");
				if(msg.getMessage().length()>1){
					String jsonstring = msg.getMessage().substring(1);
					
					try {
						JSONObject jsonObject = new JSONObject(jsonstring);
						
						if(jsonObject != null){
							int tid = jsonObject.optInt("d");
							if(tid>0){
								gotoShifuDetail(tid);
							}
						}
					} catch (JSONException e) {
					    e.printStackTrace();
					}
				}
			}
			// falls through
			case 127:
				{
					Log.e("[ZOZO]","C2_MsgCenterActivity MMT_NOTI_RENZHEN_RESULT");
					Log.e("[ZOZO]","C2_MsgCenterActivity msg.getMessage():"+msg.getMessage());
				}
					break;
			default:
				break;
			}
		}
	}

	/**
	 * Builds a Shifu holding only tid and opens its detail screen with show=true and category 0.
	 */
	private void gotoShifuDetail(int tid){
		Shifu shifu = new Shifu();
		shifu.tid = tid;
		Log.d("[ZOZO]", "gotoShifuDetail:"+tid);
		int category =0;
		Intent intent = new Intent(C2_MsgCenterActivity.this, H1_2_ShifuDetailActivity.class);
		intent.putExtra("show", true);
		intent.putExtra("shifu", shifu);
		intent.putExtra("category", category);
		startActivity(intent);
	}
	@Override
	public void onRButtonClick(int position, Object obj) {
		if(null != obj && obj instanceof XMessageModel){
			XMessageModel msg = (XMessageModel)obj;
			switch (msg.getMsgtype()) 
			{
			case 100:
			{
				// Only a user whose company id is non-zero may answer; the message is kept in
				// curOpMsg for use once the password check succeeds.
				if(Login.instance().getCompany().comid!=0){
					curOpMsg=msg;
					G4_PwdVerifyActivity_.intent(C2_MsgCenterActivity.this).startForResult(RESULT_REQUEST_ANSWER_APPLY_CHECKPWD);
				}
			}
				break;
			case 102:// company invitation
			{
				// Invites are accepted only while the user's company id is 0 or below, and only
				// when the JSON d field holds a non-zero company id.
				if(Login.instance().getCompany().comid<=0){
					if(msg.getMessage().length()>1){
						String jsonstring = msg.getMessage().substring(1);
						
						try {
							JSONObject jsonObject = new JSONObject(jsonstring);
							
							if(jsonObject != null){
								long comid = jsonObject.optLong("d");
							    if(comid!=0){
							    	acceptCompanyInvite(comid,msg.getFromgk(),msg);
							    }
							}
						} catch (JSONException e) {
						    e.printStackTrace();
						}
					}
				}
			}
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Set while an invite reply is in flight so repeated taps send one request; the web callback
	 * clears it first.
	 */
	private boolean iswebprocessing=false;
	/**
	 * Main-thread EventBus handler; events carrying no cid reload in every case, and the others
	 * reload only when the cid matches curCid.
	 */
	public void onEventMainThread(MsgMgrEvent mme) {
		switch (mme.event) {
		case MME_DIDAUTODESTROYMSGDIE:
		case MME_DIDWEBUPDATECONTACTS:
		case MME_DIDMSGMGRFINISHEDINIT: {
			doReloadData();
		}
			break;
		case MME_DIDSENDOUTREADSTATEMSG:
		{
			doReloadDataWithoutScroll();
		}
			break;			
		case MME_DIDRECEIVEAMSG: {

			// The first param is taken as the TMessage; a message for another chat is ignored.
			TMessage tmsg = (TMessage) (mme.getParams().get(0));
			if(null!=tmsg&&tmsg instanceof TMessage){
				if(curCid == tmsg.getCid()){
					
					// Sets the message state to 23 only while MsgMgr is not running in the
					// background; the reload happens either way.
					if(!MsgMgr.instance(this)._bIsBackgroundRun){
						MsgMgr.instance(this).doUpdateStateByMsgID(tmsg.getMessageid(), tmsg.getFromgk(), (short)23);
					}
					
					doReloadData();
				}
			}
		}
			break;
		case MME_DIDOFFLINEMSGDOWNLOADED: {
			long cid = (Long) mme.getParams().get(0);
			if (cid == curCid) {
				doReloadData();
				// After reloading, this also marks the chat read, as onResume does.
				MsgMgr.instance(this).setChatAllMsgReadWithoutFromGK(curCid,curChattype);
			}
		}
			break;
		case MME_DIDREMOVEAMESSAGE: {
			doReloadDataWithoutScroll();
		}
			break;
		case MME_DIDSENDRECIVEACK: {//reload when show read status
			long msgid = (Long) mme.getParams().get(0);
			Log.d("[ZOZO]", "C1 -- didSendReciveACK = "+msgid);
			// Reloads only if the ack matches an outgoing message (msgdir 1) in this list; the
			// break ends the scan at the first match, so only one reload is issued.
			for (Object omsg : msgArray) {
				if(omsg instanceof XMessageModel){
					XMessageModel msg = (XMessageModel)omsg;
					if(msg.getMsgdir()==1&&msg.getMessageid()==msgid){
						Log.d("[ZOZO]", "C1 reload -- didSendReciveACK = "+msgid);
						doReloadDataWithoutScroll();
						break;
					}
				}
			}
		}
			break;
		case MME_DIDAUTODESTROYMSGDIEWITHCID:
		{
			long cid = (Long) mme.getParams().get(0);
			if(cid == this.curCid){
				doReloadData();
			}
		}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sends invitereply with pass 1 for comid. On status 1 it messages the inviter (togk) with a
	 * type-103 body of "b" plus JSON r, u and d, notifies MsgMgr, stores comid as the user's
	 * company and sets the invite's state to 24.
	 */
	private void acceptCompanyInvite(final long comid, final long togk, final XMessageModel msg){
		if(iswebprocessing==false){
			iswebprocessing=true;
			showProgressBar(true);
			RequestParams params = new RequestParams();
		    params.put("type", "invitereply");
		    params.put("globalkey", Login.instance().globalkey);
		    params.put("session", Login.instance().websession);
		    params.put("comid", comid);
		    params.put("pass",1);
		    WebMgr.instance().request_CompanyAction(params, new WebMgrCompletion(){

				@Override
				public void parseJson(JSONObject json, int error) 
				{
					iswebprocessing=false;
					showProgressBar(false);
					if(error == 0)
					{
						int status = json.optInt("status");
						Log.d("[ZOZO]", "status="+status);
						if(status == 1)
						{
							try
							{
								JSONObject jsonObject = new JSONObject();
								jsonObject.put("r", 1);
								jsonObject.put("u", Login.instance().curLoginUser.name);
								jsonObject.put("d", comid);
								// The one-character prefix matches the format the parsers here
								// strip before reading the JSON.
								String message = "b" + jsonObject.toString();

								//发送普通消息
								MsgMgr.instance(C2_MsgCenterActivity.this).doSendNotiMsgCenter_Message(message, togk, System.currentTimeMillis()/1000, (short)103);
							} catch(JSONException e){
							    e.printStackTrace();
							}
							
							//发送通知加入公司消息 
							MsgMgr.instance(C2_MsgCenterActivity.this).onBecomeMemberOfCompany();
							
							// Once this is set, later right-button taps on invites find a company
							// and do nothing.
							Login.instance().getCompany().comid = comid;
							
							MsgMgr.instance(C2_MsgCenterActivity.this).doUpdateStateByMsgID(msg.getMessageid(), msg.getFromgk(), (short)24);
							return;
						}else if(status == 402){
							showMiddleToast(R.string.company_error_have_join_other);
							return;
						}
						else if(status == 404){
							showMiddleToast(R.string.error_notauth);
							return;
						}
					}
					// Reached on a non-zero error or any status other than 1, 402 or 404.
					showButtomToast(R.string.error_network_error);
				}
				@Override
				public void done() {
				}
		    	
		    });
		}
		
	}
			
}
