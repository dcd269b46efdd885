/*
 * Runs a one-to-one chat screen. It resolves the chat's cid from the intent or from MsgMgr's chat
 * list, loads messages through MsgMgr into msgArray, adds time hints and avatars, and hands the
 * list to C1_MessageAdapter. Text, stickers, pictures, voice, namecards and locations are all sent
 * through doSendMessage to MsgMgr, and its completion or its EventBus events trigger reloads. The
 * input panel, menu grid and sticker panel are closed by touching the list or pressing Back. Read
 * notices for shown messages collect in readStateArray and go out after a 500 ms pause, on resume
 * and on pause.
 */
package com.oblato.zozo.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.oblato.zozo.R;
import com.oblato.zozo.adapter.C1_MessageAdapter;
import com.oblato.zozo.common.DateUtil;
import com.oblato.zozo.common.Global;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.common.PhotoOperate;
import com.oblato.zozo.common.photopick.CameraPhotoUtil;
import com.oblato.zozo.common.photopick.ImageInfo;
import com.oblato.zozo.common.photopick.PhotoPickActivity;
import com.oblato.zozo.db.entity.TContact;
import com.oblato.zozo.db.entity.TMessage;
import com.oblato.zozo.event.MsgMgrEvent;
import com.oblato.zozo.fragment.EmojiFragment;
import com.oblato.zozo.handler.AudioPlayerHandler;
import com.oblato.zozo.interf.DBMgrCompletion;
import com.oblato.zozo.interf.MsgCellDelegate;
import com.oblato.zozo.manager.ChatMenuMgr;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.message.XChatModel;
import com.oblato.zozo.message.XHintStringModel;
import com.oblato.zozo.message.XMessageModel;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.view.ChatMenuView;
import com.oblato.zozo.view.emoji.Emotion;
import com.oblato.zozo.view.emoji.EmotionsPageView;
import com.oblato.zozo.view.emoji.interf.IEMView;
import com.oblato.zozo.view.layout.EnterEmojiLayout;
import com.oblato.zozo.view.layout.EnterLayout;
import com.oblato.zozo.view.message.MsgCellVoiceView;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

/**
 * One-to-one chat. Extras: "cid" (long, -1 when no chat exists yet), "chatwith" (long globalkey of
 * the other side) and "chattype" (short, 1 for P2P). Messages come from MsgMgr, are shown through
 * C1_MessageAdapter, and every send goes through MsgMgr; MsgMgr events reload the list.
 */
public class C1_ChatActivity extends BaseActivity
implements SwipeRefreshLayout.OnRefreshListener, MsgCellDelegate, EmojiFragment.IntfEnterEmojiLayout, IEMView {

	public static final String EXTRA_CID = "cid";
	public static final String EXTRA_CHATWITH = "chatwith";
	public static final String EXTRA_CHATTYPE = "chattype";

	/**
	 * Request codes for startActivityForResult; onActivityResult dispatches on them.
	 */
	private static final int RESULT_REQUEST_PICK_PHOTO = 1000;
	private static final int RESULT_REQUEST_CAMERA = 1001;
	private static final int RESULT_REQUEST_NAMECARD = 1002;
	private static final int RESULT_REQUEST_LOCATION = 1003;
	private static final int RESULT_REQUEST_VOICE = 1004;

	/**
	 * A value of 0 or less means no chat exists yet; it is set later from a send result, an
	 * incoming message or an offline download, and reset to -1 when a reload finds the chat empty.
	 */
	private long curCid;
	private long curChatWith;
	private short curChattype;

	private SwipeRefreshLayout swipeRefreshLayout;
	private ListView listViewMsg = null;
	private C1_MessageAdapter msgAdapter;
	/**
	 * Filled in place by MsgMgr's load calls and shown by the adapter; after addMsgTime it holds
	 * XMessageModel items with XHintStringModel time hints between them.
	 */
	private ArrayList<Object> msgArray = null;
	private boolean bCanLoadMore = false;
	/**
	 * Guards against a second pull-to-refresh starting while an older page is still loading.
	 */
	private boolean loadingMoreMessage = false;

	private EnterEmojiLayout mEnterLayout;
	private ChatMenuView chatMenuView;
	private EmotionsPageView stickerPanel;

	private Uri cameraUri;
	/**
	 * Scales picked or captured pictures into a file before they are sent.
	 */
	private PhotoOperate photoOperate = new PhotoOperate(this);

	// received messages shown on screen whose read notice is not sent yet
	private ArrayList<XMessageModel> readStateArray = new ArrayList<XMessageModel>();
	/**
	 * True only between onResume and onPause; flushReadState sends nothing while it is false.
	 */
	private boolean isResumed = false;
	/**
	 * Created on the main thread with the activity, so the delayed read flush runs on the UI
	 * thread.
	 */
	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.c1_activity_chat);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		curCid = getIntent().getLongExtra(EXTRA_CID, -1);
		curChatWith = getIntent().getLongExtra(EXTRA_CHATWITH, 0);
		curChattype = getIntent().getShortExtra(EXTRA_CHATTYPE, (short) 1);
		// Callers that found no chat pass -1, the default when the extra is missing; the in-memory
		// chat list may still hold one.
		if (curCid <= 0) {
			curCid = findChatCid();
		}
		Log.d("[ZOZO]", "C1_ChatActivity cid=" + curCid + " chatwith=" + curChatWith + " chattype=" + curChattype);

		msgArray = new ArrayList<Object>();
		initViews();
		updateTitle();

		// Registered with priority 200, so this screen receives MsgMgr events before
		// lower-priority subscribers; onDestroy unregisters it.
		EventBus.getDefault().register(this, 200);
		// Runs after initViews because a reload feeds the adapter created there.
		doReloadData();
	}

	private void initViews() {
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		swipeRefreshLayout.setOnRefreshListener(this);
		swipeRefreshLayout.setColorSchemeResources(R.color.green);

		listViewMsg = (ListView) findViewById(R.id.msgListView);
		msgAdapter = new C1_MessageAdapter(this, this, msgArray);
		listViewMsg.setAdapter(msgAdapter);
		// Any touch on the list hides the keyboard and all panels; returning false lets the list
		// still scroll and pass clicks to its cells.
		listViewMsg.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mEnterLayout.hideKeyboard();
					closePanels();
				}
				return false;
			}
		});

		// Created after the list's touch listener that refers to it; that listener only runs on
		// later touches, by which time the field is set.
		mEnterLayout = new EnterEmojiLayout(this, onClickSendText,
				EnterLayout.Type.TextOnly, EnterEmojiLayout.EmojiType.SmallOnly);

		chatMenuView = (ChatMenuView) findViewById(R.id.chatMenuView);
		chatMenuView.setOnChatMenuGridViewItemClick(new ChatMenuView.OnChatMenuGridViewItemClick() {
			@Override
			public void onItemClick(int position, int index) {
				onChatMenuClick(position);
			}
		});
		chatMenuView.setAdapter();
		// The menu and sticker panels start hidden and open only from their buttons.
		chatMenuView.setVisibility(View.GONE);

		// emoji (set 0) and skull stickers (set 1); a sticker is sent at once as msgtype 3
		stickerPanel = (EmotionsPageView) findViewById(R.id.stickerPanel);
		stickerPanel.setEmotionData();
		stickerPanel.setIViewListener(this);
		stickerPanel.setVisibility(View.GONE);

		findViewById(R.id.chatMenuButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Visibility is read before closePanels hides the menu, so a second tap closes it
				// instead of reopening it.
				boolean show = chatMenuView.getVisibility() != View.VISIBLE;
				mEnterLayout.hideKeyboard();
				closePanels();
				if (show) {
					chatMenuView.setVisibility(View.VISIBLE);
				}
			}
		});
		findViewById(R.id.stickerButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean show = stickerPanel.getVisibility() != View.VISIBLE;
				mEnterLayout.hideKeyboard();
				closePanels();
				if (show) {
					stickerPanel.setVisibility(View.VISIBLE);
					// Opens on page 1 rather than the emoji page.
					stickerPanel.setPageSelect(1);
				}
			}
		});
		findViewById(R.id.voiceButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closePanels();
				Intent intent = new Intent(C1_ChatActivity.this, VoiceRecordActivity.class);
				// The recorder returns the file path and the length in seconds, which
				// onActivityResult sends as a voice message.
				startActivityForResult(intent, RESULT_REQUEST_VOICE);
			}
		});
		// the emoji button of the input bar opens its own panel; the others close then
		findViewById(R.id.popEmoji).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					chatMenuView.setVisibility(View.GONE);
					stickerPanel.setVisibility(View.GONE);
				}
				// Returning false lets the emoji button's own handling run after the other panels
				// close.
				return false;
			}
		});
	}

	private void closePanels() {
		mEnterLayout.closeEnterPanel();
		chatMenuView.setVisibility(View.GONE);
		stickerPanel.setVisibility(View.GONE);
	}

	/**
	 * Back uses this to close an open panel before leaving the screen.
	 */
	private boolean isPanelShowing() {
		return mEnterLayout.isEnterPanelShowing() || chatMenuView.getVisibility() == View.VISIBLE
				|| stickerPanel.getVisibility() == View.VISIBLE;
	}

	@Override
	public void onItemClick(Emotion emotion) {
		if (emotion == null) {
			return;
		}
		// Normal faces go into the text, the delete face removes one character, user-defined
		// stickers are sent at once, and any other type is ignored.
		if (emotion.getEventType() == Emotion.FACE_TYPE_NOMAL) {
			mEnterLayout.insertEmoji(emotion);
		} else if (emotion.getEventType() == Emotion.FACE_TYPE_DEL) {
			mEnterLayout.deleteOneChar();
		} else if (emotion.getEventType() == Emotion.FACE_TYPE_USERDEF) {
			doSendMessage((short) 3, emotion.emoji);
		}
	}

	@Override
	public void onItemDisplay(Emotion emotion) {
	}

	@Override
	public void onPageChangeTo(int position) {
	}

	@Override
	public EnterLayout getEnterLayout() {
		return mEnterLayout;
	}

	/**
	 * Callers pass -1 when they found no chat with this person; the chat list may still know one.
	 */
	private long findChatCid() {
		// Scans MsgMgr's in-memory chat list; the first chat matching both chatwith and chattype
		// wins, and -1 is returned when the list is null or nothing matches.
		long cid = -1L;
		MsgMgr mgr = MsgMgr.instance(this);
		if (mgr._chatsArray != null) {
			for (XChatModel chat : mgr._chatsArray) {
				if (chat.chatwith == curChatWith && chat.chattype == curChattype) {
					cid = chat.cid;
					break;
				}
			}
		}
		return cid;
	}

	private void updateTitle() {
		// A contact known locally names the title at once; otherwise, for a positive globalkey,
		// stranger info is fetched, the lookup is retried and the cells are redrawn so they can
		// pick up the name.
		TContact c = MsgMgr.instance(this).queryAContact(curChatWith);
		if (c != null) {
			getSupportActionBar().setTitle(c.getDispName());
		} else if (curChatWith > 0) {
			MsgMgr.instance(this).fetchStrangerBasicInfo(curChatWith, new DBMgrCompletion() {
				@Override
				public void DBMgrCompletionHandler(DBCompletionResultType result, Object msgobj, int error) {
					if (result == DBCompletionResultType.DCRT_YES) {
						TContact t = MsgMgr.instance(C1_ChatActivity.this).queryAContact(curChatWith);
						if (t != null) {
							getSupportActionBar().setTitle(t.getDispName());
							if (null != msgAdapter) {
								msgAdapter.notifyDataSetChanged();
							}
						}
					}
				}
			});
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		isResumed = true;
		// The open chat gets no status-bar notification.
		MsgMgr.instance(this)._curChatWith = curChatWith;
		// Sends notices gathered while the screen was paused, since flushReadState does nothing
		// then.
		flushReadState();
	}

	@Override
	protected void onPause() {
		// what was shown counts as read even when the chat is left before the batch goes out
		handler.removeCallbacks(flushReadRunnable);
		flushReadState();
		isResumed = false;
		MsgMgr.instance(this)._curChatWith = -1;
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		EventBus.getDefault().unregister(this);
		// Asks MsgMgr to run its auto-destroy handling for this chat's read messages as the screen
		// closes.
		MsgMgr.instance(this).doAutoDestroyReadMsg(curCid);
		// The player outlives the chat; the listener of the last voice cell played is let go.
		AudioPlayerHandler.getInstance().setAudioListener(null);
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		if (item.getItemId() == android.R.id.home) {
			// Up closes the screen directly and skips the panel check that onBackPressed does.
			finish();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	public void onBackPressed() {
		if (isPanelShowing()) {
			closePanels();
		} else {
			super.onBackPressed();
		}
	}

	View.OnClickListener onClickSendText = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String content = mEnterLayout.getContent();
			// Whitespace-only input is not sent, but other input is sent untrimmed.
			if (content.trim().length() == 0) {
				return;
			}
			doSendMessage((short) 1, content);
			mEnterLayout.clearContent();
		}
	};

	/**
	 * msgtype 1 text, 3 sticker, 7 location, 8 namecard carry their final text; 2 voice carries
	 * "localfile;seconds" and 4 picture the local file, which MsgMgr uploads before sending.
	 */
	private void doSendMessage(short msgtype, String message) {
		// Sending to one's own globalkey is refused before MsgMgr is called.
		if (curChatWith == Login.instance().globalkey) {
			showMiddleToast(R.string.chat_cannot_chatwith_myself);
			return;
		}
		// On success, the first message of a new chat sets curCid from the stored TMessage, so the
		// reload that follows has a chat to load.
		MsgMgr.instance(this).doSendAMessage(msgtype, message, curChatWith, (short) 1, new DBMgrCompletion() {
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType result, Object msgobj, int error) {
				if (result == DBCompletionResultType.DCRT_YES && msgobj instanceof TMessage) {
					TMessage tmsg = (TMessage) msgobj;
					if (curCid <= 0) {
						curCid = tmsg.getCid();
					}
					doReloadData();
				} else {
					showMiddleToast(R.string.chat_send_failed);
				}
			}
		});
	}

	private void onChatMenuClick(int position) {
		closePanels();
		switch (position) {
		case ChatMenuMgr.CHATMENU_GALLERY: {
			Intent intent = new Intent(this, PhotoPickActivity.class);
			// Up to 6 photos can be picked, with none preselected.
			intent.putExtra("EXTRA_MAX", 6);
			intent.putExtra("EXTRA_PICKED", new ArrayList<ImageInfo>());
			startActivityForResult(intent, RESULT_REQUEST_PICK_PHOTO);
		}
			break;
		case ChatMenuMgr.CHATMENU_CAMERA: {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Kept in a field because the camera result carries no uri; onActivityResult reads it.
			cameraUri = CameraPhotoUtil.getOutputMediaFileUri();
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
			startActivityForResult(intent, RESULT_REQUEST_CAMERA);
		}
			break;
		case ChatMenuMgr.CHATMENU_CONTACT: {
			Intent intent = new Intent(this, D5_ContactSelActivity.class);
			startActivityForResult(intent, RESULT_REQUEST_NAMECARD);
		}
			break;
		case ChatMenuMgr.CHATMENU_LOCATION: {
			Intent intent = new Intent(this, SearchQureyLocationActivity.class);
			intent.putExtra("cannotmovable", false);
			startActivityForResult(intent, RESULT_REQUEST_LOCATION);
		}
			break;
		default:
			showMiddleToast(R.string.chat_menu_not_support);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored for every request code.
		if (resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case RESULT_REQUEST_PICK_PHOTO:
			if (data != null) {
				ArrayList<ImageInfo> pickPhots = (ArrayList<ImageInfo>) data.getSerializableExtra("data");
				if (pickPhots != null) {
					for (ImageInfo item : pickPhots) {
						// Each picked photo is scaled and sent as its own picture message.
						sendPicture(Uri.parse(item.path));
					}
				}
			}
			break;
		case RESULT_REQUEST_CAMERA:
			if (cameraUri != null) {
				sendPicture(cameraUri);
			}
			break;
		case RESULT_REQUEST_NAMECARD:
			if (data != null) {
				long gk = data.getLongExtra(D5_ContactSelActivity.CONTACT_SEL, 0);
				TContact t = MsgMgr.instance(this).queryAContact(gk);
				if (t != null) {
					// gk;jxid;avatar;name, as XMessageModel.unpackMsgByType reads it
					String message = t.getGlobalkey() + ";" + t.getJxid() + ";" + t.getAvatar() + ";" + t.getName();
					doSendMessage((short) 8, message);
				}
			}
			break;
		case RESULT_REQUEST_LOCATION:
			if (data != null) {
				PoiItem poi = data.getParcelableExtra("location");
				if (poi != null) {
					LatLonPoint llp = poi.getLatLonPoint();
					// latitude;longitude;map image;title - no map image is made here
					String message = llp.getLatitude() + ";" + llp.getLongitude() + ";;" + poi.getTitle();
					doSendMessage((short) 7, message);
				}
			}
			break;
		case RESULT_REQUEST_VOICE:
			if (data != null) {
				String path = data.getStringExtra(VoiceRecordActivity.EXTRA_PATH);
				// The length defaults to 1 second when the recorder sends none.
				int time = data.getIntExtra(VoiceRecordActivity.EXTRA_TIME, 1);
				if (path != null && path.length() > 0) {
					doSendMessage((short) 2, path + ";" + time);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Scales the image to a file and sends its path; any exception from scaling or sending shows a
	 * toast and is logged, so one bad picture does not stop the others in a batch.
	 */
	private void sendPicture(Uri uri) {
		try {
			File outputFile = photoOperate.scal(uri);
			doSendMessage((short) 4, outputFile.getAbsolutePath());
		} catch (Exception e) {
			showMiddleToast(R.string.chat_picture_failed);
			Global.errorLog(e);
		}
	}

	@Override
	public void onRefresh() {
		// Pulling down loads older messages.
		doLoadMoreData();
	}

	// inserts a time hint before each message that is more than 180 seconds after the previous one
	private void addMsgTime() {
		if (msgArray != null && msgArray.size() != 0) {
			// The list is rebuilt from a copy, and only XMessageModel items are carried over, so
			// the time hints of earlier calls are dropped instead of piling up.
			ArrayList<Object> oldMsgArray = new ArrayList<Object>(msgArray.size());
			oldMsgArray.addAll(msgArray);
			msgArray.clear();
			// With messages at 1000, 1100 and 1400 seconds, hints go before 1000 (itv starts at 0)
			// and 1400 (300 > 180), but not before 1100 (100).
			long itv = 0;
			for (Object obj : oldMsgArray) {
				if (obj instanceof XMessageModel) {
					XMessageModel item = (XMessageModel) obj;
					if (item.getMsgdate() - itv > 180) {
						XHintStringModel mt = new XHintStringModel();
						// msgdate is in seconds, so it is scaled to milliseconds as a long.
						Date msgtimedate = new Date(item.getMsgdate() * 1000L);
						mt.dtstring = DateUtil.getTimeDiffDesc(msgtimedate);
						mt.type = XHintStringModel.HINTSTRING_TYPE.HST_TIME;
						msgArray.add(mt);
					}
					itv = item.getMsgdate();
					fillAvatar(item);
					msgArray.add(item);
				}
			}
		}
	}

	/**
	 * The cells draw the avatar from the message; mine comes from the login user, the other
	 * side's from the contact.
	 */
	private void fillAvatar(XMessageModel item) {
		// Only messages without an avatar are filled, so reloads do not look up contacts again for
		// items already done.
		if (item.avatar == null) {
			if (item.getMsgdir() == 1) {
				if (Login.instance().curLoginUser != null) {
					item.avatar = Login.instance().curLoginUser.avatar;
				}
			} else {
				TContact c = MsgMgr.instance(this).queryAContact(item.getFromgk());
				if (c != null) {
					item.avatar = c.getAvatar();
					item.name = c.getDispName();
				}
			}
		}
	}

	/**
	 * Rebuilds the hints and avatars, hands the array to the adapter and optionally jumps to the
	 * newest message.
	 */
	private void onReload(boolean scroll) {
		addMsgTime();
		if (null != msgAdapter) {
			msgAdapter.resetMsgArray(msgArray);
			msgAdapter.notifyDataSetChanged();
		}
		if (scroll) {
			// Plain reloads scroll to the bottom; loading older messages does not, so the reader
			// keeps their place.
			scrollToBottomListItem();
		}
	}

	public void doReloadData() {
		doReload(true);
	}

	public void doReloadDataWithoutScroll() {
		doReload(false);
	}

	private void doReload(final boolean scroll) {
		// With no chat there is nothing to load, and the list stays as it is.
		if (curCid <= 0) {
			return;
		}
		MsgMgr.instance(this).doLoadAChat(curCid, msgArray, new DBMgrCompletion() {
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType result, Object msgobj, int error) {
				// Any result other than DCRT_CANLOADMORE clears the flag; DCRT_NO also skips the
				// redraw.
				if (result == DBCompletionResultType.DCRT_CANLOADMORE) {
					bCanLoadMore = true;
				} else {
					bCanLoadMore = false;
				}
				if (result != DBCompletionResultType.DCRT_NO) {
					// A chat exists only with messages in it; an empty one was removed, and the
					// next message makes a new chat.
					if (msgArray.size() == 0) {
						curCid = -1;
					}
					onReload(scroll);
				}
			}
		});
	}

	public void doLoadMoreData() {
		// The pull gesture has already started the spinner, so it is stopped here even when no
		// load begins.
		if (loadingMoreMessage == true || curCid <= 0) {
			swipeRefreshLayout.setRefreshing(false);
			return;
		}
		loadingMoreMessage = true;
		MsgMgr.instance(this).doLoadAChatMore(curCid, msgArray, new DBMgrCompletion() {
			@Override
			public void DBMgrCompletionHandler(DBCompletionResultType result, Object msgobj, int error) {
				swipeRefreshLayout.setRefreshing(false);
				if (result == DBCompletionResultType.DCRT_CANLOADMORE) {
					bCanLoadMore = true;
				} else {
					bCanLoadMore = false;
				}
				if (result != DBCompletionResultType.DCRT_NO) {
					onReload(false);
				}
				// Cleared only after the result is handled, so a new pull cannot start mid-update.
				loadingMoreMessage = false;
			}
		});
	}

	private void scrollToBottomListItem() {
		ListView lv = this.listViewMsg;
		if (null != lv) {
			int count = msgArray.size();
			// A list with one item needs no scrolling.
			if (count > 1) {
				lv.setSelection(count - 1);
			}
		}
	}

	/**
	 * Read notices go out in one batch shortly after the cells are shown, and only while the
	 * screen is in front.
	 */
	private void flushReadState() {
		if (!isResumed || readStateArray.size() == 0) {
			return;
		}
		// Copied and cleared before sending, so notices queued during the send go into the next
		// batch.
		ArrayList<XMessageModel> readArray = new ArrayList<XMessageModel>(readStateArray);
		readStateArray.clear();
		MsgMgr.instance(this).doSendReadStateMsg(readArray);
	}

	private Runnable flushReadRunnable = new Runnable() {
		@Override
		public void run() {
			flushReadState();
		}
	};

	private void addReadState(XMessageModel xmsg) {
		// A message already queued, matched by sender and message id, is not queued twice.
		for (XMessageModel m : readStateArray) {
			if (m.getFromgk() == xmsg.getFromgk() && m.getMessageid() == xmsg.getMessageid()) {
				return;
			}
		}
		readStateArray.add(xmsg);
		// Each new notice restarts the 500 ms delay, so a burst of cells shown together goes out
		// as one batch.
		handler.removeCallbacks(flushReadRunnable);
		handler.postDelayed(flushReadRunnable, 500);
	}

	@Override
	public void onCellDisplayed(XMessageModel xMessageModel) {
		// A received message counts as read once shown; a voice message only once played.
		if (xMessageModel.getMsgdir() == 2 && xMessageModel.getMsgstate() < 24
				&& xMessageModel.getMsgtype() != 2) {
			xMessageModel.setMsgstate((short) 24);
			addReadState(xMessageModel);
		}
	}

	@Override
	public void didSelectedAvatarOnMessage(XMessageModel xMessageModel, int position) {
		// Tapping one's own avatar, or one from globalkey 1, opens no profile.
		if (xMessageModel.getFromgk() != Login.instance().globalkey && xMessageModel.getFromgk() != 1) {
			Helper.gotoUserInfo(xMessageModel.getFromgk(), this, false);
		}
	}

	@Override
	public void didDoubleSelectedOnTextMessage(XMessageModel xMessageModel, int position) {
	}

	@Override
	public void multiMediaMessageDidSelectedOnMessage(XMessageModel xMessageModel, int position, View view) {
		switch (xMessageModel.getMsgtype()) {
		case 2: {
			String audioPath = MsgMgr.instance(this).getLocalVoicePath(xMessageModel.getFromgk(), xMessageModel.getMessageid());
			// Plays only a downloaded file in a voice cell; the first play of a received voice
			// marks it 26 and queues its read notice.
			if (new File(audioPath).exists() && view instanceof MsgCellVoiceView) {
				MsgCellVoiceView voiceView = (MsgCellVoiceView) view;
				voiceView.startPlay(audioPath);
				if (xMessageModel.getMsgdir() == 2 && xMessageModel.getMsgstate() != 26) {
					voiceView.setRead(xMessageModel.getFromgk(), xMessageModel.getMessageid());
					xMessageModel.setMsgstate((short) 26);
					addReadState(xMessageModel);
				}
			}
		}
			break;
		case 4: {
			String filepath = MsgMgr.instance(this).getLocalPicturePath(xMessageModel.getFromgk(), xMessageModel.getMessageid());
			String uri;
			// A local copy is shown when present; otherwise the server path built from the
			// message's url is used.
			if (new File(filepath).exists()) {
				uri = "file://" + filepath;
			} else {
				uri = WebMgr.composeMsgPicPath(xMessageModel.url);
			}
			ArrayList<String> arrayUri = new ArrayList<String>();
			arrayUri.add(uri);
			Intent intent = new Intent(this, ImagePagerActivity_.class);
			intent.putExtra("mArrayUri", arrayUri);
			intent.putExtra("mPagerPosition", 0);
			intent.putExtra("needEdit", false);
			startActivity(intent);
		}
			break;
		case 8: {
			if (xMessageModel.ncgk > 0) {
				Helper.gotoUserInfo(xMessageModel.ncgk, this, false);
			}
		}
			break;
		default:
			break;
		}
	}

	@Override
	public void needPopMenu(final XMessageModel xMessageModel, View view) {
		// Text messages offer Copy and Delete, others only Delete, so index 0 means Copy only for
		// text.
		final boolean isText = xMessageModel.getMsgtype() == 1;
		String[] items;
		if (isText) {
			items = new String[] { getString(R.string.dialog_copy), getString(R.string.chat_msg_delete) };
		} else {
			items = new String[] { getString(R.string.chat_msg_delete) };
		}
		AlertDialog dialog = new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (isText && which == 0) {
					Helper.copy(C1_ChatActivity.this, xMessageModel.getMessage());
					showButtomToast(R.string.dialog_copy_done);
				} else {
					// No callback is passed; the list reloads when MsgMgr posts
					// MME_DIDREMOVEAMESSAGE.
					MsgMgr.instance(C1_ChatActivity.this).doRemoveAMessage(xMessageModel.getFromgk(), xMessageModel.getMessageid(), null);
				}
			}
		}).show();
		dialogTitleLineColor(dialog);
	}

	/**
	 * EventBus calls this on the main thread, so views can be updated directly.
	 */
	public void onEventMainThread(MsgMgrEvent mme) {
		switch (mme.event) {
		case MME_DIDAUTODESTROYMSGDIE:
		case MME_DIDMSGMGRFINISHEDINIT:
			doReloadData();
			break;
		case MME_DIDWEBUPDATECONTACTS:
			updateTitle();
			doReloadData();
			break;
		case MME_DIDSENDOUTAMSG:
		case MME_DIDSENDOUTREADSTATEMSG:
		case MME_DIDRECEIVEBEREADMSG:
		case MME_DIDREMOVEAMESSAGE:
			// These reloads keep the scroll position, because they change states or remove items
			// rather than add a new message.
			doReloadDataWithoutScroll();
			break;
		case MME_DIDRECEIVEAMSG: {
			TMessage tmsg = (TMessage) (mme.getParams().get(0));
			if (null != tmsg) {
				// The first message of a new chat brings its cid.
				if (curCid <= 0 && tmsg.getFromgk() == curChatWith && tmsg.getChattype() == curChattype) {
					curCid = tmsg.getCid();
				}
				// Messages of other chats leave this list alone.
				if (curCid == tmsg.getCid()) {
					doReloadData();
				}
			}
		}
			break;
		case MME_DIDOFFLINEMSGDOWNLOADED: {
			long cid = (Long) mme.getParams().get(0);
			// The download may have created this chat, so the cid is looked up again before
			// comparing.
			if (curCid <= 0) {
				curCid = findChatCid();
			}
			if (cid == curCid) {
				doReloadData();
			}
		}
			break;
		case MME_DIDSENDRECIVEACK: {
			long msgid = (Long) mme.getParams().get(0);
			for (Object omsg : msgArray) {
				if (omsg instanceof XMessageModel) {
					XMessageModel msg = (XMessageModel) omsg;
					// Reloads only when the ack matches one of my messages on screen; the break
					// ends the scan after the first match.
					if (msg.getMsgdir() == 1 && msg.getMessageid() == msgid) {
						doReloadDataWithoutScroll();
						break;
					}
				}
			}
		}
			break;
		case MME_DIDAUTODESTROYMSGDIEWITHCID: {
			long cid = (Long) mme.getParams().get(0);
			// Only messages destroyed in this chat cause a reload.
			if (cid == this.curCid) {
				doReloadData();
			}
		}
			break;
		case MME_DIDREMOVEACHAT:
			// the chat may have been cleared elsewhere (e.g. from the friend's settings)
			doReloadData();
			break;
		default:
			break;
		}
	}
}
