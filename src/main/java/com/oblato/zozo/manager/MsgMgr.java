package com.oblato.zozo.manager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.oblato.zozo.DBConst;
import com.oblato.zozo.R;
import com.oblato.zozo.WebConst;
import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.db.entity.TAddFriend;
import com.oblato.zozo.db.entity.TContact;
import com.oblato.zozo.db.entity.TContactsGroup;
import com.oblato.zozo.db.entity.TMessage;
import com.oblato.zozo.event.MsgMgrEvent;
import com.oblato.zozo.event.MsgMgrEvent.MMEvent;
import com.oblato.zozo.interf.DBMgrCompletion;
import com.oblato.zozo.interf.DBMgrCompletion.DBCompletionResultType;
import com.oblato.zozo.interf.DownloadCompletion;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.message.DelTMsgModel;
import com.oblato.zozo.message.TPBModel;
import com.oblato.zozo.message.XChatModel;
import com.oblato.zozo.message.XMessageModel;
import com.oblato.zozo.model.Company;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.User;
import com.oblato.zozo.model.Setting.BaseSetting;
import com.oblato.zozo.model.Setting.MsgIDSetting;
import com.oblato.zozo.xframe.XFMgrStateEvent;
import com.oblato.zozocrypt.ZzcryptWrapper;
import com.loopj.android.http.RequestParams;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The messaging core. It keeps the logged-in user's chats, contacts, groups and unread counts in
 * memory (read and changed on the main thread only), stores through DBMgr, sends over XFrameMgr
 * and tells the screens through MsgMgrEvent. Every event is posted after the caches it concerns
 * are up to date, so a subscriber may read them at once.
 */
public class MsgMgr extends BaseManager
{
	/** Frame types of the XServer protocol. */
	private static final byte FT_TEXT = 97;			// 'a', msgtype 1..8 follow in order
	private static final byte FT_NOTI_READ = 48;		// '0'
	private static final byte FT_NOTI_ADDFRIEND = 65;	// 'A'
	private static final byte FT_NOTI_ADDFRIEND_ANSWER = 66;	// 'B'
	private static final byte FT_NOTI_COMPANY = 76;	// 'L'
	private static final byte FT_NOTI_MSGCENTER = 77;	// 'M'

	/** Message ids are reserved on the server in blocks of this size (upmsgid.php). */
	private static final long MSGID_BLOCK = 100;

	private static final String AF_SEP = "}@$";
	private static final String AF_SEP_REGEX = "\\}@\\$";

	private static MsgMgr inst;

	public boolean _bHasInited;
	public boolean _bIsBackgroundRun;
	public LinkedList<XChatModel> _chatsArray = new LinkedList<XChatModel>();
	public Map<Long, TContact> _contactsDict = new HashMap<Long, TContact>();
	public ArrayList<TContactsGroup> _groupsArray = new ArrayList<TContactsGroup>();
	/** Protected groups (gtype 40..240) unlocked for now, by gtype. */
	public Map<Short, TContactsGroup> _deProtectGroupDict = new HashMap<Short, TContactsGroup>();
	/** The chat partner of the chat screen on top, -1 when none. */
	public long _curChatWith = -1;
	public long _messageid;
	public String _offmsgMinID;
	public String _offmsgMaxID;

	private Map<String, TPBModel> pbDictionary = new HashMap<String, TPBModel>();
	private int unreadNum;
	private int unreadAddFriend;
	private boolean bLoadingChats;
	private boolean bReloadChatsAgain;
	private ArrayList<Runnable> afterChatsLoaded = new ArrayList<Runnable>();
	private boolean bResending;
	private boolean bSyncingContacts;
	private JSONObject loginResult;
	private Handler handler;

	/**
	 * The first call creates the manager; later calls may pass null. A null context is replaced
	 * by the first non-null one.
	 */
	public static MsgMgr instance(Context context)
	{
		if (inst == null)
		{
			synchronized (MsgMgr.class)
			{
				if (inst == null)
				{
					inst = new MsgMgr(context);
				}
			}
		}
		if (inst.ctx == null && context != null)
		{
			inst.ctx = context.getApplicationContext();
		}
		return inst;
	}

	public MsgMgr(Context context)
	{
		super(context == null ? null : context.getApplicationContext());
		handler = new Handler(Looper.getMainLooper());
		onInit();
		EventBus.getDefault().register(this);
		Log.d("[ZOZO]", "MsgMgr#creating MsgMgr");
	}

	@Override
	public void onInit()
	{
		_bHasInited = false;
		_bIsBackgroundRun = false;
		_curChatWith = -1;
		_offmsgMinID = "0";
		_offmsgMaxID = "0";
		unreadNum = 0;
		unreadAddFriend = 0;
	}

	@Override
	public void onFini()
	{
		onLogoutFini();
	}

	/**
	 * Runs after DBMgr has opened the user's database: loads contacts, groups, chats and the
	 * add-friend badge, then posts MME_DIDMSGMGRFINISHEDINIT. Pending incoming notifies are
	 * handled and unsent messages go out once the XServer login is done.
	 */
	@Override
	public void onLoginInit()
	{
		final long mygk = Login.instance().globalkey;
		long saved = MsgIDSetting.readSavedMsgID(mygk);
		if (saved > _messageid)
		{
			_messageid = saved;
		}
		DBMgr.instance(ctx).doInitCheckAutoDestroyMsg(null);
		final HashMap<Long, TContact> dict = new HashMap<Long, TContact>();
		final ArrayList<TContactsGroup> groups = new ArrayList<TContactsGroup>();
		DBMgr.instance(ctx).loadContacts(dict, groups, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				if (mygk != Login.instance().globalkey)
				{
					return;
				}
				_contactsDict.clear();
				_contactsDict.putAll(dict);
				_groupsArray.clear();
				_groupsArray.addAll(groups);
				ensureMyContact();
				_bHasInited = true;
				reloadChats(new Runnable()
				{
					@Override
					public void run()
					{
						postEvent(MMEvent.MME_DIDMSGMGRFINISHEDINIT);
						postEvent(MMEvent.MME_UNREADNUMCHANGED);
					}
				});
				refreshAddFriendBadge(false);
				handleUnhandledNotifies();
				applyLoginResult();
				if (XFrameMgr.instance(ctx).getSocketStatus() == XFMgrStateEvent.STATE_XFMGR_CONNECTED)
				{
					resendUnsentMessages();
				}
			}
		});
	}

	@Override
	public void onLogoutFini()
	{
		_bHasInited = false;
		_chatsArray = new LinkedList<XChatModel>();
		_contactsDict.clear();
		_groupsArray.clear();
		_deProtectGroupDict.clear();
		pbDictionary.clear();
		afterChatsLoaded.clear();
		bLoadingChats = false;
		bReloadChatsAgain = false;
		bResending = false;
		bSyncingContacts = false;
		loginResult = null;
		_curChatWith = -1;
		_offmsgMinID = "0";
		_offmsgMaxID = "0";
		_messageid = 0;
		unreadNum = 0;
		unreadAddFriend = 0;
	}

	// ------------------------------------------------------------------ login

	/**
	 * Web login with the saved credentials (by global key, automatic). A refused login ends the
	 * session and shows the login screen; a network failure leaves it for a later try (the
	 * message-check alarm or the next foreground).
	 */
	public void doAutoLogin()
	{
		RequestParams params = Login.instance().toLoginParams(true);
		if (params == null)
		{
			return;
		}
		WebMgr.instance().request_login(params, new WebMgrCompletion()
		{
			@Override
			public void parseJson(JSONObject json, int error)
			{
				if (error != 0)
				{
					WebMgr.instance().webState = 0;
					Log.d("[ZOZO]", "doAutoLogin network error");
					return;
				}
				int status = json.optInt("status");
				Log.d("[ZOZO]", "doAutoLogin status=" + status);
				if (status == WebConst.Error_webrequest_ok)
				{
					SettingMgr.instance(ctx).onLoginSuccess(json);
				}
				else if (status == WebConst.Error_local_already_call_login)
				{
					// another login is under way
				}
				else
				{
					WebMgr.instance().webState = 0;
					if (status == WebConst.Error_password_error || status == WebConst.Error_user_notfound
							|| status == WebConst.Error_logined_by_otherphone || status == WebConst.Error_session_error
							|| status == WebConst.Error_version_toolow)
					{
						if (Login.instance().globalkey > 0)
						{
							SettingMgr.instance(ctx).actionLogout(status, autoLoginHint(status));
						}
					}
				}
			}

			@Override
			public void done()
			{
			}
		});
	}

	private String autoLoginHint(int status)
	{
		switch (status)
		{
		case WebConst.Error_password_error:
			return "密码已经修改，请重新登录。";
		case WebConst.Error_logined_by_otherphone:
			return "你的账号已在其他设备登录，请重新登录。";
		case WebConst.Error_version_toolow:
			return "当前版本过低，请升级后再登录。";
		default:
			return "登录已失效，请重新登录。";
		}
	}

	/**
	 * The web login reply: keeps the offline-message range and the reserved message id; once the
	 * database is open it also refreshes my own contact and the contacts from the server.
	 */
	public void onLoginResult(JSONObject json)
	{
		if (json == null)
		{
			return;
		}
		_offmsgMinID = json.optString("minid", "0");
		_offmsgMaxID = json.optString("maxid", "0");
		long msgid = json.optLong("msgid");
		if (msgid > _messageid)
		{
			_messageid = msgid;
			MsgIDSetting.saveSettingMsgID(_messageid, Login.instance().globalkey);
		}
		loginResult = json;
		applyLoginResult();
	}

	/** Once the database is open: my contact from the login reply, then the server's contacts. */
	private void applyLoginResult()
	{
		if (!_bHasInited || loginResult == null)
		{
			return;
		}
		JSONObject mybasic = loginResult.optJSONObject("mybasic");
		loginResult = null;
		if (mybasic != null)
		{
			TContact me = new TContact();
			me.setContactByJson(mybasic);
			me.setGlobalkey(Login.instance().globalkey);
			me.setCtype(DBConst.CT_ME);
			TContact old = _contactsDict.get(me.getGlobalkey());
			if (old != null)
			{
				me.setBid(old.getBid());
				me.setTsave(old.getTsave());
			}
			updateAContact(me);
		}
		// my account's record names a company that this phone does not hold
		User u = Login.instance().curLoginUser;
		if (u != null && u.comid > 0 && u.comid != Login.instance().getCompany().comid)
		{
			holdCompanyOf(u);
			postEvent(MMEvent.MME_DIDUPDATECOMPANY);
		}
		webSyncContacts();
	}

	/**
	 * Back in the foreground: the status-bar notices go, and a web session lost earlier is
	 * logged in again.
	 */
	public void onEnterForeground()
	{
		NotificationMgr.instance(ctx).cancelAll();
		if (Login.instance().globalkey > 0 && WebMgr.instance().webState < 2)
		{
			doAutoLogin();
		}
	}

	/**
	 * The XServer reports this account logged in on another device: the session ends and the
	 * login screen says why.
	 */
	public void beKickOut(JSONObject json)
	{
		long t = json != null ? json.optLong("time") : 0;
		if (t <= 0)
		{
			t = System.currentTimeMillis() / 1000;
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String hint = String.format("你的账号于%s在另一台设备上登录，如非本人操作，请尽快修改密码。", sdf.format(new Date(t * 1000)));
		Log.d("[ZOZO]", "beKickOut " + hint);
		SettingMgr.instance(ctx).actionLogout(WebConst.Error_logined_by_otherphone, hint);
	}

	/** Heartbeat of the XServer connection: unsent messages go out once logged in. */
	public void onEventMainThread(XFMgrStateEvent event)
	{
		if (event == XFMgrStateEvent.STATE_XFMGR_CONNECTED && _bHasInited)
		{
			resendUnsentMessages();
		}
	}

	// ------------------------------------------------------------------ local files

	public String getLocalAvatarPath(long gk)
	{
		return ZozoApp.getInstance().getCacheAvatarPath() + String.format("%d.jpg", gk);
	}

	public String getLocalPicturePath(long fromgk, long msgid)
	{
		return ZozoApp.getInstance().getCachePicturePath() + String.format("%d_%d.jpg", fromgk, msgid);
	}

	public String getLocalVoicePath(long fromgk, long msgid)
	{
		return ZozoApp.getInstance().getCacheVoicePath() + String.format("%d_%d.spx", fromgk, msgid);
	}

	// ------------------------------------------------------------------ chats

	/** Copies the chats into outArray; false until the manager has loaded them. */
	public boolean doLoadChats(ArrayList<XChatModel> outArray)
	{
		if (!_bHasInited || outArray == null)
		{
			return false;
		}
		outArray.clear();
		outArray.addAll(_chatsArray);
		return true;
	}

	/** Unread incoming messages of all chats. */
	public int getUnreadNum()
	{
		return unreadNum;
	}

	/**
	 * Loads the chats of the database into _chatsArray (names and avatars from the contacts),
	 * then runs after. Calls made while a load runs are served by one more load.
	 */
	private void reloadChats(Runnable after)
	{
		if (after != null)
		{
			afterChatsLoaded.add(after);
		}
		if (bLoadingChats)
		{
			bReloadChatsAgain = true;
			return;
		}
		bLoadingChats = true;
		bReloadChatsAgain = false;
		final long mygk = Login.instance().globalkey;
		final LinkedList<XChatModel> chats = new LinkedList<XChatModel>();
		DBMgr.instance(ctx).loadChats(chats, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				bLoadingChats = false;
				if (mygk != Login.instance().globalkey)
				{
					afterChatsLoaded.clear();
					return;
				}
				if (bReloadChatsAgain)
				{
					reloadChats(null);
					return;
				}
				int unread = 0;
				for (XChatModel chat : chats)
				{
					TContact c = _contactsDict.get(chat.chatwith);
					if (c != null)
					{
						chat.name = c.getDispName();
						chat.avatar = c.getAvatar();
					}
					unread += chat.unread;
				}
				if (type == DBCompletionResultType.DCRT_YES)
				{
					_chatsArray = chats;
				}
				boolean changed = (unread != unreadNum);
				unreadNum = unread;
				ArrayList<Runnable> runs = new ArrayList<Runnable>(afterChatsLoaded);
				afterChatsLoaded.clear();
				for (Runnable r : runs)
				{
					r.run();
				}
				if (changed)
				{
					postEvent(MMEvent.MME_UNREADNUMCHANGED);
					NotificationMgr.instance(ctx).onUnreadChanged(unreadNum);
				}
			}
		});
	}

	/** Loads the newest messages of a chat into msgArray (replacing its content). */
	public void doLoadAChat(long cid, final ArrayList<Object> msgArray, final DBMgrCompletion completion)
	{
		final LinkedList<XMessageModel> out = new LinkedList<XMessageModel>();
		DBMgr.instance(ctx).loadAChat(cid, out, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				if (type != DBCompletionResultType.DCRT_NO)
				{
					fillNames(out);
					msgArray.clear();
					msgArray.addAll(out);
				}
				if (completion != null)
				{
					completion.DBMgrCompletionHandler(type, msgArray, out.size());
				}
			}
		});
	}

	/**
	 * Puts the next older page of a chat in front of the messages already in msgArray (other
	 * items of msgArray, like time hints, are left for the caller to rebuild).
	 */
	public void doLoadAChatMore(long cid, final ArrayList<Object> msgArray, final DBMgrCompletion completion)
	{
		ArrayList<XMessageModel> inArray = new ArrayList<XMessageModel>();
		long lastdate = System.currentTimeMillis() / 1000;
		boolean first = true;
		for (Object o : msgArray)
		{
			if (o instanceof XMessageModel)
			{
				XMessageModel m = (XMessageModel) o;
				inArray.add(m);
				if (first || m.getMsgdate() < lastdate)
				{
					lastdate = m.getMsgdate();
					first = false;
				}
			}
		}
		final LinkedList<XMessageModel> out = new LinkedList<XMessageModel>();
		DBMgr.instance(ctx).loadAChatMore(cid, inArray, out, lastdate, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				if (type != DBCompletionResultType.DCRT_NO)
				{
					fillNames(out);
					msgArray.addAll(0, out);
				}
				if (completion != null)
				{
					completion.DBMgrCompletionHandler(type, msgArray, out.size());
				}
			}
		});
	}

	private void fillNames(List<XMessageModel> msgs)
	{
		for (XMessageModel m : msgs)
		{
			TContact c = _contactsDict.get(m.getFromgk());
			if (c != null)
			{
				m.name = c.getDispName();
				m.avatar = c.getAvatar();
			}
		}
	}

	/** Deletes a chat with its messages and their media files, then posts MME_DIDREMOVEACHAT. */
	public void doRemoveAChat(long cid, final DBMgrCompletion completion)
	{
		final ArrayList<TMessage> removed = new ArrayList<TMessage>();
		DBMgr.instance(ctx).removeAChat(cid, removed, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(final DBCompletionResultType type, Object data, int count)
			{
				for (TMessage m : removed)
				{
					removeMediaFile(m.getFromgk(), m.getMessageid(), m.getMsgtype());
				}
				reloadChats(new Runnable()
				{
					@Override
					public void run()
					{
						postEvent(MMEvent.MME_DIDREMOVEACHAT);
						if (completion != null)
						{
							completion.DBMgrCompletionHandler(type, null, 0);
						}
					}
				});
			}
		});
	}

	private void removeMediaFile(long fromgk, long msgid, short msgtype)
	{
		String path = null;
		if (msgtype == DBConst.MMT_PICTURE)
		{
			path = getLocalPicturePath(fromgk, msgid);
		}
		else if (msgtype == DBConst.MMT_VOICE)
		{
			path = getLocalVoicePath(fromgk, msgid);
		}
		if (path != null)
		{
			File f = new File(path);
			if (f.exists())
			{
				f.delete();
			}
		}
	}

	/** Clears the unread badge of a chat (state 23). */
	public void setChatAllMsgReadWithoutFromGK(long cid, short chattype)
	{
		DBMgr.instance(ctx).updateMsgStateByCIDWithoutFromGK(cid, 0, DBConst.MS_READ_CLEAR_BADGE, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				reloadChats(new Runnable()
				{
					@Override
					public void run()
					{
						postEvent(MMEvent.MME_DIDSETCHATREADSTATE);
					}
				});
			}
		});
	}

	/**
	 * Sets the state of one message; read states (24, 26) post MME_DIDSENDOUTREADSTATEMSG,
	 * others MME_DIDSETCHATREADSTATE.
	 */
	public void doUpdateStateByMsgID(final long msgid, final long fromgk, final short state)
	{
		DBMgr.instance(ctx).updateMsgStateByMsgID(msgid, fromgk, state, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				final boolean bRead = (state == DBConst.MS_READMSG || state == DBConst.MS_VOICEMSG_READ);
				reloadChats(new Runnable()
				{
					@Override
					public void run()
					{
						postEvent(bRead ? MMEvent.MME_DIDSENDOUTREADSTATEMSG : MMEvent.MME_DIDSETCHATREADSTATE);
					}
				});
			}
		});
	}

	/**
	 * The chat screen read these received messages: they get state 24 (26 for voice/video) and
	 * each sender is told with one read notify listing the ids.
	 */
	public void doSendReadStateMsg(final ArrayList<XMessageModel> readArray)
	{
		if (readArray == null || readArray.size() == 0)
		{
			return;
		}
		DBMgr.instance(ctx).updateReadMsgStateByArray(readArray, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				Map<Long, StringBuilder> ids = new HashMap<Long, StringBuilder>();
				for (XMessageModel m : readArray)
				{
					if (m.getMsgdir() != DBConst.MD_TOME || m.getChattype() != DBConst.CMT_P2P || m.getFromgk() <= 1)
					{
						continue;
					}
					StringBuilder sb = ids.get(m.getFromgk());
					if (sb == null)
					{
						sb = new StringBuilder();
						ids.put(m.getFromgk(), sb);
					}
					else
					{
						sb.append(';');
					}
					sb.append(m.getMessageid());
				}
				for (Map.Entry<Long, StringBuilder> e : ids.entrySet())
				{
					sendReadNotify(e.getKey(), e.getValue().toString());
				}
				reloadChats(new Runnable()
				{
					@Override
					public void run()
					{
						postEvent(MMEvent.MME_DIDSENDOUTREADSTATEMSG);
					}
				});
			}
		});
	}

	private void sendReadNotify(long togk, String ids)
	{
		TMessage noti = newOutgoingMessage(togk, DBConst.CMT_P2P, DBConst.MMT_NOTI_READ, ids, DBConst.MC_NORMAL);
		noti.setMsgdate(System.currentTimeMillis() / 1000);
		sendNotify(noti);
	}

	/**
	 * The chat screen closed: destroy-after-read messages that were read are deleted, then
	 * MME_DIDAUTODESTROYMSGDIEWITHCID (Long cid).
	 */
	public void doAutoDestroyReadMsg(final long cid)
	{
		DBMgr.instance(ctx).doInitCheckAutoDestroyMsg(new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				reloadChats(new Runnable()
				{
					@Override
					public void run()
					{
						postEvent(new MsgMgrEvent(MMEvent.MME_DIDAUTODESTROYMSGDIEWITHCID, Long.valueOf(cid)));
					}
				});
			}
		});
	}

	// ------------------------------------------------------------------ sending

	/** The next message id of this user, saved at once; a new block is reserved on the server. */
	private long nextMessageID()
	{
		long gk = Login.instance().globalkey;
		_messageid++;
		MsgIDSetting.saveSettingMsgID(_messageid, gk);
		if (_messageid % MSGID_BLOCK == 0)
		{
			RequestParams params = new RequestParams();
			params.put("globalkey", gk);
			params.put("session", Login.instance().websession);
			params.put("msgid", _messageid + MSGID_BLOCK);
			WebMgr.instance().request_MsgIDWithBlock(params, new WebMgrCompletion()
			{
				@Override
				public void parseJson(JSONObject json, int error)
				{
				}

				@Override
				public void done()
				{
				}
			});
		}
		return _messageid;
	}

	private TMessage newOutgoingMessage(long togk, short chattype, short msgtype, String content, short control)
	{
		TMessage msg = new TMessage();
		msg.setMessageid(nextMessageID());
		msg.setFromgk(Login.instance().globalkey);
		msg.setTogk(togk);
		msg.setChattype(chattype);
		msg.setMsgtype(msgtype);
		msg.setMsgdir(DBConst.MD_FROMME);
		msg.setMsgstate(DBConst.MS_SENDING);
		msg.setControl(control == 0 ? DBConst.MC_NORMAL : control);
		msg.setMessage(content == null ? "" : content);
		msg.setMsgdate(System.currentTimeMillis() / 1000);
		msg.setBereadtime(0);
		return msg;
	}

	/** The frame type that carries a message or notify of this msgtype. */
	private static byte frameTypeOf(TMessage msg)
	{
		short mt = msg.getMsgtype();
		if (mt >= DBConst.MMT_TEXT && mt <= DBConst.MMT_NAMECARD)
		{
			return (byte) (FT_TEXT + mt - 1);
		}
		if (mt == DBConst.MMT_NOTI_READ)
		{
			return FT_NOTI_READ;
		}
		if (mt == DBConst.MMT_NOTI_ADDFRIEND)
		{
			return FT_NOTI_ADDFRIEND;
		}
		if (mt == DBConst.MMT_NOTI_ADDFRIEND_ANSWER)
		{
			return FT_NOTI_ADDFRIEND_ANSWER;
		}
		if (mt >= 80 && mt <= 86)
		{
			return FT_NOTI_COMPANY;
		}
		return FT_NOTI_MSGCENTER;
	}

	/** Writes the frame when the XServer login is up; otherwise it waits for the resend. */
	private boolean sendFrame(TMessage msg)
	{
		XFrameMgr xf = XFrameMgr.instance(ctx);
		if (xf.getSocketStatus() != XFMgrStateEvent.STATE_XFMGR_CONNECTED)
		{
			return false;
		}
		xf.doSendNormalMessage(msg.getFromgk(), msg.getTogk(), msg.getMessageid(), frameTypeOf(msg),
				msg.getMessage(), (byte) msg.getControl());
		return true;
	}

	/** A notify is kept in T_Notify until its ACK arrives, so it is sent again after a reconnect. */
	private void sendNotify(final TMessage noti)
	{
		DBMgr.instance(ctx).insertANotifyMsg(noti, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				sendFrame(noti);
			}
		});
	}

	/**
	 * Sends a chat message to togk. msgtype 1 text, 3 sticker, 7 location and 8 namecard carry
	 * their payload (section 2.5); 2 voice carries "localfile;seconds" and 4 picture the local
	 * file, which is copied to the message's local path and uploaded first (a failed upload
	 * leaves the message in state 4). completion gets DCRT_YES with the stored message (its cid
	 * set) before it goes out, MME_DIDSENDOUTAMSG follows each change of its state.
	 */
	public void doSendAMessage(short msgtype, String message, long togk, short control, final DBMgrCompletion completion)
	{
		final TMessage msg = newOutgoingMessage(togk, DBConst.CMT_P2P, msgtype, message, control);
		String path = null;
		int seconds = 0;
		if (msgtype == DBConst.MMT_VOICE || msgtype == DBConst.MMT_PICTURE)
		{
			String localPath = msg.getMessage();
			if (msgtype == DBConst.MMT_VOICE)
			{
				int sep = localPath.lastIndexOf(';');
				if (sep >= 0)
				{
					seconds = Helper.string2int(localPath.substring(sep + 1));
					localPath = localPath.substring(0, sep);
				}
				path = getLocalVoicePath(msg.getFromgk(), msg.getMessageid());
			}
			else
			{
				path = getLocalPicturePath(msg.getFromgk(), msg.getMessageid());
			}
			try
			{
				Helper.copyFileUsingFileChannels(new File(localPath), new File(path));
			}
			catch (Exception e)
			{
				Log.e("[ZOZO]", "doSendAMessage copy fail:" + e.toString());
			}
			String name = new File(path).getName();
			msg.setMessage(msgtype == DBConst.MMT_VOICE ? String.format("%s;%d", name, seconds) : String.format("%s;%s", name, name));
			msg.setMsgstate(DBConst.MS_UPLOADING);
		}
		final String mediaPath = path;
		final int mediaSeconds = seconds;
		DBMgr.instance(ctx).insertAMessage(msg, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				if (completion != null)
				{
					completion.DBMgrCompletionHandler(type, type == DBCompletionResultType.DCRT_YES ? msg : null, 0);
				}
				if (type != DBCompletionResultType.DCRT_YES)
				{
					return;
				}
				if (mediaPath != null)
				{
					reloadChats(new Runnable()
					{
						@Override
						public void run()
						{
							postEvent(MMEvent.MME_DIDSENDOUTAMSG);
						}
					});
					uploadMedia(msg, mediaPath, mediaSeconds);
				}
				else
				{
					sendStoredMessage(msg);
				}
			}
		});
	}

	/** Deletes one message (and its media file) from every chat. */
	public void doRemoveAMessage(final long fromgk, final long msgid, final DBMgrCompletion completion)
	{
		DBMgr.instance(ctx).removeAMessage(fromgk, msgid, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(final DBCompletionResultType type, Object data, int count)
			{
				removeMediaFile(fromgk, msgid, DBConst.MMT_PICTURE);
				removeMediaFile(fromgk, msgid, DBConst.MMT_VOICE);
				reloadChats(new Runnable()
				{
					@Override
					public void run()
					{
						postEvent(MMEvent.MME_DIDREMOVEAMESSAGE);
						if (completion != null)
						{
							completion.DBMgrCompletionHandler(type, null, 0);
						}
					}
				});
			}
		});
	}

	private void uploadMedia(final TMessage msg, String path, final int seconds)
	{
		WebMgrCompletion done = new WebMgrCompletion()
		{
			@Override
			public void parseJson(JSONObject json, int error)
			{
				String name = (error == 0 && json.optInt("status") == 1) ? json.optString("data") : "";
				if (name.length() == 0)
				{
					DBMgr.instance(ctx).updateMsgStateByMsgID(msg.getMessageid(), msg.getFromgk(), DBConst.MS_UPLOAD_FAIL, new DBMgrCompletion()
					{
						@Override
						public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
						{
							postEvent(MMEvent.MME_DIDSENDOUTAMSG);
						}
					});
					return;
				}
				String content;
				if (msg.getMsgtype() == DBConst.MMT_VOICE)
				{
					content = String.format("%s;%d", name, seconds);
				}
				else
				{
					String thumb = json.optString("thumb");
					content = String.format("%s;%s", name, thumb.length() > 0 ? thumb : name);
				}
				msg.setMessage(content);
				msg.setMsgstate(DBConst.MS_SENDING);
				DBMgr.instance(ctx).updateSendingMsgStateAndContent(msg.getMessageid(), msg.getFromgk(), content, DBConst.MS_SENDING, new DBMgrCompletion()
				{
					@Override
					public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
					{
						sendStoredMessage(msg);
					}
				});
			}

			@Override
			public void done()
			{
			}
		};
		if (msg.getMsgtype() == DBConst.MMT_VOICE)
		{
			WebMgr.instance().upload_Voice(path, msg.getMessageid(), done);
		}
		else
		{
			WebMgr.instance().upload_MsgPic(path, msg.getMessageid(), done);
		}
	}

	/** Sends a stored message; once written it is marked sent (10). */
	private void sendStoredMessage(final TMessage msg)
	{
		if (sendFrame(msg))
		{
			DBMgr.instance(ctx).updateMsgStateByMsgID(msg.getMessageid(), msg.getFromgk(), DBConst.MS_SENT, new DBMgrCompletion()
			{
				@Override
				public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
				{
					reloadChats(new Runnable()
					{
						@Override
						public void run()
						{
							postEvent(MMEvent.MME_DIDSENDOUTAMSG);
						}
					});
				}
			});
		}
		else
		{
			reloadChats(new Runnable()
			{
				@Override
				public void run()
				{
					postEvent(MMEvent.MME_DIDSENDOUTAMSG);
				}
			});
		}
	}

	/**
	 * After the XServer login: messages and notifies that never got their ACK go out again
	 * (media messages only once their upload is done).
	 */
	private void resendUnsentMessages()
	{
		if (bResending)
		{
			return;
		}
		bResending = true;
		final ArrayList<TMessage> unsent = new ArrayList<TMessage>();
		final ArrayList<TMessage> unhandled = new ArrayList<TMessage>();
		DBMgr.instance(ctx).loadUnsentAndUnHandledMessages(unsent, unhandled, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				bResending = false;
				int n = 0;
				for (TMessage m : unsent)
				{
					if (m.getMsgstate() == DBConst.MS_SENDING || m.getMsgstate() == DBConst.MS_SENT)
					{
						if (sendFrame(m))
						{
							n++;
						}
					}
				}
				Log.d("[ZOZO]", "resendUnsentMessages sent=" + n);
			}
		});
	}

	/** Incoming notifies kept from an offline fetch that were not handled yet (e.g. the app died). */
	private void handleUnhandledNotifies()
	{
		final ArrayList<TMessage> unsent = new ArrayList<TMessage>();
		final ArrayList<TMessage> unhandled = new ArrayList<TMessage>();
		DBMgr.instance(ctx).loadUnsentAndUnHandledMessages(unsent, unhandled, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				for (TMessage n : unhandled)
				{
					didReceiveANotify(n, false);
					DBMgr.instance(ctx).removeANotifyMsg(n.getFromgk(), n.getMessageid(), null);
				}
			}
		});
	}

	/**
	 * ACK of the server for one of my messages or notifies; called on the socket thread.
	 */
	public void didReceiveACK(final long msgid)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				final long mygk = Login.instance().globalkey;
				if (mygk == 0)
				{
					return;
				}
				DBMgr.instance(ctx).removeANotifyMsg(mygk, msgid, null);
				DBMgr.instance(ctx).updateMsgStateByMsgID(msgid, mygk, DBConst.MS_RCVACK, new DBMgrCompletion()
				{
					@Override
					public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
					{
						postEvent(new MsgMgrEvent(MMEvent.MME_DIDSENDRECIVEACK, Long.valueOf(msgid)));
					}
				});
			}
		});
	}

	// ------------------------------------------------------------------ notifies sent by screens

	/** A message-center notice ('M' frame, letters a..f) to togk. */
	public void doSendNotiMsgCenter_Message(String message, long togk, long date, short msgtype)
	{
		TMessage noti = newOutgoingMessage(togk, DBConst.CMT_P2P_MSGCENTER, msgtype, message, DBConst.MC_NORMAL);
		noti.setMsgdate(date);
		sendNotify(noti);
	}

	/** A shifu-order notice ('M' frame, letters g..n) to togk. */
	public void doSendNotiShifu_Message(String message, long togk, long date, short msgtype)
	{
		TMessage noti = newOutgoingMessage(togk, DBConst.CMT_P2P_SHIFU, msgtype, message, DBConst.MC_NORMAL);
		noti.setMsgdate(date);
		sendNotify(noti);
	}

	/**
	 * A friend request (af from me, progress 2): it gets a message id, is recorded and sent as an
	 * 'A' frame.
	 */
	public void doSendNotiAddFriend_Message(TAddFriend af)
	{
		TMessage noti = newOutgoingMessage(af.getTogk(), DBConst.CMT_P2P, DBConst.MMT_NOTI_ADDFRIEND, af.getMessage(), DBConst.MC_NORMAL);
		if (af.getMsgdate() > 0)
		{
			noti.setMsgdate(af.getMsgdate());
		}
		af.setMessageid(noti.getMessageid());
		insertAddFriendRecord(af);
		sendNotify(noti);
	}

	/**
	 * Accepts the friend request af (received, progress 16): the answer goes back as a 'B' frame
	 * and the record becomes accepted (5). The contacts are fetched again.
	 */
	public void doSendNotiAddFriendAnswer_Message(TAddFriend af, String message)
	{
		TMessage noti = newOutgoingMessage(af.getFromgk(), DBConst.CMT_P2P, DBConst.MMT_NOTI_ADDFRIEND_ANSWER, message, DBConst.MC_NORMAL);
		sendNotify(noti);
		TAddFriend rec = new TAddFriend(af);
		rec.setProgress(DBConst.AFP_BEACCEPT);
		if (rec.getMsgstate() == DBConst.MS_RECEIVED)
		{
			rec.setMsgstate(DBConst.MS_READ_CLEAR_BADGE);
		}
		saveAddFriendRecord(rec);
		webSyncContacts();
	}

	/** Replaces the stored record of the same two users and direction with rec. */
	private void saveAddFriendRecord(TAddFriend rec)
	{
		ArrayList<TAddFriend> one = new ArrayList<TAddFriend>();
		one.add(new TAddFriend(rec));
		DBMgr.instance(ctx).batchRemoveAAddFriendRecord(one, null);
		insertAddFriendRecord(rec);
	}

	/**
	 * A new record; one already stored with the same message id and sender (a request sent
	 * twice) is left as it is.
	 */
	private void insertAddFriendRecord(TAddFriend rec)
	{
		ArrayList<TAddFriend> ins = new ArrayList<TAddFriend>();
		ins.add(new TAddFriend(rec));
		DBMgr.instance(ctx).batchInsertAddFriendRecord(ins, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				refreshAddFriendBadge(true);
			}
		});
	}

	// ------------------------------------------------------------------ receiving

	/**
	 * A chat message from the XServer (bLive) or another source: stored in its chat, then
	 * MME_DIDRECEIVEAMSG (with the message, its cid set) and a notification.
	 */
	public void didReceiveAMessage(final TMessage msg, final boolean bLive)
	{
		if (msg == null)
		{
			return;
		}
		TContact c = _contactsDict.get(msg.getFromgk());
		if (c != null && c.isInBlackList())
		{
			return;
		}
		DBMgr.instance(ctx).insertAMessage(msg, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				if (type != DBCompletionResultType.DCRT_YES)
				{
					return;
				}
				onNewIncomingMessage(msg, bLive);
			}
		});
	}

	private void onNewIncomingMessage(final TMessage msg, final boolean bLive)
	{
		reloadChats(new Runnable()
		{
			@Override
			public void run()
			{
				postEvent(new MsgMgrEvent(MMEvent.MME_DIDRECEIVEAMSG, msg));
				if (bLive)
				{
					notifyNewMessage(msg);
				}
			}
		});
		long from = msg.getFromgk();
		if (_bHasInited && msg.getChattype() <= DBConst.CMT_P2Q && from > 1 && !_contactsDict.containsKey(from))
		{
			fetchStrangerBasicInfo(from, null);
		}
	}

	private void notifyNewMessage(TMessage msg)
	{
		if (!_bIsBackgroundRun && msg.chatWith() == _curChatWith)
		{
			return;
		}
		TContact c = _contactsDict.get(msg.getFromgk());
		String name = (c != null) ? c.getDispName() : "";
		NotificationMgr.instance(ctx).showMessageNotification(msg, name, unreadNum);
	}

	/**
	 * A notify: read receipts (20), friend requests (22) and answers (23), and the notices of the
	 * company (chattype 6), the message center (5) and shifu orders (7), which are kept as
	 * messages of one chat per chattype.
	 */
	public void didReceiveANotify(final TMessage msg, final boolean bLive)
	{
		if (msg == null)
		{
			return;
		}
		short ct = msg.getChattype();
		if (ct == DBConst.CMT_P2P_MSGCENTER || ct == DBConst.CMT_P2P_COMPANY || ct == DBConst.CMT_P2P_SHIFU)
		{
			DBMgr.instance(ctx).insertAMessageByCTGroup(msg, new DBMgrCompletion()
			{
				@Override
				public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
				{
					if (type != DBCompletionResultType.DCRT_YES)
					{
						return;
					}
					if (msg.getMsgtype() == 101 && approvesMyApplication(msg.getMessage()))
					{
						onBecomeMemberOfCompany();
					}
					onNewIncomingMessage(msg, bLive);
				}
			});
			return;
		}
		switch (msg.getMsgtype())
		{
		case DBConst.MMT_NOTI_READ:
			onReadNotify(msg);
			break;
		case DBConst.MMT_NOTI_ADDFRIEND:
			onAddFriendRequest(msg, bLive);
			break;
		case DBConst.MMT_NOTI_ADDFRIEND_ANSWER:
			onAddFriendAnswer(msg, bLive);
			break;
		default:
			Log.e("[ZOZO]", "didReceiveANotify unhandled msgtype " + msg.getMsgtype());
			break;
		}
	}

	/** The peer read my messages: they become read (13); destroy-after-read ones are deleted. */
	private void onReadNotify(TMessage msg)
	{
		final ArrayList<DelTMsgModel> delArray = new ArrayList<DelTMsgModel>();
		DBMgr.instance(ctx).updateBeReadStateByNotifyMsg(msg, delArray, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				if (delArray.size() > 0)
				{
					for (DelTMsgModel d : delArray)
					{
						removeMediaFile(d.fromgk, d.msgid, d.msgtype);
					}
					DBMgr.instance(ctx).batchRemoveAMessage(delArray, new DBMgrCompletion()
					{
						@Override
						public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
						{
							reloadChats(new Runnable()
							{
								@Override
								public void run()
								{
									postEvent(MMEvent.MME_DIDAUTODESTROYMSGDIE);
								}
							});
						}
					});
				}
				postEvent(MMEvent.MME_DIDRECEIVEBEREADMSG);
			}
		});
	}

	/** token}@$note}@$name}@$avatar from another user: a request waiting in New Friends. */
	private void onAddFriendRequest(TMessage msg, boolean bLive)
	{
		TAddFriend af = new TAddFriend(msg);
		String[] seg = msg.getMessage().split(AF_SEP_REGEX);
		if (seg.length > 2)
		{
			af.setName(seg[2]);
		}
		if (seg.length > 3)
		{
			af.setAvatar(seg[3]);
		}
		af.setDir(DBConst.MD_TOME);
		af.setProgress(DBConst.AFP_RECEIVEREQUEST);
		af.setSource(DBConst.AFS_BYSEARCH_NUMBER);
		af.setMsgstate(DBConst.MS_RECEIVED);
		insertAddFriendRecord(af);
		if (bLive)
		{
			String note = seg.length > 1 ? seg[1] : "";
			NotificationMgr.instance(ctx).showAddFriendNotification(af.getName(), note);
		}
	}

	/** 1}@$name}@$avatar: my request was accepted (1) or refused (0). */
	private void onAddFriendAnswer(final TMessage msg, boolean bLive)
	{
		String[] seg = msg.getMessage().split(AF_SEP_REGEX);
		final boolean accepted = seg.length > 0 && seg[0].equals("1");
		final String name = seg.length > 1 ? seg[1] : "";
		final String avatar = seg.length > 2 ? seg[2] : "";
		final long mygk = Login.instance().globalkey;
		final ArrayList<TAddFriend> all = new ArrayList<TAddFriend>();
		DBMgr.instance(ctx).loadAddFriend(all, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				TAddFriend rec = null;
				for (TAddFriend af : all)
				{
					if (af.getDir() == DBConst.MD_FROMME && af.getFromgk() == mygk && af.getTogk() == msg.getFromgk())
					{
						rec = af;
						break;
					}
				}
				if (rec == null)
				{
					rec = new TAddFriend(msg);
					rec.setFromgk(mygk);
					rec.setTogk(msg.getFromgk());
					rec.setDir(DBConst.MD_FROMME);
					rec.setName(name);
					rec.setAvatar(avatar);
					rec.setMessage(msg.getMessage());
				}
				rec.setProgress(accepted ? DBConst.AFP_ACCEPT : DBConst.AFP_REJECT);
				saveAddFriendRecord(rec);
			}
		});
		if (accepted)
		{
			fetchStrangerBasicInfo(msg.getFromgk(), null);
			webSyncContacts();
		}
	}

	/**
	 * Fetches the messages kept for me while I was offline (offmsg.php) and files them like live
	 * ones; MME_DIDOFFLINEMSGDOWNLOADED follows for each chat that got messages.
	 */
	public void fetchOfflineMsg(String minid, String maxid)
	{
		if (Login.instance().globalkey == 0)
		{
			return;
		}
		RequestParams params = new RequestParams();
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		params.put("minid", minid == null || minid.length() == 0 ? "0" : minid);
		params.put("maxid", maxid == null || maxid.length() == 0 ? "0" : maxid);
		final long mygk = Login.instance().globalkey;
		WebMgr.instance().fetch_OfflineMsg(params, new WebMgrCompletion()
		{
			@Override
			public void parseJson(JSONObject json, int error)
			{
				if (error != 0 || json.optInt("status") != 1 || mygk != Login.instance().globalkey)
				{
					return;
				}
				_offmsgMinID = "0";
				_offmsgMaxID = "0";
				JSONArray arr = json.optJSONArray("data");
				if (arr == null || arr.length() == 0)
				{
					return;
				}
				onOfflineMessages(arr);
			}

			@Override
			public void done()
			{
			}
		});
	}

	private void onOfflineMessages(JSONArray arr)
	{
		final ArrayList<TMessage> msgs = new ArrayList<TMessage>();
		final ArrayList<TMessage> notis = new ArrayList<TMessage>();
		ArrayList<TMessage> groupNotices = new ArrayList<TMessage>();
		for (int i = 0; i < arr.length(); i++)
		{
			JSONObject o = arr.optJSONObject(i);
			if (o == null || o.optString("msg").length() == 0)
			{
				continue;
			}
			TMessage m = new TMessage();
			m.fromOfflineMsg(o);
			short ct = m.getChattype();
			if (ct == DBConst.CMT_P2P_MSGCENTER || ct == DBConst.CMT_P2P_COMPANY || ct == DBConst.CMT_P2P_SHIFU)
			{
				groupNotices.add(m);
			}
			else if (m.getMsgtype() >= DBConst.MMT_NOTI_START)
			{
				notis.add(m);
			}
			else
			{
				TContact c = _contactsDict.get(m.getFromgk());
				if (c == null || !c.isInBlackList())
				{
					msgs.add(m);
				}
			}
		}
		for (TMessage m : groupNotices)
		{
			didReceiveANotify(m, false);
		}
		if (notis.size() > 0)
		{
			DBMgr.instance(ctx).batchInsertNotifyMsg(notis, new DBMgrCompletion()
			{
				@Override
				public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
				{
					for (TMessage n : notis)
					{
						didReceiveANotify(n, false);
						DBMgr.instance(ctx).removeANotifyMsg(n.getFromgk(), n.getMessageid(), null);
					}
				}
			});
		}
		if (msgs.size() > 0)
		{
			DBMgr.instance(ctx).batchInsertMessages(msgs, new DBMgrCompletion()
			{
				@Override
				public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
				{
					if (type != DBCompletionResultType.DCRT_YES)
					{
						return;
					}
					final Set<Long> cids = new HashSet<Long>();
					for (TMessage m : msgs)
					{
						cids.add(m.getCid());
						long from = m.getFromgk();
						if (_bHasInited && from > 1 && !_contactsDict.containsKey(from))
						{
							fetchStrangerBasicInfo(from, null);
						}
					}
					reloadChats(new Runnable()
					{
						@Override
						public void run()
						{
							for (Long cid : cids)
							{
								postEvent(new MsgMgrEvent(MMEvent.MME_DIDOFFLINEMSGDOWNLOADED, cid));
							}
							postEvent(MMEvent.MME_DIDOFFLINECHATDOWNLOADED);
							if (_bIsBackgroundRun)
							{
								NotificationMgr.instance(ctx).showMessageNotification(msgs.get(msgs.size() - 1), "", unreadNum);
							}
						}
					});
				}
			});
		}
	}

	// ------------------------------------------------------------------ contacts

	/** The cached contact of gk, or null. */
	public TContact queryAContact(long gk)
	{
		return _contactsDict.get(gk);
	}

	/** My own contact, made from the logged-in user when it is not stored yet. */
	private TContact ensureMyContact()
	{
		long mygk = Login.instance().globalkey;
		TContact me = _contactsDict.get(mygk);
		if (me == null && mygk > 0 && Login.instance().curLoginUser != null)
		{
			me = new TContact();
			me.setContactByUser(Login.instance().curLoginUser);
			me.setGlobalkey(mygk);
			me.setCtype(DBConst.CT_ME);
			updateAContact(me);
		}
		return me;
	}

	/** Stores a contact (insert or update by global key) and tells the screens. */
	public void updateAContact(TContact c)
	{
		if (c == null)
		{
			return;
		}
		_contactsDict.put(c.getGlobalkey(), c);
		DBMgr.instance(ctx).updateAContact(c, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				reloadChats(new Runnable()
				{
					@Override
					public void run()
					{
						postEvent(MMEvent.MME_DIDWEBUPDATECONTACTS);
					}
				});
			}
		});
	}

	/** No longer a friend: the contact stays as a stranger (its chats keep their name). */
	public void removeAContact(TContact c)
	{
		if (c == null)
		{
			return;
		}
		short ctype = c.getCtype();
		ctype &= 0x0f0;
		ctype |= DBConst.CT_STRANGER;
		c.setCtype(ctype);
		updateAContact(c);
	}

	/**
	 * Fetches one user's record (member.php getuserbasic) into the contacts. A known contact
	 * keeps its relation (ctype, gtype, memo) unless the server sends one; an unknown one is a
	 * stranger. completion gets DCRT_YES once the contact is stored.
	 */
	public void fetchStrangerBasicInfo(final long gk, final DBMgrCompletion completion)
	{
		RequestParams params = new RequestParams();
		params.put("type", WebConst.WEBDOTYPE_GETUSERBASIC_VALUE);
		params.put("globalkey", Login.instance().globalkey);
		params.put("session", Login.instance().websession);
		params.put("friendgk", gk);
		WebMgr.instance().request_UserBasicInfo(params, new WebMgrCompletion()
		{
			@Override
			public void parseJson(JSONObject json, int error)
			{
				JSONObject data = (error == 0 && json.optInt("status") == 1) ? json.optJSONObject("data") : null;
				if (data == null || !_bHasInited)
				{
					if (completion != null)
					{
						completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO, null, 0);
					}
					return;
				}
				TContact c = new TContact();
				c.setContactByJson(data);
				c.setGlobalkey(gk);
				TContact old = _contactsDict.get(gk);
				if (gk == Login.instance().globalkey)
				{
					c.setCtype(DBConst.CT_ME);
					// my own record: the logged-in user shows what the server has (the Me tab's refresh)
					if (Login.instance().curLoginUser != null)
					{
						Login.instance().curLoginUser.userFromTContact(c);
					}
				}
				else if (c.getRealCType() == 0)
				{
					if (old != null)
					{
						c.setCtype(old.getCtype());
						c.setGtype(old.getGtype());
						c.setMemo(old.getMemo());
						c.setMemophone(old.getMemophone());
					}
					else
					{
						c.setCtype(DBConst.CT_STRANGER);
					}
				}
				if (old != null)
				{
					c.setBid(old.getBid());
					c.setTsave(old.getTsave());
				}
				_contactsDict.put(gk, c);
				DBMgr.instance(ctx).updateAContact(c, new DBMgrCompletion()
				{
					@Override
					public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
					{
						reloadChats(new Runnable()
						{
							@Override
							public void run()
							{
								postEvent(MMEvent.MME_DIDWEBUPDATECONTACTS);
								if (completion != null)
								{
									completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES, null, 0);
								}
							}
						});
					}
				});
			}

			@Override
			public void done()
			{
			}
		});
	}

	/** Downloads the contact's avatar again into its local file. */
	public void updateLocalAvatar(TContact c, final DBMgrCompletion completion)
	{
		if (c == null || c.getAvatar() == null || c.getAvatar().length() == 0)
		{
			if (completion != null)
			{
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO, null, 0);
			}
			return;
		}
		WebMgr.instance().download_fileWithBlock(WebMgr.composeAvatarPath(c.getAvatar()), getLocalAvatarPath(c.getGlobalkey()),
				new DownloadCompletion()
				{
					@Override
					public void onSuccess(String url, String filePath)
					{
						ImageLoadTool.removeMemoryCache("file://" + filePath);
						if (completion != null)
						{
							completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES, null, 0);
						}
					}

					@Override
					public void onFailed(String url, int errorCode)
					{
						if (completion != null)
						{
							completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO, null, 0);
						}
					}
				});
	}

	/**
	 * Uploads my local avatar file (upavatar.php); the name the server gives becomes my avatar
	 * and the avatar part of my ver goes up by one.
	 */
	public void doUploadMyAvatar()
	{
		final long mygk = Login.instance().globalkey;
		String path = getLocalAvatarPath(mygk);
		if (mygk == 0 || !new File(path).exists())
		{
			return;
		}
		WebMgr.instance().upload_Avatar(path, new WebMgrCompletion()
		{
			@Override
			public void parseJson(JSONObject json, int error)
			{
				if (error != 0 || json.optInt("status") != 1 || mygk != Login.instance().globalkey)
				{
					Log.d("[ZOZO]", "doUploadMyAvatar failed");
					return;
				}
				String name = json.optString("data");
				User u = Login.instance().curLoginUser;
				if (u != null && name.length() > 0)
				{
					u.avatar = name;
					long ver = u.ver;
					u.ver = ((((ver & 0xFFFFFFFFFFFF0000L) >> 16) + 1) << 16) | (ver & 0xFFFFL);
					try
					{
						BaseSetting.commonSettingWrite(ZozoApp.getInstance().getCacheConfigPath()
								+ String.format("userinfo_%d.set", mygk), u.toJson().toString());
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				TContact me = ensureMyContact();
				if (me != null && name.length() > 0)
				{
					me.setAvatar(name);
					if (u != null)
					{
						me.setVer(u.ver);
					}
					updateAContact(me);
				}
			}

			@Override
			public void done()
			{
			}
		});
	}

	/**
	 * Friends and groups from the server (getgf.php: friend[], group[]): stored, and friends or
	 * groups the server no longer has are dropped. MME_DIDWEBUPDATECONTACTS follows.
	 */
	private void webSyncContacts()
	{
		if (bSyncingContacts || Login.instance().globalkey == 0)
		{
			return;
		}
		bSyncingContacts = true;
		final long mygk = Login.instance().globalkey;
		RequestParams params = new RequestParams();
		params.put("globalkey", mygk);
		params.put("session", Login.instance().websession);
		WebMgr.instance().request_BatchUpdateUGInfo(params, new WebMgrCompletion()
		{
			@Override
			public void parseJson(JSONObject json, int error)
			{
				bSyncingContacts = false;
				if (error != 0 || json.optInt("status") != 1 || mygk != Login.instance().globalkey || !_bHasInited)
				{
					return;
				}
				onWebContacts(json.optJSONArray("friend"), json.optJSONArray("group"));
			}

			@Override
			public void done()
			{
			}
		});
	}

	private void onWebContacts(JSONArray friends, JSONArray groups)
	{
		final HashMap<Long, TContact> webDict = new HashMap<Long, TContact>();
		if (friends != null)
		{
			for (int i = 0; i < friends.length(); i++)
			{
				JSONObject o = friends.optJSONObject(i);
				if (o == null)
				{
					continue;
				}
				TContact c = new TContact();
				c.setContactByJson(o);
				if (c.getGlobalkey() == 0)
				{
					continue;
				}
				if (c.getRealCType() == 0)
				{
					c.setCtype((short) ((c.getCtype() & 0x0f0) | DBConst.CT_FRIENDS));
				}
				TContact old = _contactsDict.get(c.getGlobalkey());
				if (old != null)
				{
					c.setBid(old.getBid());
					c.setTsave(old.getTsave());
				}
				webDict.put(c.getGlobalkey(), c);
			}
		}
		final ArrayList<TContactsGroup> webGroups = new ArrayList<TContactsGroup>();
		Set<Short> webGtypes = new HashSet<Short>();
		if (groups != null)
		{
			for (int i = 0; i < groups.length(); i++)
			{
				JSONObject o = groups.optJSONObject(i);
				if (o == null)
				{
					continue;
				}
				TContactsGroup g = new TContactsGroup();
				g.setGtype((short) o.optInt("gtype"));
				g.setName(o.optString("name"));
				g.setMemo(o.optString("memo"));
				g.setVer(o.optInt("ver"));
				webGroups.add(g);
				webGtypes.add(g.getGtype());
			}
		}
		// friends and groups gone from the server (only a list the reply has is compared)
		HashMap<Long, TContact> goneFriends = new HashMap<Long, TContact>();
		for (TContact c : _contactsDict.values())
		{
			if (friends != null && c.getRealCType() == DBConst.CT_FRIENDS && !webDict.containsKey(c.getGlobalkey()))
			{
				goneFriends.put(c.getGlobalkey(), c);
			}
		}
		ArrayList<TContactsGroup> goneGroups = new ArrayList<TContactsGroup>();
		for (TContactsGroup g : _groupsArray)
		{
			if (groups != null && !webGtypes.contains(g.getGtype()))
			{
				goneGroups.add(g);
			}
		}
		DBMgr db = DBMgr.instance(ctx);
		if (goneFriends.size() > 0 || goneGroups.size() > 0)
		{
			db.removeContactsAndGroup(goneFriends, goneGroups, null);
		}
		if (webDict.size() > 0 || webGroups.size() > 0)
		{
			db.webUpdateContacts(webDict, webGroups, null);
		}
		reloadContacts(new Runnable()
		{
			@Override
			public void run()
			{
				postEvent(MMEvent.MME_DIDCHANGECONTACTSGROUP);
				postEvent(MMEvent.MME_DIDWEBUPDATECONTACTS);
			}
		});
	}

	/** Reads contacts and groups again from the database, then the chats. */
	private void reloadContacts(final Runnable after)
	{
		final long mygk = Login.instance().globalkey;
		final HashMap<Long, TContact> dict = new HashMap<Long, TContact>();
		final ArrayList<TContactsGroup> groups = new ArrayList<TContactsGroup>();
		DBMgr.instance(ctx).loadContacts(dict, groups, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				if (mygk != Login.instance().globalkey || type != DBCompletionResultType.DCRT_YES)
				{
					return;
				}
				_contactsDict.clear();
				_contactsDict.putAll(dict);
				ensureMyContact();	// my own row may not be stored yet when the reload reads the database
				_groupsArray.clear();
				_groupsArray.addAll(groups);
				reloadChats(after);
			}
		});
	}

	/** Phone-book entries (name and phone) by phone, filled by the New Friends screen. */
	public Map<String, TPBModel> pbDict()
	{
		return pbDictionary;
	}

	// ------------------------------------------------------------------ add friend records

	public int getUnreadAddFriend()
	{
		return unreadAddFriend;
	}

	private void refreshAddFriendBadge(final boolean bNotify)
	{
		final long mygk = Login.instance().globalkey;
		final ArrayList<TAddFriend> all = new ArrayList<TAddFriend>();
		DBMgr.instance(ctx).loadAddFriend(all, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				if (mygk != Login.instance().globalkey)
				{
					return;
				}
				int n = 0;
				for (TAddFriend af : all)
				{
					if (af.getDir() == DBConst.MD_TOME && af.getMsgstate() == DBConst.MS_RECEIVED)
					{
						n++;
					}
				}
				unreadAddFriend = n;
				if (bNotify)
				{
					postEvent(MMEvent.MME_NEEDREFRESHADDFRIEND);
				}
			}
		});
	}

	/** All friend records, newest first, into afArray. */
	public void loadAddFriendRecord(final ArrayList<TAddFriend> afArray, final DBMgrCompletion completion)
	{
		final ArrayList<TAddFriend> all = new ArrayList<TAddFriend>();
		DBMgr.instance(ctx).loadAddFriend(all, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				afArray.clear();
				afArray.addAll(all);
				if (completion != null)
				{
					completion.DBMgrCompletionHandler(type, afArray, afArray.size());
				}
			}
		});
	}

	/** Received requests count as seen (23). */
	public void clearAddFriendBadge(final DBMgrCompletion completion)
	{
		DBMgr.instance(ctx).clearAddFriendBadge(new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				if (type == DBCompletionResultType.DCRT_YES)
				{
					unreadAddFriend = 0;
					postEvent(MMEvent.MME_NEEDREFRESHADDFRIEND);
				}
				if (completion != null)
				{
					completion.DBMgrCompletionHandler(type, null, 0);
				}
			}
		});
	}

	// ------------------------------------------------------------------ groups

	/**
	 * The groups a contact can be put in: the fixed ones (1..3), my own (10..19) and "no group"
	 * (4), in that order.
	 */
	public void loadCanSelectContactsGroup(ArrayList<TContactsGroup> outArray)
	{
		outArray.clear();
		String[] names = (ctx != null) ? ctx.getResources().getStringArray(R.array.contacts_group_default) : new String[0];
		for (short gt = DBConst.FGT_COMMERCIAL; gt <= DBConst.FGT_FAMILY; gt++)
		{
			TContactsGroup g = new TContactsGroup();
			g.setGtype(gt);
			g.setName(gt < names.length ? names[gt] : "");
			g.setMemo("");
			g.setVer(1);
			outArray.add(g);
		}
		for (TContactsGroup g : _groupsArray)
		{
			if (g.getGtype() >= DBConst.FGT_SELFDEF_1 && g.getGtype() <= DBConst.FGT_SELFDEF_MAX)
			{
				outArray.add(g);
			}
		}
		TContactsGroup none = new TContactsGroup();
		none.setGtype(DBConst.FGT_NONEGROUP);
		none.setName(ctx != null ? ctx.getString(R.string.contactgroup_nonegroup) : "");
		none.setMemo("");
		none.setVer(1);
		outArray.add(none);
	}

	public void addAContactGroup(TContactsGroup g, final DBMgrCompletion completion)
	{
		final ArrayList<TContactsGroup> groups = new ArrayList<TContactsGroup>();
		DBMgr.instance(ctx).addAContactGroup(g, groups, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				if (type == DBCompletionResultType.DCRT_YES)
				{
					_groupsArray.clear();
					_groupsArray.addAll(groups);
					postEvent(MMEvent.MME_DIDCHANGECONTACTSGROUP);
				}
				if (completion != null)
				{
					completion.DBMgrCompletionHandler(type, null, 0);
				}
			}
		});
	}

	public void updateAContactGroup(TContactsGroup g, DBMgrCompletion completion)
	{
		addAContactGroup(g, completion);
	}

	/** Deletes a group; its contacts move to "no group" (4). */
	public void removeAContactGroup(final TContactsGroup g, final DBMgrCompletion completion)
	{
		final ArrayList<TContactsGroup> groups = new ArrayList<TContactsGroup>();
		DBMgr.instance(ctx).removeAContactGroup(g, groups, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				if (type == DBCompletionResultType.DCRT_YES)
				{
					_groupsArray.clear();
					_groupsArray.addAll(groups);
					for (TContact c : _contactsDict.values())
					{
						if (c.getGtype() == g.getGtype())
						{
							c.setGtype(DBConst.FGT_NONEGROUP);
							c.setSubVer(c.getSubVer() + 1);
						}
					}
					_deProtectGroupDict.remove(g.getGtype());
					postEvent(MMEvent.MME_DIDCHANGECONTACTSGROUP);
					postEvent(MMEvent.MME_DIDWEBUPDATECONTACTS);
				}
				if (completion != null)
				{
					completion.DBMgrCompletionHandler(type, null, 0);
				}
			}
		});
	}

	// ------------------------------------------------------------------ protected contacts

	/** A contact was just protected in group gtype: it stays shown until the group is locked. */
	public void onAddProtectOk(short gtype)
	{
		_deProtectGroupDict.put(gtype, findGroup(gtype));
		postEvent(MMEvent.MME_DIDUNLOCKCONTACTS);
	}

	private TContactsGroup findGroup(short gtype)
	{
		for (TContactsGroup g : _groupsArray)
		{
			if (g.getGtype() == gtype)
			{
				return g;
			}
		}
		TContactsGroup g = new TContactsGroup();
		g.setGtype(gtype);
		g.setName("");
		g.setMemo("");
		return g;
	}

	/** Hides every protected contact again. */
	public void protectGroupImmediate()
	{
		_deProtectGroupDict.clear();
		postEvent(MMEvent.MME_DIDUNLOCKCONTACTS);
	}

	public void protectGroupImmediateByGType(short gtype)
	{
		_deProtectGroupDict.remove(gtype);
		postEvent(MMEvent.MME_DIDUNLOCKCONTACTS);
	}

	/**
	 * Shows the protected groups whose key (the group name, H(H(passwd)+salt) as the protect
	 * screen makes it) matches; returns how many groups were unlocked.
	 */
	public int unProtectGroupByPasswd(String passwd)
	{
		String key = String.format("%s%s", ZzcryptWrapper.instance().make_crypt_ec_m(passwd), "PWDSAFE_SALT_PLACEHOLDER");
		key = ZzcryptWrapper.instance().make_crypt_ec_m(key);
		int n = 0;
		for (TContactsGroup g : _groupsArray)
		{
			if (g.getGtype() >= DBConst.FGT_SECRET_1 && g.getGtype() <= DBConst.FGT_SECRET_END
					&& key.equals(g.getName()))
			{
				if (!_deProtectGroupDict.containsKey(g.getGtype()))
				{
					n++;
				}
				_deProtectGroupDict.put(g.getGtype(), g);
			}
		}
		if (n > 0)
		{
			postEvent(MMEvent.MME_DIDUNLOCKCONTACTS);
		}
		return n;
	}

	// ------------------------------------------------------------------ company, home, location

	/**
	 * I joined a company: my record is fetched again, the logged-in user takes its company and
	 * MME_DIDUPDATECOMPANY follows.
	 */
	public void onBecomeMemberOfCompany()
	{
		fetchStrangerBasicInfo(Login.instance().globalkey, new DBMgrCompletion()
		{
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType type, Object data, int count)
			{
				// the fetch has put my record into the logged-in user (a contacts reload may still
				// hold my older row)
				User u = Login.instance().curLoginUser;
				if (type == DBCompletionResultType.DCRT_YES && u != null && u.comid > 0)
				{
					holdCompanyOf(u);
				}
				postEvent(MMEvent.MME_DIDUPDATECOMPANY);
			}
		});
	}

	/**
	 * The company that my account's record names becomes the phone's company (Login's), from the
	 * row kept on disk or from the record; its basic row is kept for the next start.
	 */
	private void holdCompanyOf(User u)
	{
		Company c = Login.instance().getCompany();
		if (c.comid != u.comid)
		{
			c.loadFromDisk();
		}
		if (c.comid != u.comid || c.comname == null || c.comname.length() == 0)
		{
			c.comid = u.comid;
			c.comname = u.company;
			c.saveToDiskBasic();
		}
	}

	/** A company's answer to my application (101: the prefix, then {"u", "r", "d"}) that approves it. */
	private static boolean approvesMyApplication(String message)
	{
		try
		{
			JSONObject o = new JSONObject(message.substring(1));
			return o.optInt("r") == 1 && o.optLong("d") > 0;
		}
		catch (JSONException | IndexOutOfBoundsException e)
		{
			return false;
		}
	}

	public void callUpdateHomeData()
	{
		postEvent(MMEvent.MME_CALLUPDATEHOMEDATA);
	}

	public void doUpdateSmartMatch()
	{
		postEvent(MMEvent.MME_DIDUPDATESMARTMATCH);
	}

	public void doUpdateLocation(double latitude, double longitude)
	{
		postEvent(new MsgMgrEvent(MMEvent.MME_DIDUPDATELOCATION, latitude, longitude));
	}

	// ------------------------------------------------------------------ events

	private void postEvent(MMEvent e)
	{
		postEvent(new MsgMgrEvent(e));
	}

	private void postEvent(MsgMgrEvent e)
	{
		EventBus.getDefault().post(e);
	}
}
