/*
 * Stores each login's chats, messages, notifications, contacts, contact groups and add-friend
 * records in a greenDAO SQLite database whose file name is built from the login key. Each data
 * operation checks its arguments on the caller's thread, then queues a Runnable on one
 * single-thread executor, so database work runs in the order it was submitted. Results come back
 * through DBMgrCompletion, posted to a Handler created in onInit; a rejected call instead invokes
 * the completion at once, on the caller's thread. onLoginInit must run before any data operation,
 * because it creates the executor and opens the DaoSession; onLogoutFini drains the executor and
 * closes the database. Message text and several contact fields are written through XFrameMgr's
 * encryptTypeD1AndBase64 and read back through decryptTypeD1AndBase64.
 */
package com.oblato.zozo.manager;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.oblato.zozo.common.Helper;
import com.oblato.zozo.common.pinyin.PinYin;
import com.oblato.zozo.db.dao.DaoMaster;
import com.oblato.zozo.db.dao.DaoSession;
import com.oblato.zozo.db.dao.TAddFriendDao;
import com.oblato.zozo.db.dao.TChatDao;
import com.oblato.zozo.db.dao.TContactDao;
import com.oblato.zozo.db.dao.TContactsGroupDao;
import com.oblato.zozo.db.dao.TMessageDao;
import com.oblato.zozo.db.dao.TNotifyDao;
import com.oblato.zozo.db.entity.TAddFriend;
import com.oblato.zozo.db.entity.TChat;
import com.oblato.zozo.db.entity.TContact;
import com.oblato.zozo.db.entity.TContactsGroup;
import com.oblato.zozo.db.entity.TMessage;
import com.oblato.zozo.db.entity.TNotify;
import com.oblato.zozo.interf.DBMgrCompletion;
import com.oblato.zozo.interf.DBMgrCompletion.DBCompletionResultType;
import com.oblato.zozo.message.DelTMsgModel;
import com.oblato.zozo.message.XChatModel;
import com.oblato.zozo.message.XChatSortByTime;
import com.oblato.zozo.message.XMessageModel;
import com.oblato.zozo.model.Login;

import de.greenrobot.dao.query.Query;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Extends BaseManager, which supplies the ctx field used below for the database path and for
 * XFrameMgr; onInit, onLoginInit, onLogoutFini and onFini override its lifecycle hooks.
 */
public class DBMgr extends BaseManager
{
	/**
	 * Helper for the per-login database that is open now. It is null while logged out, and closedb
	 * uses it to decide whether anything needs closing.
	 */
	private DaoMaster.DevOpenHelper openHelper;
	/**
	 * Process-wide instance handed out by instance(); it lives on across logins, and only the
	 * database behind it changes.
	 */
	private static DBMgr inst=null;
	/**
	 * Bound to the Looper of the thread that constructed the manager. Every completion from a
	 * queued task is posted through it, so those callbacks run on that thread and not on the
	 * database worker.
	 */
	private Handler handler;
	/**
	 * Prefix of the database file name. For login key 12345, initDbHelp opens "jxdb_12345.db", so
	 * each account gets its own file.
	 */
	private static final String DBNAME="jxdb_";
	/**
	 * Built by openWritableDb from the helper's writable database and cleared with it in closedb.
	 */
	private DaoMaster daoMaster;
	/**
	 * Session that every queued task reads. It must stay non-null for as long as tasks can still
	 * run, which is why onLogoutFini drains the executor before closedb clears it.
	 */
	private DaoSession daoSession;
	/**
	 * Single worker that runs the database tasks one at a time. It is null before login and after
	 * logout, and each data operation answers DCRT_NO at once while it is null.
	 */
	private ExecutorService dbExecutor;
	/**
	 * Returns the shared manager and builds it on the first call; later calls ignore the context
	 * they pass in.
	 */
	public static DBMgr instance(Context context)
	{
		if(inst == null)
		{
			synchronized (DBMgr.class)
			{
				inst = new DBMgr(context);
			}
		}
		return inst;
	}
	/**
	 * Runs onInit straight away so the handler exists at once; no database is opened until
	 * onLoginInit.
	 */
	public DBMgr(Context context)
	{
		super(context);
		onInit();
		Log.d("[ZOZO]", "DBMgr#creating DBMgr" );
	}

	@Override
	public void onInit()
	{
		// A Handler built with no arguments uses the current thread's Looper, so the first
		// instance() call must come from a thread that has one, such as the main thread.
		handler = new Handler();
	}

	@Override
	public void onLoginInit()
	{
		onLogoutFini();
		// Created before initDbHelp on purpose. For a new database file, initDbHelp calls
		// addWelcome, which queues insertAMessage; that call would be turned away with DCRT_NO if
		// the executor were still null.
		dbExecutor = Executors.newSingleThreadExecutor();
		// A globalkey of 0 makes initDbHelp return without opening any database.
		initDbHelp(Login.instance().globalkey);
	}
	@Override
	public void onLogoutFini()
	{
		if(dbExecutor != null)
		{
			dbExecutor.shutdown();
			// Queued and running tasks still use the session, so wait for them before closing it.
			try
			{
				dbExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			}
			catch (InterruptedException e)
			{
				// Puts the interrupt flag back so code further up the stack can still see it; the
				// teardown then goes on to clear the executor and close the database.
				Thread.currentThread().interrupt();
			}
			// With the executor cleared, every later data operation fails fast with DCRT_NO until
			// the next onLoginInit.
			dbExecutor = null;
		}
		closedb();
	}
	@Override
	public void onFini()
	{
		onLogoutFini();
	}

	public void closedb()
	{
		if (openHelper != null)
		{
			openHelper.close();
			openHelper = null;
			daoMaster = null;
			daoSession = null;
		}
	}

	public void initDbHelp(long loginId)
	{
		if(loginId == 0)
		{
			return;
		}
		closedb();
		Log.d("[ZOZO]", String.format("DB init,loginId:%d",loginId) );

		// The name is the prefix, the numeric key and ".db", which keeps every account in a
		// separate file in the app's database directory.
		String dbName = DBNAME + loginId + ".db";

		String dbpath =  ctx.getDatabasePath(dbName).getPath();

		File dbFile = new File(dbpath);
		// Checked before the helper opens the file, because opening creates it; this check is the
		// only way to tell a first run from a later one.
		boolean bExistDb = true;
		if(!dbFile.exists())
			bExistDb = false;

		DaoMaster.DevOpenHelper helper;
		helper = new DaoMaster.DevOpenHelper(ctx,dbName, null);
		openHelper = helper;

		// Opens the session now, so tasks queued right after login find daoSession ready.
		openWritableDb();

		// a freshly created database gets the welcome message
		if(!bExistDb)
		{
			// addWelcome only queues its insert, so the welcome row is written on the worker after
			// this method returns, as the first task of the session.
			addWelcome();
		}

	}


	private void openWritableDb()
	{
		if(openHelper == null)
		{
			Log.e("[ZOZO]", "DBMgr#isInit not success or start,cause by openHelper is null");
			throw new RuntimeException("DBMgr#isInit not success or start,cause by openHelper is null");
		}
		if(daoSession == null)
		{
			daoMaster = new DaoMaster(openHelper.getWritableDatabase());
			daoSession = daoMaster.newSession();
		}
		if(daoSession == null)
		{
			Log.e("[ZOZO]", "DBMgr#isInit not success or start,cause by daoSession is null");
			throw new RuntimeException("DBMgr#isInit not success or start,cause by daoSession is null");
		}
	}

	private void addWelcome()
	{
		TMessage msg = new TMessage();
		msg.setMessageid(1L);
		msg.setFromgk(1L);
		msg.setTogk(Login.instance().globalkey);
		msg.setMsgdir((short) 2);
		// Dates are kept in whole seconds: 5500 milliseconds becomes 5, and loadAChat and
		// loadAChatMore sort and page on this msgdate.
		msg.setMsgdate(System.currentTimeMillis()/1000);
		msg.setMessage("欢迎您继续使用掌信。如果您在使用过程中有任何的问题或建议，记得给我发信反馈哦。");
		msg.setChattype((short) 1);
		msg.setMsgstate((short) 20);
		msg.setMsgtype((short) 1);
		msg.setControl((short) 1);
		insertAMessage(msg,null);
	}

	public void doInitCheckAutoDestroyMsg(final DBMgrCompletion completion)
	{
		if(dbExecutor == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// One transaction wraps both deletes, so either both apply or, if one throws,
				// neither does.
				daoSession.getDatabase().beginTransaction();
				try
				{
					// These deletes run as plain SQL, and greenDAO leaves any TMessage objects it
					// has already cached for the deleted rows in the session.
					daoSession.getTMessageDao().queryBuilder()
							.where(TMessageDao.Properties.Control.eq((short) 2),
									TMessageDao.Properties.Msgdir.eq((short) 2),
									TMessageDao.Properties.Msgstate.ge((short) 24),
									TMessageDao.Properties.Msgstate.le((short) 35)).buildDelete().executeDeleteWithoutDetachingEntities();
					daoSession.getTMessageDao().queryBuilder()
							.where(TMessageDao.Properties.Control.eq((short) 2),
									TMessageDao.Properties.Msgdir.eq((short) 1),
									TMessageDao.Properties.Msgstate.ge((short) 13),
									TMessageDao.Properties.Msgstate.le((short) 15)).buildDelete().executeDeleteWithoutDetachingEntities();
					daoSession.getDatabase().setTransactionSuccessful();
				}
				finally
				{
					daoSession.getDatabase().endTransaction();
				}
				if(completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES, null, 0);
						}
					});
				}
			}
		});
	}

	public void insertAMessage(final TMessage msg, final DBMgrCompletion completion)
	{
		if(dbExecutor == null || msg == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}

		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				long compGk;
				long cid=0;
				int count=0;
				// The chat partner is togk for outgoing messages (msgdir 1) and fromgk otherwise.
				// A message sent to B and a message received from B therefore both map to partner
				// B and share one chat of that chattype.
				if(msg.getMsgdir() == 1)
				{
					compGk = msg.getTogk();
				}
				else
				{
					compGk = msg.getFromgk();
				}
				// limit(1) keeps count at 0 or 1; 0 means no chat exists yet for this partner and
				// chattype, and the transaction below creates one.
				List<TChat> tChatList = daoSession.getTChatDao().queryBuilder()
						.where(TChatDao.Properties.Chatwith.eq(compGk),
								TChatDao.Properties.Chattype.eq(msg.getChattype())).limit(1).build().list();
				if(tChatList!=null && tChatList.size()>0)
				{
					count = tChatList.size();
					TChat tchat = tChatList.get(0);
					cid = tchat.getCid();
					// The duplicate check runs only when a chat was found, because a brand-new
					// chat cannot hold the message yet.
					List<TMessage> tMessageList = daoSession.getTMessageDao().queryBuilder()
							.where(TMessageDao.Properties.Cid.eq(cid),
									TMessageDao.Properties.Messageid.eq(msg.getMessageid()),
									TMessageDao.Properties.Fromgk.eq(msg.getFromgk())).limit(1).build().list();
					if (tMessageList != null && tMessageList.size() > 0)
					{
						if(completion != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_MSGID_EXISTS, null, 0);
								}
							});
						}
						return;
					}
				}

				// Chat creation and message insert share one transaction, so a failed insert also
				// rolls back a chat row created for it.
				daoSession.getDatabase().beginTransaction();
				long mid;
				try
				{
					if(count == 0)
					{
						TChat tchat = new TChat();
						tchat.setChatwith(compGk);
						tchat.setChattype(msg.getChattype());
						cid = daoSession.getTChatDao().insert(tchat);
					}
					// newMsg, not msg, receives the cleared mid and the encrypted text, so the
					// caller's object keeps the text it was given.
					TMessage newMsg = new TMessage(msg);
					// A null mid lets the database assign a new row key on insert.
					newMsg.setMid(null);
					newMsg.setCid(cid);
					// 加多个加密
					newMsg.setMessage(XFrameMgr.instance(ctx).encryptTypeD1AndBase64(newMsg.getMessage()));
					// insert returns the new row key, which becomes the mid reported back to the
					// caller.
					mid = daoSession.getTMessageDao().insert(newMsg);
					daoSession.getDatabase().setTransactionSuccessful();
				}
				finally
				{
					daoSession.getDatabase().endTransaction();
				}
				if(completion != null)
				{
					// cid and mid are written into the caller's msg on the worker thread before
					// the post, and only when a completion was given, so the callback sees them
					// set.
					msg.setCid(cid);
					msg.setMid(mid);
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES,msg,0);
						}
					});
				}
			}
		});
	}
	public void batchInsertMessages(final ArrayList<TMessage> msgArray, final DBMgrCompletion completion)
	{
		if(dbExecutor == null || msgArray == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Duplicates are gathered here and taken out of msgArray only after the loop, so
				// removing them never shifts the indexes the loop is walking.
				ArrayList<TMessage> dupArray = new ArrayList<TMessage>();
				daoSession.getDatabase().beginTransaction();
				try 
				{
					for(int i=0;i<msgArray.size();i++)
					{
						TMessage msg = msgArray.get(i);
						long compGk;
						long cid=0;
						int count=0;
						if(msg.getMsgdir() == 1)
						{
							compGk = msg.getTogk();
						}
						else
						{
							compGk = msg.getFromgk();
						}
						// Rows inserted earlier in this same transaction are visible to this
						// query. A second message for the same partner therefore reuses the chat
						// created for the first one, and a message repeated inside the batch is
						// caught as a duplicate.
						List<TChat> tChatList = daoSession.getTChatDao().queryBuilder()
								.where(TChatDao.Properties.Chatwith.eq(compGk),
										TChatDao.Properties.Chattype.eq(msg.getChattype())).limit(1).build().list();
						if(tChatList!=null && tChatList.size()>0)
						{
							count = tChatList.size();
							TChat tchat = tChatList.get(0);
							cid = tchat.getCid();
							List<TMessage> tMessageList = daoSession.getTMessageDao().queryBuilder()
									.where(TMessageDao.Properties.Cid.eq(cid),
											TMessageDao.Properties.Messageid.eq(msg.getMessageid()),
											TMessageDao.Properties.Fromgk.eq(msg.getFromgk())).limit(1).build().list();
							if (tMessageList != null && tMessageList.size() > 0)
							{
								dupArray.add(msg);
								continue;
							}
						}
						if(count == 0)
						{
							TChat tchat = new TChat();
							tchat.setChatwith(compGk);
							tchat.setChattype(msg.getChattype());
							cid = daoSession.getTChatDao().insert(tchat);
						}
						TMessage newMsg = new TMessage(msg);
						newMsg.setMid(null);
						newMsg.setCid(cid);
						// Encrypts msg's own text into newMsg; msg keeps the plain text and only
						// gains mid and cid below.
						newMsg.setMessage(XFrameMgr.instance(ctx).encryptTypeD1AndBase64(msg.getMessage()));
						// Each stored entry gets its new row key and chat id written back into the
						// caller's object, even when no completion was passed.
						msg.setMid(daoSession.getTMessageDao().insert(newMsg));
						msg.setCid(cid);
					}
					daoSession.getDatabase().setTransactionSuccessful();
				} 
				finally 
				{
					daoSession.getDatabase().endTransaction();
				}
				// Example: three messages with one already stored leave two in msgArray, and the
				// result is DCRT_YES.
				if(dupArray.size()>0)
				{
					Log.d("[ZOZO]","batchInsertMessages 发现重复数据，剔除" );
					for(TMessage dm : dupArray)
					{
						msgArray.remove(dm);
					}
				}
				if(completion != null)
				{
					final DBCompletionResultType type = (msgArray.size()>0)?DBCompletionResultType.DCRT_YES:DBCompletionResultType.DCRT_NO;
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(type, null, 0);
						}
					});
				}
			}
		});
	}
	public void loadChats(final LinkedList<XChatModel> chatsArray,final DBMgrCompletion completion)
	{
		if(dbExecutor == null || chatsArray == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Cleared on the worker thread; the caller should not read chatsArray until the
				// callback runs.
				chatsArray.clear();
				List<TChat> chatsList = daoSession.getTChatDao().queryBuilder().orderDesc(TChatDao.Properties.Cid).list();
				if(chatsList!=null && chatsList.size()>0)
				{
					// Both queries are built once, on the first chat, and re-bound for every later
					// chat, which saves compiling the same SQL again for each chat.
					Query<TMessage> queryLatestMsg=null;
					Query<TMessage> queryUnreadMsg=null;
					for(int i=0;i<chatsList.size();i++)
					{
						TChat tchat = chatsList.get(i);
						XChatModel xchat = new XChatModel(tchat);

						if(queryLatestMsg == null)
						{
							// Latest means the highest msgdate, and the higher mid breaks a tie
							// between messages in the same second.
							queryLatestMsg = daoSession.getTMessageDao().queryBuilder()
									.where(TMessageDao.Properties.Cid.eq(tchat.getCid())).orderDesc(TMessageDao.Properties.Msgdate,TMessageDao.Properties.Mid).limit(1).build();
						}
						else
						{
							// Parameter 0 is the value from the first where condition, the cid, so
							// only the chat changes between runs.
							queryLatestMsg.setParameter(0,tchat.getCid());
						}
						List<TMessage> tMessageList  = queryLatestMsg.list();
						if(tMessageList != null && tMessageList.size()>0)
						{
							// Decrypts a copy, so the entity greenDAO may have cached keeps its
							// stored text.
							xchat.tmsg = new TMessage(tMessageList.get(0));
							// 多重解密
							xchat.tmsg.setMessage(XFrameMgr.instance(ctx).decryptTypeD1AndBase64(xchat.tmsg.getMessage()));
							xchat.lastmsgid = xchat.tmsg.getMessageid();
							xchat.lastmid = xchat.tmsg.getMid();
							xchat.lastmsgdate = xchat.tmsg.getMsgdate();
							if(queryUnreadMsg == null)
							{
								// Unread means incoming (msgdir 2) with state 20. The count is
								// taken from the size of the loaded list.
								queryUnreadMsg = daoSession.getTMessageDao().queryBuilder()
										.where(TMessageDao.Properties.Cid.eq(tchat.getCid()),
												TMessageDao.Properties.Msgdir.eq((short) 2),
												TMessageDao.Properties.Msgstate.eq((short) 20)).build();
							}
							else
							{
								// Only the cid is re-bound; the direction and state conditions
								// stay as they were first built.
								queryUnreadMsg.setParameter(0,tchat.getCid());
							}
							List<TMessage> tUnreadList = queryUnreadMsg.list();
							if(tUnreadList != null && tUnreadList.size()>0)
							{
								xchat.unread=tUnreadList.size();
							}
							else
							{
								xchat.unread=0;
							}
							chatsArray.add(xchat);
						}
					}
				}
				// The cid order from the query is replaced here by XChatSortByTime; a list of one
				// entry needs no sort.
				if(chatsArray.size()>1)
				{
					Collections.sort(chatsArray,new XChatSortByTime());
				}
				if(completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES,chatsArray,0);
						}
					});
				}
			}
		});
	}
	public void loadAChat(final long cid, final LinkedList<XMessageModel> msgArray,final DBMgrCompletion completion)
	{
		if(dbExecutor == null || msgArray == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				msgArray.clear();
				boolean bCanLoadMore=false;
				// fetch one extra row to know whether more messages remain
				List<TMessage> tMessageList  = daoSession.getTMessageDao().queryBuilder()
						.where(TMessageDao.Properties.Cid.eq(cid)).orderDesc(TMessageDao.Properties.Msgdate,TMessageDao.Properties.Mid).limit(21).build().list();
				int count = tMessageList.size();
				// If 21 rows come back, the 21st only shows that an older page exists, so it is
				// dropped and the result becomes DCRT_CANLOADMORE.
				if(count>20)
				{
					bCanLoadMore = true;
					count = 20;
				}
				for(int i=0;i<count;i++)
				{
					TMessage tmsg = tMessageList.get(i);
					XMessageModel xmsg = new XMessageModel(tmsg);
					// 多重解密
					xmsg.setMessage(XFrameMgr.instance(ctx).decryptTypeD1AndBase64(tmsg.getMessage()));
					// Runs after setMessage, so unpacking works on the decrypted text.
					xmsg.unpackMsgByType();
					// Rows arrive newest first, and addFirst reverses them: dates 50, 40, 30 end
					// up in msgArray as 30, 40, 50.
					msgArray.addFirst(xmsg);
				}
				if (completion != null)
				{
					final DBCompletionResultType rt = bCanLoadMore ? DBCompletionResultType.DCRT_CANLOADMORE : DBCompletionResultType.DCRT_YES;
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(rt, null, 0);
						}
					});
				}
			}
		});
	}
	public void loadAChatMore(final long cid, final ArrayList<XMessageModel> inArray, final LinkedList<XMessageModel> outArray,final long lastdate, final DBMgrCompletion completion)
	{
		if(dbExecutor == null || inArray == null || outArray == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				outArray.clear();
				boolean bCanLoadMore=false;
				// Keyed by messageid alone. The le(lastdate) condition returns again the messages
				// that share the boundary second with ones already shown, and this map filters
				// them out.
				Map<Long,XMessageModel> existMap = new HashMap<Long,XMessageModel>();
				for(int i=0;i<inArray.size();i++)
				{
					XMessageModel exmsg = inArray.get(i);
					existMap.put(exmsg.getMessageid(),exmsg);
				}
				List<TMessage> tMessageList  = daoSession.getTMessageDao().queryBuilder()
						.where(TMessageDao.Properties.Cid.eq(cid),TMessageDao.Properties.Msgdate.le(lastdate)).orderDesc(TMessageDao.Properties.Msgdate,TMessageDao.Properties.Mid).limit(21).build().list();
				// The page is sized before the skipping, so outArray can hold fewer than 20 even
				// when more remain: 21 rows with 3 already shown give 17 entries and
				// DCRT_CANLOADMORE.
				int count = tMessageList.size();
				if(count>20)
				{
					bCanLoadMore = true;
					count = 20;
				}
				for(int i=0;i<count;i++)
				{
					TMessage tmsg = tMessageList.get(i);
					if(true == existMap.containsKey(tmsg.getMessageid()))
					{
						continue;
					}
					XMessageModel xmsg = new XMessageModel(tmsg);
					// 加多个解密
					xmsg.setMessage(XFrameMgr.instance(ctx).decryptTypeD1AndBase64(tmsg.getMessage()));
					xmsg.unpackMsgByType();
					// addFirst turns the newest-first rows into oldest-first order, matching
					// loadAChat's list.
					outArray.addFirst(xmsg);
				}
				if (completion != null)
				{
					final DBCompletionResultType rt = bCanLoadMore ? DBCompletionResultType.DCRT_CANLOADMORE : DBCompletionResultType.DCRT_YES;
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(rt, null, 0);
						}
					});
				}
			}
		});
	}
	public void loadUnsentAndUnHandledMessages(final ArrayList<TMessage> unsendArray, final ArrayList<TMessage> unnotitArray, final DBMgrCompletion completion)
	{
		if(dbExecutor == null || unsendArray == null || unnotitArray == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				unsendArray.clear();
				unnotitArray.clear();
				List<TMessage> unsendMsg = daoSession.getTMessageDao().queryBuilder()
						.where(TMessageDao.Properties.Msgdir.eq((short) 1),
								TMessageDao.Properties.Msgstate.ge((short) 1),
								TMessageDao.Properties.Msgstate.le((short) 10)).orderAsc(TMessageDao.Properties.Msgdate).build().list();
				for(int i=0;i<unsendMsg.size();i++)
				{
					// Message text is decrypted on a copy. Notifications below are converted
					// without decryption, because insertANotifyMsg stores them without encrypting.
					TMessage tmsg = new TMessage(unsendMsg.get(i));
					tmsg.setMessage(XFrameMgr.instance(ctx).decryptTypeD1AndBase64(tmsg.getMessage()));
					unsendArray.add(tmsg);
				}
				List<TNotify> unsendNoti = daoSession.getTNotifyDao().queryBuilder()
						.where(TNotifyDao.Properties.Msgdir.eq((short) 1),
								TNotifyDao.Properties.Msgstate.ge((short) 1),
								TNotifyDao.Properties.Msgstate.le((short) 10)).orderAsc(TNotifyDao.Properties.Msgdate).build().list();
				// Incoming notifications are selected by direction alone, whatever their state.
				List<TNotify> unHandleNoti = daoSession.getTNotifyDao().queryBuilder()
						.where(TNotifyDao.Properties.Msgdir.eq((short) 2)).orderAsc(TNotifyDao.Properties.Msgdate).build().list();
				for(int i=0;i<unsendNoti.size();i++)
				{
					TNotify tn = unsendNoti.get(i);
					TMessage m = new TMessage(tn);
					unsendArray.add(m);
				}
				for(int i=0;i<unHandleNoti.size();i++)
				{
					TNotify tn = unHandleNoti.get(i);
					TMessage m = new TMessage(tn);
					unnotitArray.add(m);
				}
				if (completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES, null, 0);
						}
					});
				}
			}
		});
	}
	public void loadContacts(final Map<Long, TContact> contactsDict, final ArrayList<TContactsGroup> groupsArray, final DBMgrCompletion completion)
	{
		if(dbExecutor == null || contactsDict == null || groupsArray == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				contactsDict.clear();
				groupsArray.clear();

				List<TContact> contactList = daoSession.getTContactDao().loadAll();
				for(int i=0;i<contactList.size();i++)
				{
					TContact contact = contactList.get(i);
					TContact c = new TContact(contact);
					// 加多个解密
					c.setName(XFrameMgr.instance(ctx).decryptTypeD1AndBase64(c.getName()));
					c.setMemo(XFrameMgr.instance(ctx).decryptTypeD1AndBase64(c.getMemo()));
					c.setPhone(XFrameMgr.instance(ctx).decryptTypeD1AndBase64(c.getPhone()));
					c.setCompanyname(XFrameMgr.instance(ctx).decryptTypeD1AndBase64(c.getCompanyname()));
					c.setJob(XFrameMgr.instance(ctx).decryptTypeD1AndBase64(c.getJob()));
					c.setTruename(XFrameMgr.instance(ctx).decryptTypeD1AndBase64(c.getTruename()));
					c.setMemophone(XFrameMgr.instance(ctx).decryptTypeD1AndBase64(c.getMemophone()));
					// Pinyin is computed after decryption, so it comes from the readable display
					// name.
					c.setPinyin(PinYin.getPinyin(c.getDispName()) );
					contactsDict.put(c.getGlobalkey(), c);
				}
				// Groups are ordered by gtype ascending and added as the entities greenDAO
				// returned, not as copies.
				List<TContactsGroup> tgList = daoSession.getTContactsGroupDao().queryBuilder().orderAsc(TContactsGroupDao.Properties.Gtype).list();
				groupsArray.addAll(tgList);
				if (completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES, null, 0);
						}
					});
				}
			}
		});
	}
	public void updateAContact(final TContact contact, final DBMgrCompletion completion)
	{
		if(dbExecutor == null || contact == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// Encryption goes into the copy c, read from the caller's fields, so contact is
				// never overwritten with the stored form.
				TContact c = new TContact(contact);
				List<TContact> tContactList = daoSession.getTContactDao().queryBuilder()
						.where(TContactDao.Properties.Globalkey.eq(contact.getGlobalkey())).limit(1).build().list();
				// 加多个加密
				c.setName(XFrameMgr.instance(ctx).encryptTypeD1AndBase64(contact.getName()));
				c.setPhone(XFrameMgr.instance(ctx).encryptTypeD1AndBase64(contact.getPhone()));
				c.setMemo(XFrameMgr.instance(ctx).encryptTypeD1AndBase64(contact.getMemo()));
				c.setCompanyname(XFrameMgr.instance(ctx).encryptTypeD1AndBase64(contact.getCompanyname()));
				c.setJob(XFrameMgr.instance(ctx).encryptTypeD1AndBase64(contact.getJob()));
				c.setTruename(XFrameMgr.instance(ctx).encryptTypeD1AndBase64(contact.getTruename()));
				c.setMemophone(XFrameMgr.instance(ctx).encryptTypeD1AndBase64(contact.getMemophone()));
				if(tContactList != null && tContactList.size()>0)
				{
					// Reusing the existing row's bid makes update hit that row instead of creating
					// a second row for the same globalkey.
					c.setBid(tContactList.get(0).getBid());
					daoSession.getTContactDao().update(c);
				}
				else
				{
					// A null bid lets the database assign the key on insert.
					c.setBid(null);
					daoSession.getTContactDao().insert(c);
				}

				// Set on the worker thread before the callback is posted, so the caller sees the
				// new pinyin when the callback runs.
				contact.setPinyin(PinYin.getPinyin(contact.getDispName()));
				if (completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES, null, 0);
						}
					});
				}
			}
		});
	}
	public void webUpdateContacts(final Map<Long, TContact> contactsDict, final ArrayList<TContactsGroup> groupsArray, final DBMgrCompletion completion)
	{
		if(dbExecutor == null || (contactsDict == null && groupsArray == null))
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				daoSession.getDatabase().beginTransaction();
				try 
				{
					if(contactsDict != null && contactsDict.size()>0)
					{
						for(TContact contact : contactsDict.values())
						{
							TContact c = new TContact(contact);
							List<TContact> tContactList = daoSession.getTContactDao().queryBuilder()
									.where(TContactDao.Properties.Globalkey.eq(contact.getGlobalkey())).limit(1).build().list();
							// 加多个加密
							c.setName(XFrameMgr.instance(ctx).encryptTypeD1AndBase64(contact.getName()));
							c.setPhone(XFrameMgr.instance(ctx).encryptTypeD1AndBase64(contact.getPhone()));
							c.setMemo(XFrameMgr.instance(ctx).encryptTypeD1AndBase64(contact.getMemo()));
							c.setCompanyname(XFrameMgr.instance(ctx).encryptTypeD1AndBase64(contact.getCompanyname()));
							c.setJob(XFrameMgr.instance(ctx).encryptTypeD1AndBase64(contact.getJob()));
							c.setTruename(XFrameMgr.instance(ctx).encryptTypeD1AndBase64(contact.getTruename()));
							c.setMemophone(XFrameMgr.instance(ctx).encryptTypeD1AndBase64(contact.getMemophone()));
							if(tContactList != null && tContactList.size()>0)
							{
								c.setBid(tContactList.get(0).getBid());
								daoSession.getTContactDao().update(c);
							}
							else
							{
								c.setBid(null);
								long bid = daoSession.getTContactDao().insert(c);
								// The new key is stored only on the copy, so the caller's map
								// entry does not learn the bid assigned here.
								c.setBid(bid);
							}
						}
					}
					if(groupsArray != null && groupsArray.size()>0)
					{
						for(int i=0;i<groupsArray.size();i++)
						{
							TContactsGroup g = new TContactsGroup(groupsArray.get(i));
							// Groups are matched on gtype, so at most one row per gtype is created
							// through this path.
							List<TContactsGroup> allg = daoSession.getTContactsGroupDao().queryBuilder().where(TContactsGroupDao.Properties.Gtype.eq(g.getGtype())).limit(1).list();
							if(allg != null && allg.size()>0)
							{
								g.setGid(allg.get(0).getGid());
								daoSession.getTContactsGroupDao().update(g);
							}
							else
							{
								g.setGid(null);
								long gid = daoSession.getTContactsGroupDao().insert(g);
								// As with contacts, the new gid stays on the copy and never
								// reaches groupsArray.
								g.setGid(gid);
							}
						}
					}
					daoSession.getDatabase().setTransactionSuccessful();
				} 
				finally 
				{
					daoSession.getDatabase().endTransaction();
				}
				if (completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES, null, 0);
						}
					});
				}
			}
		});
	}
	public void addAContactGroup(final TContactsGroup g,final ArrayList<TContactsGroup> groupsArray, final DBMgrCompletion completion)
	{
		if(dbExecutor == null || g == null || groupsArray == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// The lookup and the write are not wrapped in a transaction; they stay in step
				// because the single worker runs one task at a time.
				List<TContactsGroup> allg = daoSession.getTContactsGroupDao().queryBuilder().where(TContactsGroupDao.Properties.Gtype.eq(g.getGtype())).limit(1).list();
				TContactsGroup newg = new TContactsGroup(g);
				if(allg != null && allg.size()>0)
				{
					newg.setGid(allg.get(0).getGid());
					daoSession.getTContactsGroupDao().update(newg);
				}
				else
				{
					newg.setGid(null);
					daoSession.getTContactsGroupDao().insert(newg);
				}
				List<TContactsGroup> tgList = daoSession.getTContactsGroupDao().queryBuilder().orderAsc(TContactsGroupDao.Properties.Gtype).list();
				// Cleared only after the write, so an empty table leaves groupsArray empty rather
				// than unchanged.
				groupsArray.clear();
				if(tgList.size()>0)
				{
					for(TContactsGroup tg : tgList)
					{
						TContactsGroup newtg = new TContactsGroup(tg);
						groupsArray.add(newtg);
					}
				}
				if (completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES, null, 0);
						}
					});
				}
			}
		});
	}
	public void removeAContactGroup(final TContactsGroup g,final ArrayList<TContactsGroup> groupsArray, final DBMgrCompletion completion)
	{
		if(dbExecutor == null || g == null || groupsArray == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				daoSession.getDatabase().beginTransaction();
				try
				{
					// Contacts are reassigned before the group row goes, and the shared
					// transaction makes the move and the delete commit together.
					daoSession.getDatabase().execSQL("UPDATE T_Contact SET GTYPE=4,SUB_VER=SUB_VER+1 WHERE GTYPE="+g.getGtype());
					daoSession.getDatabase().execSQL("DELETE FROM T_ContactsGroup WHERE GTYPE="+g.getGtype());
					daoSession.getDatabase().setTransactionSuccessful();
				}
				finally
				{
					daoSession.getDatabase().endTransaction();
				}
				List<TContactsGroup> tgList = daoSession.getTContactsGroupDao().queryBuilder().orderAsc(TContactsGroupDao.Properties.Gtype).list();
				groupsArray.clear();
				if(tgList.size()>0)
				{
					for(TContactsGroup tg : tgList)
					{
						TContactsGroup newtg = new TContactsGroup(tg);
						groupsArray.add(newtg);
					}
				}
				if (completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES, null, 0);
						}
					});
				}
			}
		});
	}
	public void removeContactsAndGroup(final Map<Long, TContact> contactsDict, final ArrayList<TContactsGroup> groupsArray, final DBMgrCompletion completion)
	{
		if(dbExecutor == null || contactsDict == null || groupsArray == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				daoSession.getDatabase().beginTransaction();
				try
				{
					for(int i=0;i<groupsArray.size();i++)
					{
						TContactsGroup g = groupsArray.get(i);
						daoSession.getDatabase().execSQL("UPDATE T_Contact SET GTYPE=4,SUB_VER=SUB_VER+1 WHERE GTYPE="+g.getGtype());
						daoSession.getDatabase().execSQL("DELETE FROM T_ContactsGroup WHERE GTYPE="+g.getGtype());
					}
					if(contactsDict != null && contactsDict.size()>0)
					{
						for(TContact c : contactsDict.values())
						{
							// The new type comes from the in-memory contact: bits 4 to 7 are kept,
							// every other bit is cleared and bit 0 is set. For example 0x1A3 &
							// 0x0F0 is 0x0A0, and | 1 gives 0x0A1.
							short ctype = c.getCtype();
							ctype &= 0x0f0;
							ctype |= 1;
							daoSession.getDatabase().execSQL("UPDATE T_Contact SET CTYPE="+ctype+" WHERE GLOBALKEY="+c.getGlobalkey() );
						}
					}
					daoSession.getDatabase().setTransactionSuccessful();
				}
				finally
				{
					daoSession.getDatabase().endTransaction();
				}
				if (completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES, null, 0);
						}
					});
				}
			}
		});
	}
	public void updateMsgStateByMsgID(final long msgid, final long fromgk, final short state, final DBMgrCompletion completion)
	{
		if(dbExecutor == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				List<TMessage> tMessageList;
				// With state 23, only rows now below 23 change, so a row at 20 becomes 23 while a
				// row at 24 keeps 24; any other state overwrites every matching row.
				if(state == 23)
				{
					tMessageList = daoSession.getTMessageDao().queryBuilder()
							.where(TMessageDao.Properties.Msgstate.lt(state),TMessageDao.Properties.Messageid.eq(msgid),TMessageDao.Properties.Fromgk.eq(fromgk)).orderAsc(TMessageDao.Properties.Mid).build().list();
				}
				else
				{
					tMessageList = daoSession.getTMessageDao().queryBuilder()
							.where(TMessageDao.Properties.Messageid.eq(msgid),TMessageDao.Properties.Fromgk.eq(fromgk)).orderAsc(TMessageDao.Properties.Mid).build().list();
				}
				final int rows = tMessageList.size();
				if(rows>0)
				{
					// The transaction opens only when there is something to update, and it commits
					// every row together.
					daoSession.getDatabase().beginTransaction();
					try
					{
						for(int i=0;i<rows;i++)
						{
							TMessage tmsg = tMessageList.get(i);
							tmsg.setMsgstate(state);
							daoSession.getTMessageDao().update(tmsg);
						}
						daoSession.getDatabase().setTransactionSuccessful();
					}
					finally
					{
						daoSession.getDatabase().endTransaction();
					}
				}
				if (completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							DBCompletionResultType rt = DBCompletionResultType.DCRT_YES;
							if(rows<=0)
								rt = DBCompletionResultType.DCRT_NO;
							completion.DBMgrCompletionHandler(rt, null, 0);
						}
					});
				}
			}
		});
	}
	public void updateMsgStateByCID(final long cid, final long fromgk, final short state, final DBMgrCompletion completion)
	{
		if(dbExecutor == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				List<TMessage> tMessageList;
				if(state == 23)
				{
					tMessageList = daoSession.getTMessageDao().queryBuilder()
							.where(TMessageDao.Properties.Msgstate.lt(state),TMessageDao.Properties.Cid.eq(cid),TMessageDao.Properties.Fromgk.eq(fromgk)).orderAsc(TMessageDao.Properties.Mid).build().list();
				}
				else
				{
					tMessageList = daoSession.getTMessageDao().queryBuilder()
							.where(TMessageDao.Properties.Cid.eq(cid),TMessageDao.Properties.Fromgk.eq(fromgk)).orderAsc(TMessageDao.Properties.Mid).build().list();
				}
				final int rows = tMessageList.size();
				if(rows>0)
				{
					daoSession.getDatabase().beginTransaction();
					try
					{
						for(int i=0;i<rows;i++)
						{
							TMessage tmsg = tMessageList.get(i);
							tmsg.setMsgstate(state);
							daoSession.getTMessageDao().update(tmsg);
						}
						daoSession.getDatabase().setTransactionSuccessful();
					}
					finally
					{
						daoSession.getDatabase().endTransaction();
					}
				}
				if (completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES, null, 0);
						}
					});
				}
			}
		});
	}
	public void updateMsgStateByCIDWithoutFromGK(final long cid, final long fromgk, final short state, final DBMgrCompletion completion)
	{
		if(dbExecutor == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				List<TMessage> tMessageList ;
				if(state == 23)
				{
					tMessageList = daoSession.getTMessageDao().queryBuilder()
							.where(TMessageDao.Properties.Msgstate.lt(state),TMessageDao.Properties.Cid.eq(cid)).orderAsc(TMessageDao.Properties.Mid).build().list();
				}
				else
				{
					tMessageList = daoSession.getTMessageDao().queryBuilder().where(TMessageDao.Properties.Cid.eq(cid)).orderAsc(TMessageDao.Properties.Mid).build().list();
				}
				final int rows = tMessageList.size();
				if(rows>0)
				{
					daoSession.getDatabase().beginTransaction();
					try
					{
						for(int i=0;i<rows;i++)
						{
							TMessage tmsg = tMessageList.get(i);
							tmsg.setMsgstate(state);
							daoSession.getTMessageDao().update(tmsg);
						}
						daoSession.getDatabase().setTransactionSuccessful();
					}
					finally
					{
						daoSession.getDatabase().endTransaction();
					}
				}
				if (completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES, null, 0);
						}

					});
				}
			}
		});
	}
	public void updateSendingMsgStateAndContent(final long msgid, final long fromgk, final String content, final short state, final DBMgrCompletion completion)
	{
		if(dbExecutor == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				List<TMessage> tMessageList = daoSession.getTMessageDao().queryBuilder()
						.where(TMessageDao.Properties.Messageid.eq(msgid),TMessageDao.Properties.Fromgk.eq(fromgk)).orderAsc(TMessageDao.Properties.Mid).build().list();
				final int rows = tMessageList.size();
				if(rows>0)
				{
					daoSession.getDatabase().beginTransaction();
					try
					{
						for(int i=0;i<rows;i++)
						{
							// The same content is encrypted again for each row; every matching row
							// ends with the same text and state.
							TMessage tmsg = tMessageList.get(i);
							// 加多个加密
							tmsg.setMessage(XFrameMgr.instance(ctx).encryptTypeD1AndBase64(content));
							tmsg.setMsgstate(state);
							daoSession.getTMessageDao().update(tmsg);
						}
						daoSession.getDatabase().setTransactionSuccessful();
					}
					finally
					{
						daoSession.getDatabase().endTransaction();
					}
				}
				if (completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							DBCompletionResultType rt = DBCompletionResultType.DCRT_YES;
							if (rows <= 0)
								rt = DBCompletionResultType.DCRT_NO;
							completion.DBMgrCompletionHandler(rt, null, 0);
						}
					});
				}
			}
		});
	}
	public void updateReadMsgStateByArray(final ArrayList<XMessageModel> xMsgArray, final DBMgrCompletion completion)
	{
		if(dbExecutor == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				daoSession.getDatabase().beginTransaction();
				try 
				{
					for(int i=0;i<xMsgArray.size();i++)
					{
						XMessageModel msg = xMsgArray.get(i);
						// bereadtime is in milliseconds, while msgdate elsewhere in this class is
						// in seconds; the clock is read again for each model.
						long tNow = System.currentTimeMillis();
						List<TMessage> tMessageList = daoSession.getTMessageDao().queryBuilder()
								.where(TMessageDao.Properties.Messageid.eq(msg.getMessageid()),TMessageDao.Properties.Fromgk.eq(msg.getFromgk())).orderAsc(TMessageDao.Properties.Mid).build().list();
						if(tMessageList.size()>0)
						{
							for(int k=0;k<tMessageList.size();k++)
							{
								TMessage tmsg = tMessageList.get(k);
								// Message types 2 and 5 get state 26 and every other type gets 24;
								// the type comes from the model, not from the stored row.
								if(msg.getMsgtype() == 2 || msg.getMsgtype() == 5)
								{
									tmsg.setMsgstate((short) 26);
								}
								else
								{
									tmsg.setMsgstate((short) 24);
								}
								tmsg.setBereadtime(tNow);
								daoSession.getTMessageDao().update(tmsg);
							}
						}
					}
					daoSession.getDatabase().setTransactionSuccessful();
				} 
				finally 
				{
					daoSession.getDatabase().endTransaction();
				}
				if (completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES, null, 0);
						}

					});
				}
			}
		});
	}
	public void updateBeReadStateByNotifyMsg(final TMessage msg, final ArrayList<DelTMsgModel> outArray, final DBMgrCompletion completion)
	{
		// Null or empty text is refused before queueing; this check runs on the caller's thread
		// and answers synchronously.
		if(dbExecutor == null || msg == null || msg.getMessage() == null || msg.getMessage().length() == 0)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// the notify message carries a ';'-separated list of message ids
				String []sepArray = msg.getMessage().split(";");
				// Text made only of separators, such as ";;", splits into zero elements because
				// split drops trailing empty strings, so this branch reports DCRT_NO through the
				// handler.
				if(msg.getMessage().length() == 0 || sepArray == null || sepArray.length==0)
				{
					if(completion != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
							}

						});
					}
					return;
				}
				// outArray is cleared only once there are ids to process; callers read it after
				// the DCRT_YES callback.
				outArray.clear();
				daoSession.getDatabase().beginTransaction();
				try
				{
					Query<TMessage> queryControlMsg=null;
					for(String n : sepArray)
					{
						long md = Helper.string2long(n);
						// Ids that Helper.string2long returns as 0 are skipped without a lookup.
						if (md == 0)
						{
							continue;
						}
						if(queryControlMsg == null)
						{
							queryControlMsg = daoSession.getTMessageDao().queryBuilder()
									.where(TMessageDao.Properties.Fromgk.eq(msg.getTogk()),
											TMessageDao.Properties.Msgdir.eq((short) 1),
											TMessageDao.Properties.Messageid.eq(md)).limit(1).build();
						}
						else
						{
							// The query is compiled once, on the first id, and re-bound with the
							// same three values in the same order for every later id.
							queryControlMsg.setParameter(0,msg.getTogk());
							queryControlMsg.setParameter(1,(short) 1);
							queryControlMsg.setParameter(2,md);
						}
						List<TMessage> tControls = queryControlMsg.list();
						if (tControls != null && tControls.size() > 0)
						{
							TMessage tctlMsg = tControls.get(0);
							// Only rows with control 2 are reported in outArray, together with
							// their sender, id and type.
							if(tctlMsg.getControl() == 2)
							{
								DelTMsgModel dtm = new DelTMsgModel();
								dtm.fromgk = msg.getTogk();
								dtm.msgid = md;
								dtm.msgtype = tctlMsg.getMsgtype();
								outArray.add(dtm);
							}
						}
						// This second query updates every matching row below 13, not only the
						// single row the check above looked at.
						List<TMessage> tMessageList = daoSession.getTMessageDao().queryBuilder()
								.where(TMessageDao.Properties.Fromgk.eq(msg.getTogk()),
										TMessageDao.Properties.Msgdir.eq((short) 1),
										TMessageDao.Properties.Msgstate.lt((short) 13),
										TMessageDao.Properties.Messageid.eq(md)).orderAsc(TMessageDao.Properties.Mid).build().list();
						if(tMessageList.size()>0)
						{
							for(int k=0;k<tMessageList.size();k++)
							{
								TMessage tmsg = tMessageList.get(k);
								tmsg.setMsgstate((short) 13);
								daoSession.getTMessageDao().update(tmsg);
							}
						}
					}
					daoSession.getDatabase().setTransactionSuccessful();
				} finally
				{
					daoSession.getDatabase().endTransaction();
				}
				if (completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES, null, 0);
						}

					});
				}
			}
		});
	}
	public void updateNotifyMsgReadStateByMsgType(final short msgtype, final DBMgrCompletion completion)
	{
		if(dbExecutor == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				List<TMessage> tMessageList = daoSession.getTMessageDao().queryBuilder()
						.where(TMessageDao.Properties.Msgstate.lt((short) 23),
								TMessageDao.Properties.Chattype.eq((short) 3),
								TMessageDao.Properties.Msgdir.eq((short) 2),
								TMessageDao.Properties.Msgtype.eq(msgtype)).orderAsc(TMessageDao.Properties.Mid).build().list();
				final int rows = tMessageList.size();
				if(rows>0)
				{
					daoSession.getDatabase().beginTransaction();
					try
					{
						for(int i=0;i<rows;i++)
						{
							TMessage tmsg = tMessageList.get(i);
							tmsg.setMsgstate((short) 23);
							daoSession.getTMessageDao().update(tmsg);
						}
						daoSession.getDatabase().setTransactionSuccessful();
					}
					finally
					{
						daoSession.getDatabase().endTransaction();
					}
				}
				if (completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							DBCompletionResultType rt = DBCompletionResultType.DCRT_YES;
							if (rows <= 0)
								rt = DBCompletionResultType.DCRT_NO;
							completion.DBMgrCompletionHandler(rt, null, 0);
						}

					});
				}
			}
		});
	}
	public void removeAChat(final long cid, final ArrayList<TMessage> msgArray, final DBMgrCompletion completion)
	{
		if(dbExecutor == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				// msgArray is filled before the delete and outside the transaction, on the worker
				// thread.
				msgArray.clear();
				List<TMessage> msgList = daoSession.getTMessageDao().queryBuilder().where(TMessageDao.Properties.Cid.eq(cid)).orderDesc(TMessageDao.Properties.Msgdate).list();
				msgArray.addAll(msgList);

				int rows = 0;
				daoSession.getDatabase().beginTransaction();
				try
				{
					String []args =new String[1];
					args[0]=String.valueOf(cid);
					daoSession.getDatabase().delete("T_Message", "CID=?", args);
					// The result depends only on the chat row: if the chat row is already gone,
					// its messages are still deleted, but the callback gets DCRT_NO.
					rows = daoSession.getDatabase().delete("T_Chat", "CID=?", args);
					daoSession.getDatabase().setTransactionSuccessful();
				}
				finally
				{
					daoSession.getDatabase().endTransaction();
				}
				if (completion != null)
				{
					final int fxrows=rows;
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							DBCompletionResultType rt = DBCompletionResultType.DCRT_YES;
							if (fxrows <= 0)
								rt = DBCompletionResultType.DCRT_NO;
							completion.DBMgrCompletionHandler(rt, null, 0);
						}
					});
				}
			}
		});
	}
	public void removeAMessage(final long fromgk,final long msgid,final DBMgrCompletion completion)
	{
		if(dbExecutor == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				String []args =new String[2];
				args[0]=String.valueOf(fromgk);
				args[1]=String.valueOf(msgid);
				final int rows = daoSession.getDatabase().delete("T_Message", "FROMGK=? AND MESSAGEID=?", args);
				if (completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							DBCompletionResultType rt = DBCompletionResultType.DCRT_YES;
							if (rows <= 0)
								rt = DBCompletionResultType.DCRT_NO;
							completion.DBMgrCompletionHandler(rt, null, 0);
						}
					});
				}
			}
		});
	}
	public void batchRemoveAMessage(final ArrayList<DelTMsgModel> delArray, final DBMgrCompletion completion)
	{
		if(dbExecutor == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				daoSession.getDatabase().beginTransaction();
				try
				{
					for(int i=0;i<delArray.size();i++)
					{
						DelTMsgModel dtm = delArray.get(i);
						String []args =new String[2];
						args[0]=String.valueOf(dtm.fromgk);
						args[1]=String.valueOf(dtm.msgid);
						daoSession.getDatabase().delete("T_Message", "FROMGK=? AND MESSAGEID=?", args);
					}
					daoSession.getDatabase().setTransactionSuccessful();
				}
				finally
				{
					daoSession.getDatabase().endTransaction();
				}
				if (completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES, null, 0);
						}
					});
				}
			}
		});
	}
	public void insertANotifyMsg(final TMessage msg, final DBMgrCompletion completion)
	{
		if(dbExecutor == null || msg == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				List<TNotify> tNotifyList = daoSession.getTNotifyDao().queryBuilder()
						.where(TNotifyDao.Properties.Messageid.eq(msg.getMessageid()),TNotifyDao.Properties.Fromgk.eq(msg.getFromgk())).limit(1).list();
				if (tNotifyList != null && tNotifyList.size() > 0)
				{
					if (completion != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO, null, 0);
							}
						});
					}
				}
				else
				{
					TNotify tnoti = new TNotify(msg);
					// A null nid lets the database assign the key; the caller's msg is not
					// changed.
					tnoti.setNid(null);
					daoSession.getTNotifyDao().insert(tnoti);
					if (completion != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES, null, 0);
							}
						});
					}
				}
			}
		});
	}
	public void removeANotifyMsg(final long fromgk,final long msgid,final DBMgrCompletion completion)
	{
		if(dbExecutor == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				String []args =new String[2];
				args[0]=String.valueOf(fromgk);
				args[1]=String.valueOf(msgid);
				final int rows = daoSession.getDatabase().delete("T_Notify", "FROMGK=? AND MESSAGEID=?", args);
				if (completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							DBCompletionResultType rt = DBCompletionResultType.DCRT_YES;
							if (rows <= 0)
								rt = DBCompletionResultType.DCRT_NO;
							completion.DBMgrCompletionHandler(rt, null, 0);
						}
					});
				}
			}
		});
	}
	public void batchInsertNotifyMsg(final ArrayList<TMessage> msgArray, final DBMgrCompletion completion)
	{
		if(dbExecutor == null || msgArray == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				ArrayList<TMessage> dupArray = new ArrayList<TMessage>();
				daoSession.getDatabase().beginTransaction();
				try
				{
					for(int i=0;i<msgArray.size();i++)
					{
						TMessage msg = msgArray.get(i);
						// Entries inserted earlier in this batch are visible to the lookup, so a
						// notification repeated inside the list is treated as a duplicate.
						List<TNotify> tNotifyList = daoSession.getTNotifyDao().queryBuilder()
								.where(TNotifyDao.Properties.Messageid.eq(msg.getMessageid()), TNotifyDao.Properties.Fromgk.eq(msg.getFromgk())).limit(1).list();
						if (tNotifyList != null && tNotifyList.size() > 0)
						{
							dupArray.add(msg);
							continue;
						}
						TNotify tnoti = new TNotify(msg);
						tnoti.setNid(null);
						daoSession.getTNotifyDao().insert(tnoti);
					}
					daoSession.getDatabase().setTransactionSuccessful();
				}
				finally
				{
					daoSession.getDatabase().endTransaction();
				}
				if(dupArray.size()>0)
				{
					Log.d("[ZOZO]","batchInsertNotifyMsg 发现重复数据，剔除" );
					for(TMessage dm : dupArray)
					{
						msgArray.remove(dm);
					}
				}
				if (completion != null)
				{
					final DBCompletionResultType type = (msgArray.size()>0)?DBCompletionResultType.DCRT_YES:DBCompletionResultType.DCRT_NO;
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(type, null, 0);
						}
					});
				}
			}
		});
	}
	public void batchInsertAddFriendRecord(final ArrayList<TAddFriend> afArray, final DBMgrCompletion completion)
	{
		if(dbExecutor == null || afArray == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				ArrayList<TAddFriend> dupArray = new ArrayList<TAddFriend>();
				daoSession.getDatabase().beginTransaction();
				try
				{
					for(int i=0;i<afArray.size();i++)
					{
						TAddFriend record = afArray.get(i);

						List<TAddFriend> tAddFList = daoSession.getTAddFriendDao().queryBuilder()
								.where(TAddFriendDao.Properties.Messageid.eq(record.getMessageid()),
										TAddFriendDao.Properties.Fromgk.eq(record.getFromgk())).limit(1).list();
						if (tAddFList != null && tAddFList.size()>0)
						{
							dupArray.add(record);
							continue;
						}
						// replace any earlier record between the same two users in the same direction
						String []args =new String[3];
						// Example: a stored A-to-B record with dir 1 is deleted when a new A-to-B
						// dir 1 record with a different messageid arrives, and the new one is
						// inserted.
						args[0]=String.valueOf(record.getFromgk());
						args[1]=String.valueOf(record.getTogk());
						args[2]=String.valueOf(record.getDir());
						daoSession.getDatabase().delete("T_AddFriend", "FROMGK=? AND TOGK=? AND DIR=?", args);
						// The insert uses a copy with a null fid, so the database assigns its key
						// and the caller's record stays unchanged.
						TAddFriend newAF = new TAddFriend(record);
						newAF.setFid(null);
						daoSession.getTAddFriendDao().insert(newAF);
					}
					daoSession.getDatabase().setTransactionSuccessful();
				}
				finally
				{
					daoSession.getDatabase().endTransaction();
				}
				if(dupArray.size()>0)
				{
					Log.d("[ZOZO]","batchInsertAddFriendRecord 发现重复数据，剔除" );
					for(TAddFriend dm : dupArray)
					{
						afArray.remove(dm);
					}
				}
				if (completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							// Evaluated on the handler thread, after the worker has already taken
							// the duplicates out of afArray.
							DBCompletionResultType rt = (afArray.size() > 0) ? DBCompletionResultType.DCRT_YES : DBCompletionResultType.DCRT_NO;
							completion.DBMgrCompletionHandler(rt, null, 0);
						}
					});
				}
			}
		});
	}
	public void batchRemoveAAddFriendRecord(final ArrayList<TAddFriend> afArray, final DBMgrCompletion completion)
	{
		if(dbExecutor == null || afArray == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				daoSession.getDatabase().beginTransaction();
				try 
				{
					for(int i=0;i<afArray.size();i++)
					{
						TAddFriend record = afArray.get(i);
						String []args =new String[3];
						args[0]=String.valueOf(record.getFromgk());
						args[1]=String.valueOf(record.getTogk());
						args[2]=String.valueOf(record.getDir());
						daoSession.getDatabase().delete("T_AddFriend", "FROMGK=? AND TOGK=? AND DIR=?", args);
					}
					daoSession.getDatabase().setTransactionSuccessful();
				}
				finally
				{
					daoSession.getDatabase().endTransaction();
				}
				if (completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES, null, 0);
						}
					});
				}
			}
		});
	}
	public void loadAddFriend(final ArrayList<TAddFriend> afArray, final DBMgrCompletion completion)
	{
		if(dbExecutor == null || afArray == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				afArray.clear();
				List<TAddFriend> tAFList = daoSession.getTAddFriendDao().queryBuilder().orderDesc(TAddFriendDao.Properties.Msgdate).list();
				if(tAFList.size()>0)
				{
					for(TAddFriend af : tAFList)
					{
						TAddFriend newaf = new TAddFriend(af);
						afArray.add(newaf);
					}
				}
				if (completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES, null, 0);
						}
					});
				}
			}
		});
	}
	public void clearAddFriendBadge(final DBMgrCompletion completion)
	{
		if(dbExecutor == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				List<TAddFriend> tAddFriendList = daoSession.getTAddFriendDao().queryBuilder()
						.where(TAddFriendDao.Properties.Dir.eq((short) 2)).orderAsc(TAddFriendDao.Properties.Fid).build().list();
				final int rows = tAddFriendList.size();
				if(rows>0)
				{
					daoSession.getDatabase().beginTransaction();
					try
					{
						for(int i=0;i<rows;i++)
						{
							TAddFriend taf = tAddFriendList.get(i);
							taf.setMsgstate((short) 23);
							daoSession.getTAddFriendDao().update(taf);
						}
						daoSession.getDatabase().setTransactionSuccessful();
					}
					finally
					{
						daoSession.getDatabase().endTransaction();
					}
				}
				if (completion != null)
				{
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES, null, 0);
						}
					});
				}
			}
		});
	}

	public void insertAMessageByCTGroup(final TMessage msg, final DBMgrCompletion completion)
	{
		if(dbExecutor == null || msg == null)
		{
			if(completion != null)
				completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_NO,null,0);
			return;
		}
		dbExecutor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				long compGk = 0;
				long cid=0;
				int count=0;

				// With no partner condition, the first chat of this chattype is taken, whoever it
				// was created for.
				List<TChat> tChatList = daoSession.getTChatDao().queryBuilder()
						.where(TChatDao.Properties.Chattype.eq(msg.getChattype())).limit(1).build().list();
				if(tChatList!=null && tChatList.size()>0)
				{
					count = tChatList.size();
					TChat tchat = tChatList.get(0);
					cid = tchat.getCid();
					List<TMessage> tMessageList = daoSession.getTMessageDao().queryBuilder()
							.where(TMessageDao.Properties.Cid.eq(cid),
									TMessageDao.Properties.Messageid.eq(msg.getMessageid()),
									TMessageDao.Properties.Fromgk.eq(msg.getFromgk())).limit(1).build().list();
					if (tMessageList != null && tMessageList.size() > 0)
					{
						if(completion != null)
						{
							handler.post(new Runnable()
							{
								@Override
								public void run()
								{
									completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_MSGID_EXISTS, null, 0);
								}
							});
						}
						return;
					}
				}

				daoSession.getDatabase().beginTransaction();
				long mid;
				try
				{
					if(count == 0)
					{
						TChat tchat = new TChat();
						tchat.setChatwith(compGk);
						tchat.setChattype(msg.getChattype());
						cid = daoSession.getTChatDao().insert(tchat);
					}
					TMessage newMsg = new TMessage(msg);
					newMsg.setMid(null);
					newMsg.setCid(cid);
					// 加多个加密
					newMsg.setMessage(XFrameMgr.instance(ctx).encryptTypeD1AndBase64(newMsg.getMessage()));
					mid = daoSession.getTMessageDao().insert(newMsg);
					daoSession.getDatabase().setTransactionSuccessful();
				}
				finally
				{
					daoSession.getDatabase().endTransaction();
				}
				if(completion != null)
				{
					msg.setCid(cid);
					msg.setMid(mid);
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							completion.DBMgrCompletionHandler(DBCompletionResultType.DCRT_YES,msg,0);
						}
					});
				}
			}
		});
	}
}
