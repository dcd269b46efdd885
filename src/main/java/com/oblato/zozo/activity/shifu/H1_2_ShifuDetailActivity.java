/*
 * Shows one Shifu order and drives its actions, branching on mCategroy and the order's numeric
 * status. onCreate reads the order and category, initViews binds widgets, and refreshShifu reloads
 * the order in place, takes shifu.mode as the category, fetches the worksheet via webUpdate and
 * redraws via drawViews. The overflow action sheet lists options by category and status; each
 * action sends a WebMgr request behind a busy flag, prepends the returned status record, sets
 * shifu.status, posts a ShifuEvent and often messages the other party through MsgMgr. Sub-activity
 * results arrive in onActivityResult, and share results arrive through ShareSDK callbacks routed
 * to handleMessage.
 */
package com.oblato.zozo.activity.shifu;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.wechat.friends.Wechat;

import com.baoyz.actionsheet.ActionSheet;
import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.bigkoo.convenientbanner.listener.OnItemClickListener;
import com.oblato.zozo.R;
import com.oblato.zozo.activity.BaseActivity;
import com.oblato.zozo.activity.C1_ChatActivity;
import com.oblato.zozo.activity.F8_5_PayActivity;
import com.oblato.zozo.activity.ImagePagerActivity_;
import com.oblato.zozo.activity.util.StringUtil;
import com.oblato.zozo.adapter.ShifuUserGridAdapter;
import com.oblato.zozo.common.Base64;
import com.oblato.zozo.common.Global;
import com.oblato.zozo.common.Helper;
import com.oblato.zozo.common.ImageLoadTool;
import com.oblato.zozo.dialog.CustomDialog;
import com.oblato.zozo.dialog.DialogCopy;
import com.oblato.zozo.dialog.InputNormalDialog;
import com.oblato.zozo.dialog.InputPwdDialog;
import com.oblato.zozo.dialog.PrePayInfoDlg;
import com.oblato.zozo.event.ShifuEvent;
import com.oblato.zozo.fragment.PlaybackFragment;
import com.oblato.zozo.interf.DownloadCompletion;
import com.oblato.zozo.interf.OnDlgClickListener;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.ShifuServiceTypeMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.message.XChatModel;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.model.Shifu;
import com.oblato.zozo.model.ShifuJoin;
import com.oblato.zozo.model.ShifuStatus;
import com.oblato.zozo.model.ShifuStop;
import com.oblato.zozo.model.ShifuUser;
import com.oblato.zozo.model.ShifuWorkSheet;
import com.oblato.zozo.view.AutoHeightGridView;
import com.oblato.zozo.view.NetworkImageHolderView;
import com.oblato.zozocrypt.ZzcryptWrapper;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements PlatformActionListener so ShareSDK reports the share result here, and
 * Handler.Callback so UIHandler can hand those results and delayed notification cancels back to
 * handleMessage.
 */
public class H1_2_ShifuDetailActivity extends BaseActivity
		implements PlatformActionListener, Handler.Callback {
	/**
	 * Intent extra key for the serialized Shifu. initViews reads shifu.status straight away, so a
	 * caller must always supply it.
	 */
	public static final String EXTRA_SHIFU = "shifu";
	/**
	 * Intent extra key for the starting category. refreshShifu later replaces it with shifu.mode.
	 */
	public static final String EXTRA_CATEGORY = "category";
	/**
	 * The three MSG_ codes are the what values that handleMessage switches on. They are separate
	 * from the menu ids below, even where the numbers coincide.
	 */
	private final static int MSG_TOAST = 1;
	private final static int MSG_ACTION_CCALLBACK = 2;
	private final static int MSG_CANCEL_NOTIFY = 3;
	/**
	 * Menu item ids that onOptionsItemSelected maps to actions. The overflow action sheet is built
	 * by onActionBarMenu and dispatches by button index, not by these ids.
	 */
	private static final int MENU_MORE = 2;
	private static final int MENU_STARTWORK = 11;
	private static final int MENU_COMMENT2A = 13;
	private static final int MENU_SUBMITCHECK = 12;
	private static final int MENU_CHECK = 6;
	private static final int MENU_PAY2B = 7;
	private static final int MENU_COMMENT2B = 8;
	private static final int MENU_REPUB = 9;
	private static final int MENU_CANCELORDER = 4;
	private static final int MENU_WORKSHEET_VIEW = 5;
	private static final int MENU_WORKSHEET_EDIT = 14;
	/**
	 * Used to post the scroll-to-bottom in refreshShifu, so the scroll runs after the pending
	 * layout.
	 */
	private Handler handler = new Handler();
	/**
	 * The order on screen. It is updated in place by fromJson and by local status changes, and the
	 * same object is posted on the EventBus and passed to sub-activities.
	 */
	private Shifu shifu;
	/**
	 * Starts as the intent category (default 0) and is replaced by shifu.mode after each detail
	 * load. It chooses button visibility, the action-sheet options and which cancel or answer flow
	 * applies.
	 */
	private int mCategroy;
	private ImageView iv_qianglist;
	private ScrollView scrollView;
	private ListView listView;
	private ConvenientBanner pager;
	private TextView location;
	private TextView time;
	private TextView title;
	private TextView content;
	private TextView info;
	private Button chat;
	private Button qiang;
	private Button qiandao;
	private ListView detaillist;
	private TextView recordfile;
	private View gridhead;
	private View listhead;
	private AutoHeightGridView gridView;
	private ShifuUserGridAdapter gridAdapter;
	private DetailAdapter detailAdapter;
	/**
	 * Status history rows for the list adapter, newest first. A full reload replaces them, and
	 * each successful action inserts its returned record at index 0.
	 */
	private ArrayList<ShifuStatus> mData = new ArrayList<>();
	/**
	 * Applicants shown in the grid. Filled by refreshShifu, and doQiang inserts the caller at
	 * index 0.
	 */
	private ArrayList<ShifuJoin> mJoinUsers = new ArrayList<>();
	/**
	 * The same list instance is handed to the banner, so drawViews clears and refills it rather
	 * than replacing it.
	 */
	private List<String> sfImageArray = new ArrayList<>();
	/**
	 * Detail rows rebuilt by drawViews in a fixed order and read by DetailAdapter and the row
	 * click handler.
	 */
	private List<DetailInfo> detailArray = new ArrayList<>();
	/**
	 * Busy flags. Each is set before a request and cleared first thing in its callback, so a
	 * second tap while a request is pending does nothing. isSubmitting is shared by five request
	 * methods, so only one of them can run at a time.
	 */
	private boolean isLoading = false;
	private boolean isLoading1 = false;
	private boolean isQianging = false;
	private boolean isSubmitting = false;
	private boolean isdownvoice = false;
	private boolean ispaying = false;
	/**
	 * Set from the "show" extra. webUpdate clears it after showing the sign-in prompt, so that
	 * prompt appears at most once per activity instance.
	 */
	private boolean isFirstShow = false;
	/**
	 * Set once a cancel-answer dialog has been shown, so later refreshes do not show it again.
	 */
	private boolean haspopCanceldlg = false;
	/**
	 * Applicant remembered across the deposit payment. When RESULT_REQUEST_PAY comes back
	 * successful, the choose confirmation is offered for this entry.
	 */
	private ShifuJoin operatesj;
	/**
	 * Worksheet loaded by webUpdate and passed to the worksheet editor. It is created in onCreate
	 * so it exists before any load completes.
	 */
	private ShifuWorkSheet workSheet;
	/**
	 * Counts taps on cancel after a cancel request is already pending. The first tap shows the
	 * plain hint and later taps show the repeat hint; the counters are never reset while the
	 * activity lives.
	 */
	private int mySubmitRepeatCount = 0;
	private int userSubmitRepeatCount = 0;
	/**
	 * The overflow item. It is set in onCreateOptionsMenu and its visibility is switched by
	 * onActionBarMenu and refreshShifu.
	 */
	private MenuItem menuDots;
	/**
	 * The order being paid for in the republish flow. doRepubStartDeposit sets it and
	 * onActivityResult marks it paid.
	 */
	private Shifu shifuRepub;
	private static final int MENU_REMOVEORDER = 3;
	/**
	 * Request codes for startActivityForResult. onActivityResult branches on them, and the
	 * sub-activities return the status fields read there.
	 */
	public static final int RESULT_REQUEST_PAY = 1000;
	public static final int RESULT_REQUEST_COMMENT2A = 1001;
	public static final int RESULT_REQUEST_COMMENT2B = 1002;
	public static final int RESULT_REQUEST_CANCELFROMA = 1003;
	public static final int RESULT_REQUEST_CANCELFROMB = 1004;
	public static final int RESULT_REQUEST_HANDLE_CANCELFROMA = 1005;
	public static final int RESULT_REQUEST_HANDLE_CANCELFROMB = 1006;
	public static final int RESULT_REQUEST_REPUB = 1007;
	public static final int RESULT_REQUEST_REPUB_PAY = 1008;
	/**
	 * MARKET_TYPE_WECHAT is sent as the "market" parameter by doWorkBeforeShare.
	 */
	public static final int MARKET_TYPE_SINA = 16;
    public static final int MARKET_TYPE_WECHAT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Extras are read before initViews because initViews reads shifu and mCategroy, and
		// workSheet is created before refreshShifu because webUpdate writes into it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.h1_2_activity_shifu_detail);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Intent intent = getIntent();
        isFirstShow = intent.getBooleanExtra("show",false);
        shifu = (Shifu)intent.getSerializableExtra(EXTRA_SHIFU);
        mCategroy = intent.getIntExtra(EXTRA_CATEGORY, 0);

        workSheet = new ShifuWorkSheet();
        initViews();
		// First load of the server copy. It runs after initViews because its callback sets views
		// that initViews binds.
		refreshShifu();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("","create menu mCategroy:"+mCategroy+" shifu.status:"+shifu.status);
		// Clearing first keeps items from being added twice if the menu is built again.
		menu.clear();
		getMenuInflater().inflate(R.menu.menu_common_actionbar, menu);
		// Kept so that visibility can be switched later without a Menu reference.
		menuDots = menu.findItem(R.id.action_more);
		return  true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Deposit finished: the order is marked paid locally with moneystatus 20 and other screens
		// are told through the EventBus. If the payment began from choosing an applicant, that
		// choice is now confirmed and sent.
		if (requestCode == RESULT_REQUEST_PAY) {
			if (resultCode == RESULT_OK && data != null) {
				shifu.moneystatus = 20;
				{
					EventBus.getDefault().post(new ShifuEvent(ShifuEvent.SFEvent.SFE_ITEMCHAGED, shifu));
				}
				if (operatesj != null) {
                    showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_choose_b_hint), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            doWebChooseB(operatesj);
                        }
                    }, null);
				}
			}
		}
		else if (requestCode == RESULT_REQUEST_REPUB_PAY) {
			if (resultCode == RESULT_OK && data != null) {
				if (shifuRepub != null) {
					shifuRepub.moneystatus = 20;
					{
						EventBus.getDefault().post(new ShifuEvent(ShifuEvent.SFEvent.SFE_ITEMCHAGED, shifuRepub));
					}
				}
				Log.d("","支付完成,刷新");
			}
		}
		else if (requestCode == RESULT_REQUEST_COMMENT2A) {
			if (resultCode == RESULT_OK && data != null) {
                final int shifustatus = data.getIntExtra("shifustatus", 0);
				if (shifustatus > 0) {
					shifu.status = shifustatus;
					onStatusChange();
				}
			}
		}
		else if (requestCode == RESULT_REQUEST_COMMENT2B) {
			if (resultCode == RESULT_OK && data != null) {
                final int shifustatus = data.getIntExtra("shifustatus", 0);
				if (shifustatus > 0) {
					shifu.status = shifustatus;
					onStatusChange();
				}
			}
		}
		else if (requestCode == RESULT_REQUEST_CANCELFROMA) {
			if (resultCode == RESULT_OK && data != null) {
                final int cancelstatus = data.getIntExtra("cancelstatus", 0);
				if (cancelstatus > 0) {
					shifu.cancelstatus = cancelstatus;
                    try{
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("",shifu.title);
                        jsonObject.put("",Login.instance().curLoginUser.name);
                        jsonObject.put("",1);
                        jsonObject.put("",shifu.tid);
                        jsonObject.put("","");
                        String message = ("" + jsonObject.toString());
                        if (shifu.globalkeyb > 0) {
                            MsgMgr.instance(this).doSendNotiShifu_Message(
                                    message, shifu.globalkeyb, System.currentTimeMillis() / 1000L, (short) 122);
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
					onStatusChange();
				}
			}
		}
		else if (requestCode == RESULT_REQUEST_CANCELFROMB) {
			if (resultCode == RESULT_OK && data != null) {
                final int cancelstatus = data.getIntExtra("cancelstatus", 0);
				if (cancelstatus > 0) {
					shifu.cancelstatus = cancelstatus;
                    try{
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("",shifu.title);
                        jsonObject.put("",Login.instance().curLoginUser.name);
                        jsonObject.put("",2);
                        jsonObject.put("",shifu.tid);
                        jsonObject.put("","");
                        String message = ("" + jsonObject.toString());
                        if (shifu.globalkey > 0) {
                            MsgMgr.instance(this).doSendNotiShifu_Message(
                                    message, shifu.globalkey, System.currentTimeMillis() / 1000L, (short) 122);
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }
					onStatusChange();
				}
			}
		}
		else if (requestCode == RESULT_REQUEST_HANDLE_CANCELFROMA || requestCode ==RESULT_REQUEST_HANDLE_CANCELFROMB) {
			if (resultCode == RESULT_OK && data != null) {
                final int status = data.getIntExtra("status", 0);
                final int cancelstatus = data.getIntExtra("cancelstatus", 0);
				if (status > 0) {
					shifu.status = status;
                    shifu.cancelstatus = cancelstatus;
                    try{
                        JSONObject jsonObject = new JSONObject();
                        int from = 0;
                        int agree = 0;
                        // Maps cancelstatus to the from and agree values: 11 gives (1,1), 12 gives
                        // (1,0), 15 gives (2,1) and 16 gives (2,0). Any other value leaves both at
                        // 0, so neither send branch below matches and no notice goes out.
                        if(shifu.cancelstatus == 11)
                        {
                            from = 1;
                            agree = 1;
                        }
                        else if(shifu.cancelstatus == 12) {
                            from = 1;
                            agree = 0;
                        }
                        else if(shifu.cancelstatus == 15)
                        {
                            from = 2;
                            agree = 1;
                        }
                        else if(shifu.cancelstatus == 16) {
                            from = 2;
                            agree = 0;
                        }

                        jsonObject.put("", shifu.title);
                        jsonObject.put("", Login.instance().curLoginUser.name);
                        jsonObject.put("", from);
                        jsonObject.put("", agree);
                        jsonObject.put("", shifu.tid);
                        jsonObject.put("", "");
                        String message = ("" + jsonObject.toString());
                        // A from value of 1 notifies globalkey and 2 notifies globalkeyb, both
                        // with message type 123. The status change is applied locally either way.
                        if (from == 1 && shifu.globalkey > 0) {
                            MsgMgr.instance(this).doSendNotiShifu_Message(
                                    message, shifu.globalkey, System.currentTimeMillis() / 1000L, (short) 123);
                        } else if (from == 2 && shifu.globalkeyb > 0) {
                            MsgMgr.instance(this).doSendNotiShifu_Message(
                                    message, shifu.globalkeyb, System.currentTimeMillis() / 1000L, (short) 123);
                        }
                    }catch (JSONException e) {
                        e.printStackTrace();
                    }

					onStatusChange();
				}
			}
		}
		else if (requestCode == RESULT_REQUEST_REPUB) {
			if (data != null) {
                final int action = data.getIntExtra("ACTION", 0);
				if (action == 1) {
					Shifu addItem = (Shifu)data.getSerializableExtra("DATA");
					EventBus.getDefault().post(new ShifuEvent(ShifuEvent.SFEvent.SFE_ITEMPUBED, addItem));
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Maps the fixed menu ids to the same actions that the action sheet offers. The comment
		// ids pass globalkey with COMMENT2A and globalkeyb with COMMENT2B.
		switch (id) {
			case android.R.id.home:
				onBackPressed();
				break;
			case MENU_REMOVEORDER:
				doRemoveOrder();
				break;
			case MENU_REPUB:
				doRepubOrder();
				break;
			case MENU_PAY2B:
				doStartPay();
				break;
			case MENU_COMMENT2A:
				H3_2_1_NewCommentActivity_.intent(this).friendgk(shifu.globalkey).tid(shifu.tid).startForResult(RESULT_REQUEST_COMMENT2A);
				break;
			case MENU_COMMENT2B:
				H3_2_1_NewCommentActivity_.intent(this).friendgk(shifu.globalkeyb).tid(shifu.tid).startForResult(RESULT_REQUEST_COMMENT2B);
				break;
			case MENU_CANCELORDER:
				doCancelOrder();
				break;
			case MENU_STARTWORK:
				doStartWork();
			case R.id.action_more:
				onActionBarMenu();
				break;
			case MENU_WORKSHEET_VIEW:
				doViewWorkSheet();
				break;
			case MENU_CHECK:
				doVerifyWork();
				break;
			case MENU_SUBMITCHECK:
				doEndWork();
				break;
			case MENU_WORKSHEET_EDIT:
				doEditWorkSheet();
				break;
		}
		// Returns the superclass result after handling, so the base class can still react to the
		// item.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the overflow labels for the current category and status. The label order here must
	 * match the index dispatch in onCreateActionBarMenu: the two branch trees are parallel, and
	 * adding or reordering a label in one without the other sends a tap to the wrong action.
	 */
	private void onActionBarMenu() {
		Log.e("","onActionBarMenu");
		List<String> otherOptions = new ArrayList<>();
		if (mCategroy == 1) {
			Log.d("","shifu.status:"+shifu.status);
			// Category 1 ranges: below 20 offers removal, and 20 to 29 offers worksheet and
			// cancel. Statuses 30 and 50 take the final else branch, which also offers worksheet
			// and cancel. Other values below 50 (for example 40) add the check option first.
			if (shifu.status < 20) {
				menuDots.setVisible(true);
				otherOptions.add(getString(R.string.menu_shifu_remove_order));
			}
			else if (shifu.status < 30) {
				menuDots.setVisible(true);
				otherOptions.add(getString(R.string.menu_shifu_worksheet_j));
				otherOptions.add(getString(R.string.menu_shifu_cancel_order));
			}
			else if (shifu.status != 30 && shifu.status != 50) {
				if (shifu.status < 50) {
					menuDots.setVisible(true);
					otherOptions.add(getString(R.string.menu_shifu_check));
					otherOptions.add(getString(R.string.menu_shifu_worksheet_j));
					otherOptions.add(getString(R.string.menu_shifu_cancel_order));
				}
				else if (shifu.status == 60) {
					menuDots.setVisible(true);
					otherOptions.add(getString(R.string.menu_shifu_worksheet_j));
					otherOptions.add(getString(R.string.menu_shifu_pay2b));
				}
				else if (shifu.status == 100 || shifu.status == 220) {
					menuDots.setVisible(true);
					otherOptions.add(getString(R.string.menu_shifu_worksheet_j));
					otherOptions.add(getString(R.string.menu_shifu_comment));
					otherOptions.add(getString(R.string.menu_shifu_wechat_share));
				}
				else if (shifu.status >= 210) {
					menuDots.setVisible(true);
					otherOptions.add(getString(R.string.menu_shifu_worksheet_j));
					otherOptions.add(getString(R.string.menu_shifu_repub));
					otherOptions.add(getString(R.string.menu_shifu_wechat_share));
				}
			}
			else {
				menuDots.setVisible(true);
				otherOptions.add(getString(R.string.menu_shifu_worksheet_j));
				otherOptions.add(getString(R.string.menu_shifu_cancel_order));
			}
		}
		else if (mCategroy == 2) {
			// Category 2 ranges: 20 and 30 offer edit, submit for checking and cancel; 40 drops
			// the submit option; 50 puts start work first. 100 or 210 offer view, comment and
			// share, and any other status of 60 or more offers only the worksheet.
			if (shifu.status == 20) {
				menuDots.setVisible(true);
				otherOptions.add(getString(R.string.menu_shifu_worksheet_y));
				otherOptions.add(getString(R.string.menu_shifu_submitcheck));
				otherOptions.add(getString(R.string.menu_shifu_cancel_order));
			}
			else if (shifu.status == 30) {
				menuDots.setVisible(true);
				otherOptions.add(getString(R.string.menu_shifu_worksheet_y));
				otherOptions.add(getString(R.string.menu_shifu_submitcheck));
				otherOptions.add(getString(R.string.menu_shifu_cancel_order));
			}
			else if (shifu.status == 40) {
				menuDots.setVisible(true);
				otherOptions.add(getString(R.string.menu_shifu_worksheet_y));
				otherOptions.add(getString(R.string.menu_shifu_cancel_order));
			}
			else if (shifu.status == 50) {
				menuDots.setVisible(true);
				otherOptions.add(getString(R.string.menu_shifu_startwork));
				otherOptions.add(getString(R.string.menu_shifu_worksheet_y));
				otherOptions.add(getString(R.string.menu_shifu_cancel_order));
			}
			else if (shifu.status == 100 || shifu.status == 210) {
				menuDots.setVisible(true);
				otherOptions.add(getString(R.string.menu_shifu_worksheet_y));
				otherOptions.add(getString(R.string.menu_shifu_comment));
				otherOptions.add(getString(R.string.menu_shifu_wechat_share));
			}
			else if (shifu.status >= 60) {
				menuDots.setVisible(true);
				otherOptions.add(getString(R.string.menu_shifu_worksheet_j));
			}
		}
		else if (mCategroy == 3) {
			menuDots.setVisible(true);
			otherOptions.add(getString(R.string.menu_shifu_remove_order));
		}
		else if (mCategroy == 4) {
			menuDots.setVisible(true);
			otherOptions.add(getString(R.string.menu_shifu_worksheet_j));
			otherOptions.add(getString(R.string.menu_shifu_comment));
			otherOptions.add(getString(R.string.menu_shifu_wechat_share));
		}
		else {
			menuDots.setVisible(false);
		}

		// Copied to an array for the varargs builder. The sheet is opened only when at least one
		// option was added.
		int size = otherOptions.size();
		String[] otherArrays = new String[size];
		for (int i = 0; i < size; ++i) {
			otherArrays[i] = otherOptions.get(i);
		}
		if (size > 0) {
			onCreateActionBarMenu(otherArrays);
		}
	}

	/**
	 * Shows the given labels in an action sheet that closes on an outside touch. The listener
	 * reads mCategroy and shifu.status again when tapped, so it follows the same branches that
	 * built the labels.
	 */
	private void onCreateActionBarMenu(String... others) {
		ActionSheet.Builder actionSheet = ActionSheet.createBuilder(this, getSupportFragmentManager());
		actionSheet.setCancelableOnTouchOutside(true);
		actionSheet.setCancelButtonTitle(getString(R.string.btn_dialog_cancel));
		actionSheet.setOtherButtonTitles(others);
		actionSheet.setListener(new ActionSheet.ActionSheetListener() {

			@Override
			public void onDismiss(ActionSheet actionSheet, boolean b) {

			}

			@Override
			public void onOtherButtonClick(ActionSheet actionSheet, int index) {
				// Category 1 dispatch. Below 20 every index removes the order, because removal was
				// the only label.
				if (mCategroy == 1) {
					Log.d("","shifu.status:"+shifu.status);
					if (shifu.status < 20) {
						doRemoveOrder();
					}
					else if (shifu.status < 30) {
						if (index == 0)
							doViewWorkSheet();
						else
							doCancelOrder();
					}
					else if (shifu.status != 30 && shifu.status != 50) {
						if (shifu.status < 50) {
							if (index == 0)
								doVerifyWork();
							else if (index == 1)
								doViewWorkSheet();
							else
								doCancelOrder();
						}
						else if (shifu.status == 60) {
							if (index == 0)
								doViewWorkSheet();
							else
								doStartPay();
						}
						else if (shifu.status == 100 || shifu.status == 220) {
							if (index == 0)
								doViewWorkSheet();
							else if (index == 1) {
								H3_2_1_NewCommentActivity_.intent(H1_2_ShifuDetailActivity.this).friendgk(shifu.globalkeyb).tid(shifu.tid).startForResult(RESULT_REQUEST_COMMENT2B);
							}
							else
								doWorkBeforeShare();
						}
						else if (shifu.status >= 210) {
							if (index == 0)
								doViewWorkSheet();
							else if (index == 1)
								doRepubOrder();
							else
								doWorkBeforeShare();
						}
					}
					else {
						if (index == 0)
							doViewWorkSheet();
						else
							doCancelOrder();
					}
				}
				else if (mCategroy == 2) {
					// Category 2 dispatch, using the same index order as the labels. For example,
					// at status 50, index 0 starts work, 1 edits the worksheet and 2 cancels.
					if (shifu.status == 20) {
						if (index == 0)
							doEditWorkSheet();
						else if (index == 1)
							doEndWork();
						else
							doCancelOrder();
					}
					else if (shifu.status == 30) {
						if (index == 0)
							doEditWorkSheet();
						else if (index == 1)
							doEndWork();
						else
							doCancelOrder();
					}
					else if (shifu.status == 40) {
						if (index == 0)
							doEditWorkSheet();
						else
							doCancelOrder();
					}
					else if (shifu.status == 50) {
						if (index == 0)
							doStartWork();
						else if (index == 1)
							doEditWorkSheet();
						else
							doCancelOrder();
					}
					else if (shifu.status == 100 || shifu.status == 210) {
						if (index == 0)
							doViewWorkSheet();
						else if (index == 1)
							H3_2_1_NewCommentActivity_.intent(H1_2_ShifuDetailActivity.this).friendgk(shifu.globalkey).tid(shifu.tid).startForResult(RESULT_REQUEST_COMMENT2A);
						else
							doWorkBeforeShare();
					}
					else if (shifu.status >= 60) {
						if (index == 0)
							doViewWorkSheet();
					}
				}
				else if (mCategroy == 3) {
					doRemoveOrder();
				}
				else if (mCategroy == 4) {
					if (index == 0)
						doViewWorkSheet();
					else if (index == 1)
						H3_2_1_NewCommentActivity_.intent(H1_2_ShifuDetailActivity.this).friendgk(shifu.globalkey).tid(shifu.tid).startForResult(RESULT_REQUEST_COMMENT2B);
					else
						doWorkBeforeShare();
				}
			}
		});
		actionSheet.show();
	}

	/**
	 * Shares a web page to WeChat through ShareSDK. The two codes from doWorkBeforeShare go into
	 * the link's query, and the launcher icon is the image. The outcome comes back to onComplete,
	 * onError or onCancel on this activity.
	 */
	private void onWeChatShareOrderClick(String sharecode, String code, String title, double money) {
		Wechat.ShareParams sp = new Wechat.ShareParams();
		// The money is concatenated as a Java double, so 9 is shown as "9.0".
		sp.setText("我在示例商务平台赚了" + money + "元钱，您也去看看吧！");
        byte[] data = "".getBytes();
        String encodedata = Base64.encode(data);

		sp.url = "http://www.share-site.example/share/zxshare.php?sharecode="+sharecode+"&code="+code;
		sp.shareType = Platform.SHARE_WEBPAGE;
        sp.setImageData(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
		Platform pf = ShareSDK.getPlatform(this, Wechat.NAME);
		pf.setPlatformActionListener(this); // 设置分享事件回调
		pf .share(sp);
	}

	/**
	 * Registers the share with the server first, and opens the WeChat share only after the server
	 * replies with status 1. Any other reply or a transport error shows the failure toast.
	 */
	private void doWorkBeforeShare() {
        RequestParams params = new RequestParams();
        params.put("type", "shareorder");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);
        params.put("phone", Login.instance().phone);
        params.put("market", MARKET_TYPE_WECHAT);
        params.put("", shifu.tid);
        params.put("title", shifu.title);
        params.put("content", shifu.content);
        params.put("content", shifu.content);
		params.put("url", "http://www.share-site.example/share/zxshare.php");

		// share code built from the user's globalkey and the order tid
		final String oldSC = Login.instance().globalkey +"."+
				shifu.tid + "";
		// The share code is made by running the "globalkey.tid" text through
		// ZzcryptWrapper.make_crypt_ec_m; for example, key 123 and tid 45 give the input "123.45".
		// The second code is made from the first in the same way. Both are sent to the server and
		// put into the shared link, so they must stay in step.
		final String sharecode = ZzcryptWrapper.instance().make_crypt_ec_m(oldSC);
		params.put("sharecode", sharecode);

        final String oldC = sharecode + "";
        final String code = ZzcryptWrapper.instance().make_crypt_ec_m(oldC);
        params.put("code", code);
        WebMgr.instance().request_Shifu_ShareOrder(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int error) {
                showProgressBar(false);
                if  (error == 0) {
                    int status = json.optInt("status");
					Log.e("","uploadText:" + json.toString());
                    if (status == 1) {
                        // The shared amount is 90% of shifu.money; for example, 10 becomes 9.0.
                        double money = shifu.money * 0.9;
						onWeChatShareOrderClick(sharecode,code,shifu.title,money);
                        return;
                    }
                }
                showMiddleToast(R.string.shifu_send_comment_failed);
                return;
            }

            @Override
            public void done() {
            }
        });
	}

	/**
	 * Public entry for a full reload. doWebRemoveOrder also calls it when the server asks for a
	 * retry.
	 */
	public void onRefresh() {
		refreshShifu();
	}

	/**
	 * Binds the widgets and sets the first button visibility from the intent category, before the
	 * server copy arrives. refreshShifu repeats the visibility logic after the category is
	 * replaced by shifu.mode.
	 */
	private void initViews() {
		iv_qianglist = (ImageView) findViewById(R.id.iv_qianglist);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		listView = (ListView) findViewById(R.id.listView);
		pager = (ConvenientBanner) findViewById(R.id.pager);
		location = (TextView) findViewById(R.id.location);
		time = (TextView) findViewById(R.id.time);
		title = (TextView) findViewById(R.id.title);
		content = (TextView) findViewById(R.id.content);
		info = (TextView) findViewById(R.id.info);
		chat = (Button) findViewById(R.id.chat);
		qiang = (Button) findViewById(R.id.qiang);
		qiandao = (Button) findViewById(R.id.qiandao);
		detaillist = (ListView) findViewById(R.id.detaillist);
		recordfile = (TextView) findViewById(R.id.recordfile);
		gridhead = findViewById(R.id.gridhead);
		listhead = findViewById(R.id.listhead);
        long tnow = System.currentTimeMillis() / 1000;
        // Categories 1 and 4 hide both buttons, and 2 and 3 show only chat. Any other category
        // shows chat, and shows the grab button only when status is 0, qiangdan is below
        // maxqiangdan and applyendtime is still ahead. For example, qiangdan 3 with a maximum of 3
        // hides it.
        if (mCategroy == 1 || mCategroy == 4) {
			chat.setVisibility(View.GONE);
			qiang.setVisibility(View.GONE);
		}
        else if (mCategroy == 2 || mCategroy == 3) {
            chat.setVisibility(View.VISIBLE);
            qiang.setVisibility(View.GONE);
        }
        else {
            chat.setVisibility(View.VISIBLE);
            if (shifu.status != 0 || shifu.qiangdan >= shifu.maxqiangdan || shifu.applyendtime <= tnow) {
                qiang.setVisibility(View.GONE);
            }
            else {
                qiang.setVisibility(View.VISIBLE);
            }
        }

        Log.e("", "shifu.status:" + shifu.status);
        // The sign-in button appears only in category 2 while the status is from 20 up to 59, and
        // it opens the worksheet editor.
        if (shifu.status >= 20 && shifu.status < 60 && mCategroy == 2) {
            qiandao.setVisibility(View.VISIBLE);
        } else {
            qiandao.setVisibility(View.GONE);
        }

		gridView = (AutoHeightGridView)findViewById(R.id.gridView);
		content.setOnLongClickListener(DialogCopy.getInstance());
		// The banner is bound to sfImageArray, which is still empty here. drawViews fills it and
		// binds it again.
		pager.setPages(new CBViewHolderCreator<NetworkImageHolderView>() {
			@Override
			public NetworkImageHolderView createHolder() {
				return new NetworkImageHolderView();
			}
		}, sfImageArray)
				.setPageIndicator(new int[]{R.drawable.ic_page_indicator, R.drawable.ic_page_indicator_focused})
				.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(int position) {
						// Opens the full-screen viewer on a copy of the image list, starting at
						// the tapped page, with editing turned off.
						Intent intent = new Intent(H1_2_ShifuDetailActivity.this, ImagePagerActivity_.class);
						ArrayList<String> arrayUri = new ArrayList<String>();
						arrayUri.addAll(sfImageArray);
						intent.putExtra("mArrayUri", arrayUri);
						intent.putExtra("mPagerPosition", position);
						intent.putExtra("needEdit", false);
						startActivity(intent);
					}
				});

		detailAdapter = new DetailAdapter(this);
		detaillist.setAdapter(detailAdapter);
		detaillist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
				Log.e("", "setOnItemClickListener call order phone number");
				// When a row passes the title check and has content, the content is offered as a
				// phone number to call or copy through Helper. Otherwise a toast is shown.
				final DetailInfo di = detailArray.get(position);
				if (di.title.equals("") && !"".equals(di.content)) {
					Log.e("", "call order phone number");
					final String title = di.content;
					AlertDialog.Builder builder= new AlertDialog.Builder(H1_2_ShifuDetailActivity.this);
					builder.setTitle(title);
					builder.setItems(R.array.user_phone_pop_menu, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == 0) {
								Helper.callPhone(H1_2_ShifuDetailActivity.this, di.content);
							} else if (which == 1) {
								Helper.copy(H1_2_ShifuDetailActivity.this, di.content);
								showButtomToast("");
							}
						}
					});
					AlertDialog dialog = builder.show();
					CustomDialog.dialogTitleLineColor(H1_2_ShifuDetailActivity.this, dialog);
				} else {
					showMiddleToast("发布方没有填写联系电话");
				}
			}
		});

		gridAdapter = new ShifuUserGridAdapter(this, mJoinUsers);
		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Grid taps go to doUserGridClickItem, which acts only in category 1.
				final ShifuJoin sj = mJoinUsers.get(position);
				if (null != sj) {
					doUserGridClickItem(sj);
				}
			}
		});

		// adapter is an instance field created with the object, so it already exists when onCreate
		// reaches here.
		listView.setAdapter(adapter);
		drawViews();
		// Scrolls back to the top after the first draw.
		scrollView.smoothScrollTo(0, 0);

		iv_qianglist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.e("","qiang list");
				// Opens the applicant list, passing the order and the current category.
				Intent intent = new Intent(H1_2_ShifuDetailActivity.this,H1_2_1_QiangListActivity.class);
				intent.putExtra("", shifu.tid);
				intent.putExtra(EXTRA_SHIFU, shifu);
				intent.putExtra(EXTRA_CATEGORY, mCategroy);
				startActivity(intent);
			}
		});
	}

	/**
	 * Redraws every section from shifu and the two lists. refreshShifu and doQiang call it after
	 * changing data. It also re-attaches the button listeners, so it has no effect while shifu is
	 * null.
	 */
	private void drawViews() {
		if (null != shifu) {
			if (shifu.citystring != null && shifu.citystring.length() > 0)
				location.setText(shifu.citystring + " " + shifu.addr);
			else
				location.setText(shifu.addr);
            long tnow = System.currentTimeMillis() / 1000;
            // An open order whose application deadline has passed is moved from status 0 to 10
            // locally; for example, applyendtime 1000 with a current time of 2000 gives status 10.
            // Later checks in this pass and in menus see 10.
            if (shifu.applyendtime <= tnow && shifu.status == 0) {
                shifu.status = 10;
            }
			time.setText(shifu.getStatusString(this));
            // Status 0 is drawn in red and any positive status in the secondary colour.
            // onStatusChange repeats this rule.
            if (shifu.status > 0) {
				time.setTextColor(getResources().getColor(R.color.menu_sub_color));
			}
			else {
				time.setTextColor(getResources().getColor(R.color.red));
			}
			title.setText(shifu.title);
			content.setText(shifu.content);
			if (shifu.voiceurl != null && shifu.voiceurl.length() > 0){
				recordfile.setVisibility(View.VISIBLE);
				recordfile.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						playVoice();
					}
				});
            }
			else
				recordfile.setVisibility(View.GONE);
			String infotext = "" + shifu.qiangdan+ "" + shifu.maxqiangdan + "";
			info.setText(infotext);
			// Cleared and refilled in place, because the banner holds this same list. Each stored
			// path is expanded by composeShifuPath.
			sfImageArray.clear();
			if (shifu.imagelist != null && shifu.imagelist.size() > 0) {
				for (String url : shifu.imagelist) {
					sfImageArray.add(WebMgr.instance().composeShifuPath(url));
				}
			}
			pager.setPages(new CBViewHolderCreator<NetworkImageHolderView>() {
				@Override
				public NetworkImageHolderView createHolder() {
					return new NetworkImageHolderView();
				}
			}, sfImageArray);
			// The banner is hidden when there are no images.
			if (sfImageArray != null && sfImageArray.size() > 0)
				pager.setVisibility(View.VISIBLE);
			else
				pager.setVisibility(View.GONE);

			if (null != shifu.imagelist && shifu.imagelist.size() > 0) {
				final ArrayList<String> images = new ArrayList<>(shifu.imagelist.size());
				for (String url : shifu.imagelist) {
					images.add(WebMgr.instance().composeShifuPath(url));
				}
			}

            // Rebuilt on every draw in a fixed order: order number, service type, money,
            // settlement, spec, quantity, height, start day, end day, telephone.
            detailArray.clear();
            // An unknown service type falls back to the "other" label.
            ShifuServiceTypeMgr.ServiceTypeMapIndex smi = ShifuServiceTypeMgr.instance(this).getData(shifu.servicetype);
            String sttype = "";
            if (smi != null)
                sttype = smi.second;
            else
                sttype = getString(R.string.filter_shifu_service_other);
            final String[] settletype = getResources().getStringArray(R.array.shifu_settletype);
            String settlestring = "";
            // settlement is 1-based into the array, so 2 selects settletype[1]. A value of 0 or a
            // value past the end leaves the label blank.
            if (shifu.settlement >= 1 && shifu.settlement <= settletype.length)
                settlestring = settletype[shifu.settlement-1];
            detailArray.add(new DetailInfo("", shifu.orderno));
            detailArray.add(new DetailInfo("", sttype));
            detailArray.add(new DetailInfo("", String.format("", shifu.money)));
            detailArray.add(new DetailInfo("", settlestring));
            detailArray.add(new DetailInfo("", shifu.guige));
            detailArray.add(new DetailInfo("", shifu.num));
            detailArray.add(new DetailInfo("", shifu.high + ""));
            // starttime and endtime are in seconds and are multiplied by 1000L to milliseconds
            // before formatting.
            detailArray.add(new DetailInfo("", Global.dayFromTime(shifu.starttime * 1000L)));
            detailArray.add(new DetailInfo("", Global.dayFromTime(shifu.endtime * 1000L)));
            detailArray.add(new DetailInfo("", shifu.telephone));
            detailAdapter.notifyDataSetChanged();

            // The applicant header, grid and list link are shown only when there is at least one
            // applicant.
            if (mJoinUsers.size() > 0) {
                gridhead.setVisibility(View.VISIBLE);
                gridView.setVisibility(View.VISIBLE);
				iv_qianglist.setVisibility(View.VISIBLE);
            }
            else {
                gridhead.setVisibility(View.GONE);
                gridView.setVisibility(View.GONE);
				iv_qianglist.setVisibility(View.GONE);
            }

			gridAdapter.resetData(mJoinUsers);
			gridAdapter.notifyDataSetChanged();

			View.OnClickListener userClick = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final ShifuUser u = new ShifuUser();
					u.globalkey = shifu.globalkey;
					u.name = shifu.name;
					u.avatar = shifu.avatar;
					H3_8_UserActivity_.intent(H1_2_ShifuDetailActivity.this).curUser(u).start();
				}
			};

			// The chat button always targets the order's globalkey, and doChat refuses when that
			// is the caller's own key.
			chat.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doChat(shifu.globalkey);
				}
			});

			qiang.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doQiangAsk();
				}
			});

			qiandao.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doEditWorkSheet();
				}
			});

            // The history header and list are hidden when there are no status records.
            if (mData.size() > 0) {
                listhead.setVisibility(View.VISIBLE);
                listView.setVisibility(View.VISIBLE);
            }
            else {
                listhead.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
            }
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Light redraw after a local status change: it refreshes the status label and colour, and
	 * posts SFE_ITEMCHAGED so other screens holding the same order can update. Every action that
	 * sets shifu.status calls this.
	 */
	private void onStatusChange() {
		if (shifu != null) {
			time.setText(shifu.getStatusString(this));
			if (shifu.status > 0) {
				time.setTextColor(getResources().getColor(R.color.menu_sub_color));
			}
			else {
				time.setTextColor(getResources().getColor(R.color.red));
			}
			{
				EventBus.getDefault().post(new ShifuEvent(ShifuEvent.SFEvent.SFE_ITEMCHAGED, shifu));
			}
		}
	}

	/**
	 * Takes the name after the last slash as the cache file name; for example, a URL ending
	 * "/v/a1.amr" gives "a1.amr", and a URL with no slash is used whole. A cached file is played
	 * at once; otherwise it is downloaded first and played when the download finishes.
	 */
	private void playVoice() {
		if (shifu.voiceurl != null && shifu.voiceurl.length() > 0) {
			final int start = shifu.voiceurl.lastIndexOf("/");
			String filename = shifu.voiceurl;
			if (start >= 0)
				filename = shifu.voiceurl.substring(start+1, shifu.voiceurl.length());
			final String localVoice = Helper.getShifuRemoteAudioSavePath(filename);
			File f = new File(localVoice);
			if (f.exists()) {
				doPlayVoice(localVoice);
			}
			else {
				doWebDownloadVoice(shifu.voiceurl, localVoice);
			}
			Log.d("", "playVoice O:" + shifu.voiceurl + "" + localVoice);
		}
	}

	/**
	 * Plays the file in a PlaybackFragment dialog. Failures while showing it are only logged.
	 */
	private void doPlayVoice(String voicefile) {
		if (voicefile != null && voicefile.length() > 0) {
			try {
				PlaybackFragment playbackFragment = new PlaybackFragment().newInstance(voicefile);
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				playbackFragment.show(transaction, "dialog_playback");
            } catch (Exception e) {
                Log.e("", "exception", e);
            }
		}
	}

	/**
	 * Starting work is allowed only in category 2 at status 20 or 50. Other states do nothing.
	 */
	private void doStartWork() {
		if (mCategroy == 2) {
			if (shifu.status == 20 || shifu.status == 50)
				doWebStartWork();
		}
	}

	/**
	 * Passes the current workSheet as loaded by webUpdate, along with the order's status and
	 * coordinates.
	 */
	private void doEditWorkSheet() {
		H2_2_WorkDetailActivity_.intent(this).curTid(shifu.tid).orderState(shifu.status).latitude(shifu.latitude).longitude(shifu.longitude).shifu(shifu).mWorkSheet(workSheet).start();
	}

	/**
	 * Sends "completework". On status 1 the returned record is prepended, the status becomes 40,
	 * and globalkey gets a type-124 notice. Status 463 means the worksheet is missing, and the
	 * user is offered the editor. A transport error (error not 0) shows nothing.
	 */
	private void doEndWork() {
		if (!isSubmitting) {
			isSubmitting = true;
			showProgressBar(true);
			RequestParams params = new RequestParams();
			params.put("type", "completework");
			params.put("globalkey", Login.instance().globalkey);
			params.put("session", Login.instance().websession);
			params.put("", shifu.tid);
			WebMgr.instance().request_Shifu_Template(params, new WebMgrCompletion() {
				@Override
				public void parseJson(JSONObject json, int error) {
					isSubmitting = false;
					showProgressBar(false);
					if (error == 0) {
						int status = json.optInt("status");
						if (status == 1) {
							JSONObject statusObject = json.optJSONObject("data");
							if (null != statusObject) {
								ShifuStatus sf = new ShifuStatus();
								sf.fromJson(statusObject);
								mData.add(0, sf);
								adapter.notifyDataSetChanged();
							}
							shifu.status = 40;
							onStatusChange();
							showMiddleToast(R.string.web_submit_success);
                            try{
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("",shifu.title);
                                jsonObject.put("",Login.instance().curLoginUser.name);
								jsonObject.put("",shifu.tid);
								jsonObject.put("",40);
                                jsonObject.put("", getResources().getString(R.string.web_submit_success_verify_work_y));
                                String message = ("" + jsonObject.toString());
                                if (shifu.globalkey > 0) {
                                    MsgMgr.instance(H1_2_ShifuDetailActivity.this).doSendNotiShifu_Message(
                                            message, shifu.globalkey, System.currentTimeMillis() / 1000L, (short) 124);
                                }
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
						else if (status == 463) {
							showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_worksheet_not_write), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									doEditWorkSheet();
								}
							}, null);
						}
						else
							showMiddleToast(R.string.error_network_error);
					}
				}

				@Override
				public void done() {

				}
			});
		}
	}

	/**
	 * Category 3 removes with bA false, giving local status 320; category 1 removes with bA true,
	 * giving 310. Other categories do nothing.
	 */
	private void doRemoveOrder() {
        if (mCategroy == 3) {
            showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_remove_step1_1_order_hint), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doWebRemoveOrder(false);
                }
            }, null);
        }
		else if (mCategroy == 1) {
			showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_remove_step1_order_hint), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					doWebRemoveOrder(true);
				}
			}, null);
		}
	}

	/**
	 * If this side's cancel request is already pending (cancelstatus 1 in category 1, or 5 in
	 * category 2), only a hint toast is shown. Otherwise, after confirmation, the cancel screen
	 * opens, and its result comes back under the matching CANCELFROM request code.
	 */
	private void doCancelOrder() {
		if (mCategroy == 1) {
            if(shifu.cancelstatus == 1)
            {
                ++mySubmitRepeatCount;
                if (mySubmitRepeatCount <= 1)
                    showMiddleToast(R.string.shifu_cancel_by_a_already_send_hint);
                else
                    showMiddleToast(R.string.shifu_cancel_by_a_already_send_hint_repeat);
            }
            else {
                showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_cancel_by_a_step1_order_hint), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
						Log.e("","operatesj----->"+operatesj);
                        // Category 1 also passes operatesj, the applicant last set while starting
                        // a deposit, which may be null.
                        H2_9_CancelActivity_.intent(H1_2_ShifuDetailActivity.this).bA(true).tid(shifu.tid).shifu(shifu).shifuJoin(operatesj).startForResult(RESULT_REQUEST_CANCELFROMA);
                    }
                }, null);
            }
		}
		else if (mCategroy == 2) {
            if(shifu.cancelstatus == 5)
            {
                ++userSubmitRepeatCount;
                if (userSubmitRepeatCount <= 1)
                    showMiddleToast(R.string.shifu_cancel_by_b_already_send_hint);
                else
                    showMiddleToast(R.string.shifu_cancel_by_b_already_send_hint_repeat);
            }
            else {
                showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_cancel_by_b_step1_order_hint), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        H2_9_CancelActivity_.intent(H1_2_ShifuDetailActivity.this).bA(false).tid(shifu.tid).shifu(shifu).startForResult(RESULT_REQUEST_CANCELFROMB);
                    }
                }, null);
            }
		}
	}

	/**
	 * Worksheets exist only from status 30 up. Below that a no-data toast is shown.
	 */
	private void doViewWorkSheet() {
		if (shifu.status < 30) {
			showMiddleToast(R.string.shifu_worksheet_no_data);
		}
		else {
			H2_3_WorkSheetActivity_.intent(this).curTid(shifu.tid).shifu(shifu).start();
		}
	}

	/**
	 * Accepting asks for the pay password and calls doWebVerifyWork with success true. Rejecting
	 * asks for a reason: a non-empty reason sends globalkeyb a type-124 notice with 50 and the
	 * reason, then calls doWebVerifyWork with success false, which returns the status to 30.
	 */
	private void doVerifyWork() {
        showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_verify_work_hint), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                doStartPay();
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    InputNormalDialog normalFragment =
                            InputNormalDialog.newInstance(getString(R.string.title_input_unqualified_acceptance), getString(R.string.acceptance_input_no_hint));
                    normalFragment.setOkHandler(new OnDlgClickListener() {
                        @Override
                        public void onClickOK() {

                        }

                        @Override
                        public void onClickOKWithString(String s) {
                            if (null != s && !"".equals(s)) {
                                try {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("", shifu.title);
                                    jsonObject.put("", Login.instance().curLoginUser.name);
                                    jsonObject.put("", shifu.tid);
                                    jsonObject.put("", 50);
                                    jsonObject.put("", s);
                                    String message = ("" + jsonObject.toString());
                                    if (shifu.globalkeyb > 0) {
                                        MsgMgr.instance(H1_2_ShifuDetailActivity.this).doSendNotiShifu_Message(
                                                message, shifu.globalkeyb, System.currentTimeMillis() / 1000L, (short) 124);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                doWebVerifyWork(false, "");
                            } else
                                showMiddleToast("");
                        }
                    });
                    final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    normalFragment.show(transaction, "dialog_acceptance");
                } catch (Exception e) {
                    Log.e("", "payByBalance exception", e);
                }
            }
        }
        , getString(R.string.shifu_verify_ok), getString(R.string.shifu_verify_failed));
	}

	/**
	 * The entered password goes straight to doWebVerifyWork as an accepted check. A dialog failure
	 * is only logged.
	 */
	private void doStartPay() {
		try {
			InputPwdDialog pwdFragment =
					InputPwdDialog.newInstance(getString(R.string.title_input_paypwd), getString(R.string.pay_input_pwd_hint));
			pwdFragment.setOkHandler(new OnDlgClickListener() {
				@Override
				public void onClickOK() {

				}

				@Override
				public void onClickOKWithString(String s) {
					doWebVerifyWork(true, s);
				}
			});
			final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			pwdFragment.show(transaction, "dialog_inputpwd");
		} catch (Exception e) {
			Log.e("", "doStartPay exception", e);
		}
	}

	/**
	 * Deposit amount: service types pay only costv; other types pay money plus fapiaov plus costv.
	 * For example, 100, 6 and 5 give 111. The result arrives as RESULT_REQUEST_PAY.
	 */
	private void doStartDeposit(Shifu sf) {
        double tv = 0;
        if (Shifu.stIsSevice(sf.servicetype)) {
            tv = sf.costv;
        }
        else {
            tv = sf.money + sf.fapiaov + sf.costv;
        }
        Intent intent = new Intent(this, F8_5_PayActivity.class);
        intent.putExtra("pay", tv);
        intent.putExtra("", sf.tid);
        startActivityForResult(intent, RESULT_REQUEST_PAY);
	}

	/**
	 * Same amount rule as doStartDeposit, but shifuRepub is remembered so the republish result
	 * marks that order paid.
	 */
	private void doRepubStartDeposit(Shifu sf) {
		double tv = 0;
		if (Shifu.stIsSevice(sf.servicetype)) {
			tv = sf.costv;
		}
		else {
			tv = sf.money + sf.fapiaov + sf.costv;
		}
		shifuRepub = sf;
		Intent intent = new Intent(this, F8_5_PayActivity.class);
		intent.putExtra("pay", tv);
		intent.putExtra("", sf.tid);
		startActivityForResult(intent, RESULT_REQUEST_REPUB_PAY);
	}

	/**
	 * Chatting with oneself is refused. Otherwise an existing conversation id with this key is
	 * looked up in MsgMgr's chat list; -1 is used when none matches, and C1_ChatActivity opens
	 * with chattype 1.
	 */
	private void doChat(long globalkey) {
		if (globalkey == Login.instance().globalkey) {
			showMiddleToast(R.string.chat_cannot_chatwith_myself);
		}
		else {
            long cid = -1L;
            if (MsgMgr.instance(this)._chatsArray != null && MsgMgr.instance(this)._chatsArray.size() > 0) {
                for (XChatModel chat : MsgMgr.instance(this)._chatsArray) {
                    if (chat.chatwith == globalkey) {
                        cid = chat.cid;
                        break;
                    }
                }
            }
            Intent intent = new Intent(this, C1_ChatActivity.class);
            intent.putExtra("", cid);
            intent.putExtra("chatwith", globalkey);
            intent.putExtra("chattype", (short) 1);
            startActivity(intent);
		}
	}

	/**
	 * The owner of the order cannot grab it. Anyone else confirms first.
	 */
	private void doQiangAsk() {
		if (shifu.globalkey == Login.instance().globalkey) {
			showMiddleToast(R.string.shifu_qiang_cannot_qaing_myself);
		}
		else {
            showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_qiang_hint), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    doQiang();
                }
            });
		}
	}

    /**
     * Choosing "handle now" opens the cancel review with the stored ShifuStop. Its result comes
     * back as RESULT_REQUEST_HANDLE_CANCELFROMA, and the "handle later" button only closes the
     * dialog.
     */
    private void doAnswerCancelFromA() {
        showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_cancelorder_from_a_hint), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                H2_9_1_CancelViewActivity_.intent(H1_2_ShifuDetailActivity.this).sfstop(shifu.sfstop).tid(shifu.tid).shifu(shifu).startForResult(RESULT_REQUEST_HANDLE_CANCELFROMA);
            }
        }, null, getString(R.string.btn_common_handle_now), getString(R.string.btn_common_handle_late));
    }

    /**
     * Same as above for the other direction, but without passing shifu, under
     * RESULT_REQUEST_HANDLE_CANCELFROMB.
     */
    private void doAnswerCancelFromB() {
        showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_cancelorder_from_b_hint), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
				H2_9_1_CancelViewActivity_.intent(H1_2_ShifuDetailActivity.this).sfstop(shifu.sfstop).tid(shifu.tid).startForResult(RESULT_REQUEST_HANDLE_CANCELFROMB);
            }
        }, null, getString(R.string.btn_common_handle_now), getString(R.string.btn_common_handle_late));
    }

	/**
	 * Sends "qiangdan" under isQianging. On status 1 the returned record is prepended both as
	 * history and as an applicant, qiangdan rises by one, the view is redrawn, the change is
	 * announced, globalkey gets a type-120 notice, and the grab button is hidden.
	 */
	private void doQiang() {
		if (!isQianging && shifu != null) {
			isQianging = true;
			showProgressBar(true);
			RequestParams params = new RequestParams();
			params.put("type", "qiangdan");
			params.put("globalkey", Login.instance().globalkey);
			params.put("session", Login.instance().websession);
			params.put("", shifu.tid);
			params.put("msg", "");
			WebMgr.instance().request_Shifu_Template(params, new WebMgrCompletion() {
				@Override
				public void parseJson(JSONObject json, int error) {
					isQianging = false;
					showProgressBar(false);
					if (error == 0) {
						int status = json.optInt("status");
						if (status == 1) {
							JSONObject statusObject = json.optJSONObject("data");
							if (null != statusObject) {
								ShifuStatus sf = new ShifuStatus();
								sf.fromJson(statusObject);
								mData.add(0, sf);

								ShifuJoin sj = new ShifuJoin();
								sj.fromStatus(sf);
								mJoinUsers.add(0, sj);
								shifu.qiangdan += 1;

								drawViews();
								{
									EventBus.getDefault().post(new ShifuEvent(ShifuEvent.SFEvent.SFE_ITEMCHAGED, shifu));
								}
							}

                            try{
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("",shifu.title);
                                jsonObject.put("",Login.instance().curLoginUser.name);
								jsonObject.put("",shifu.tid);
                                jsonObject.put("","");
                                String message = ("" + jsonObject.toString());
                                if (shifu.globalkey > 0) {
                                    MsgMgr.instance(H1_2_ShifuDetailActivity.this).doSendNotiShifu_Message(
                                            message, shifu.globalkey, System.currentTimeMillis() / 1000L, (short) 120);
                                }
                            }catch (JSONException e) {
                                e.printStackTrace();
                            }

							showMiddleToast(R.string.shifu_qiang_success);
							qiang.setVisibility(View.GONE);
							return;
						}
						else if (status == 460) {
							shifu.qiangdan = shifu.maxqiangdan;
							drawViews();
							{
								EventBus.getDefault().post(new ShifuEvent(ShifuEvent.SFEvent.SFE_ITEMCHAGED, shifu));
							}

							showMiddleToast(R.string.shifu_qiang_failed_exceed_max);
							return;
						}
						else if (status == 461) {
							showMiddleToast(R.string.shifu_qiang_failed_already_qaing);
							return;
						}
					}
					// Reached on a transport error or an unlisted status. Both show the session
					// failure toast.
					showMiddleToast(R.string.shifu_qiang_failed_session);
				}

				@Override
				public void done() {

				}
			});
		}
	}

	/**
	 * Index 0 opens the applicant's profile. Index 1 chooses them, but an order that is not a
	 * service type and is still unpaid (moneystatus below 20) must first go through the deposit
	 * via doPrePay. Service types are marked paid locally and go straight to confirmation.
	 */
	private void doChooseB(final ShifuJoin sj) {
        ActionSheet.createBuilder(this, getSupportFragmentManager())
                .setCancelButtonTitle(getString(R.string.btn_dialog_cancel))
                .setOtherButtonTitles(getString(R.string.shifu_detail_user_action_view), getString(R.string.shifu_detail_user_action_choose))
                .setCancelableOnTouchOutside(true)
                .setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        if (index == 0) {
                            ShifuUser u = new ShifuUser();
                            u.globalkey = sj.globalkey;
                            u.name = sj.getSFName();
                            u.avatar = sj.avatar;
                            H3_8_UserActivity_.intent(H1_2_ShifuDetailActivity.this).curUser(u).start();
                            return;
                        }
                        if (shifu.moneystatus < 20) {
                            if (!Shifu.stIsSevice(shifu.servicetype)) {
                                showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_deposit_before_assign_hint), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        doPrePay(sj);
                                    }
                                }, null);
                            } else {
                                shifu.moneystatus = 20;
                                {
                                    EventBus.getDefault().post(new ShifuEvent(ShifuEvent.SFEvent.SFE_ITEMCHAGED, shifu));
                                }
                                if (sj != null) {
                                    showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_choose_b_hint), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doWebChooseB(sj);
                                        }
                                    }, null);
                                }
                            }
                        } else {
                            showDialog(getString(R.string.dlg_title_hint), getString(R.string.shifu_choose_b_hint), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    doWebChooseB(sj);
                                }
                            }, null);
                        }
                    }
                })
                .show();
	}

	/**
	 * Only category 1 reacts: before status 20 a tap starts choosing, and after that it opens the
	 * profile.
	 */
	private void doUserGridClickItem(ShifuJoin sj) {
		if (mCategroy == 1) {
            if (shifu.status < 20) {
                doChooseB(sj);
            }
            else {
                ShifuUser u = new ShifuUser();
                u.globalkey = sj.globalkey;
                u.name = sj.getSFName();
                u.avatar = sj.avatar;
                H3_8_UserActivity_.intent(this).curUser(u).start();
            }
		}
	}

	/**
	 * Adapter for the status history in mData, using row layout shifustatus_item. Rows are
	 * recycled through ViewHolder tags.
	 */
	BaseAdapter adapter = new BaseAdapter() {

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.shifustatus_item, parent, false);
				vh = new ViewHolder();
				vh.avatar = (ImageView) convertView.findViewById(R.id.avatar);
				vh.time = (TextView) convertView.findViewById(R.id.time);
				vh.content = (TextView) convertView.findViewById(R.id.content);
				convertView.setTag(vh);
			} else
				vh = (ViewHolder) convertView.getTag();

			final ShifuStatus sfstatus = mData.get(position);

			// A cached local avatar is preferred and loaded as a file URI. Otherwise the server
			// path is used, and with neither nothing is loaded into the view.
			final String filepath = MsgMgr.instance(H1_2_ShifuDetailActivity.this).getLocalAvatarPath(sfstatus.globalkey);
			File mFile = new File(filepath);
			String uri = null;
			if (mFile.exists() && mFile.isFile()) {
				uri = "file://" + filepath;
			}
			else if (sfstatus.avatar != null && sfstatus.avatar.length() > 0) {
				uri = WebMgr.instance().composeAvatarPath(sfstatus.avatar);
			}
			if (uri != null)
				ImageLoader.getInstance().displayImage(uri, vh.avatar, ImageLoadTool.optionsAvatar);
			// Record time is in seconds and is converted to milliseconds for the relative-day
			// text.
			vh.time.setText(Global.dayToNow(sfstatus.time * 1000L));
			String str = sfstatus.makeContent(H1_2_ShifuDetailActivity.this);
			// An empty message makes the text INVISIBLE rather than GONE, which keeps the row
			// height steady.
			if (str.length() > 0) {
				vh.content.setText(str);
				vh.content.setVisibility(View.VISIBLE);
			}
			else
				vh.content.setVisibility(View.INVISIBLE);

			vh.avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final ShifuUser u = new ShifuUser();
					u.globalkey = sfstatus.globalkey;
					u.name = sfstatus.getSFName();
					u.avatar = sfstatus.avatar;
					H3_8_UserActivity_.intent(H1_2_ShifuDetailActivity.this).curUser(u).start();
				}
			});

			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					doClickItem(sfstatus);

				}

			});

			return convertView;
		}
	};

	private void doClickItem(final ShifuStatus sfstatus) {
	}

	/**
	 * Shows the payment breakdown. Service types set onlyfee and charge only costv; other types
	 * list money, fapiaov and costv, and total their sum. Confirming stores the applicant in
	 * operatesj before the payment starts, so the successful result can go on to choose them.
	 */
	private void doPrePay(final ShifuJoin sj) {
		try {
            boolean onlyfee = false;
            double ov = 0.0;
            double fv = 0.0;
            double cv = 0.0;
            double tv = 0.0;
		    if (Shifu.stIsSevice(shifu.servicetype)) {
                onlyfee = true;
                cv = shifu.costv;
                tv = cv;
            }
            else {
                ov = shifu.money;
                fv = shifu.fapiaov;
                cv = shifu.costv;
                tv = ov + fv + cv;
            }
			PrePayInfoDlg payFragment =
					PrePayInfoDlg.newInstance(shifu.orderno, ov, fv, cv, tv, onlyfee);
			payFragment.setOkHandler(new OnDlgClickListener() {
				@Override
				public void onClickOK() {
					operatesj = sj;
					doStartDeposit(shifu);
				}

				@Override
				public void onClickOKWithString(String s) {

				}
			});
			final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			payFragment.show(transaction, "dialog_prepay");
		} catch (Exception e) {
			Log.e("", "doPrePay exception", e);
		}
	}

	/**
	 * Same breakdown as doPrePay for a given order. Confirming starts the republish deposit
	 * instead of choosing an applicant.
	 */
	private void doRepubPrePay(final Shifu sf) {
		try {
			boolean onlyfee = false;
			double ov = 0.0;
			double fv = 0.0;
			double cv = 0.0;
			double tv = 0.0;
			if (Shifu.stIsSevice(sf.servicetype)) {
				onlyfee = true;
				cv = sf.costv;
				tv = cv;
			}
			else {
				ov = sf.money;
				fv = sf.fapiaov;
				cv = sf.costv;
				tv = ov + fv + cv;
			}
			PrePayInfoDlg payFragment =
					PrePayInfoDlg.newInstance(sf.orderno, ov, fv, cv, tv, onlyfee);
			payFragment.setOkHandler(new OnDlgClickListener() {
				@Override
				public void onClickOK() {
					doRepubStartDeposit(sf);
				}

				@Override
				public void onClickOKWithString(String s) {

				}
			});
			final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			payFragment.show(transaction, "dialog_prepay");
		} catch (Exception e) {
			Log.e("", "doPrePay exception", e);
		}
	}

	/**
	 * Sends "getdetail" through the Zip request variant. The reply carries the status list in
	 * "data", the order in "detail", applicants in "apply" and the cancel negotiation in
	 * "cancelnego". The steps below run in a set order: lists, then order and buttons, then
	 * redraw, then dialogs and menu.
	 */
	private void refreshShifu() {
		if (!isLoading && shifu != null) {
			isLoading = true;
			showProgressBar(true);

			RequestParams params = new RequestParams();
			params.put("type", "getdetail");
			params.put("globalkey", Login.instance().globalkey);
			params.put("session", Login.instance().websession);
			params.put("", shifu.tid);
			WebMgr.instance().request_Shifu_TemplateZip(params, new WebMgrCompletion() {
				@Override
				public void parseJson(JSONObject json, int error) {
					isLoading = false;
					showProgressBar(false);
					if (error == 0) {
						int status = json.optInt("status");
						if (status == 1) {
							JSONArray statusArray = json.optJSONArray("data");
							JSONObject detailObject = json.optJSONObject("detail");
							JSONArray joinArray = json.optJSONArray("apply");
							JSONObject cancelObject = json.optJSONObject("cancelnego");
							Log.d("", "refreshShifu:" + json.toString());
							// Applicants are replaced only when the array has entries, so an empty
							// or missing array keeps the previous list.
							if ( joinArray != null && joinArray.length() > 0) {
								mJoinUsers.clear();
								for (int i = 0; i < joinArray.length(); ++i) {
									JSONObject joinJson = joinArray.optJSONObject(i);
									if (null != joinJson) {
										ShifuJoin sj = new ShifuJoin();
										sj.fromJson(joinJson);
										mJoinUsers.add(sj);
									}
								}
							}
							if (detailObject != null) {
								// Updates the existing order object in place, and mCategroy then
								// follows shifu.mode. Button visibility is worked out again with
								// the same rules as initViews.
								shifu.fromJson(detailObject);
								Log.e("", "shifu.mode----->" + shifu.mode);
								if (mCategroy != shifu.mode) {
									mCategroy = shifu.mode;
								}
                                long tnow = System.currentTimeMillis() / 1000;
                                if (mCategroy == 1 || mCategroy == 4) {
                                    chat.setVisibility(View.GONE);
                                    qiang.setVisibility(View.GONE);
                                }
                                else if (mCategroy == 2 || mCategroy == 3) {
                                    chat.setVisibility(View.VISIBLE);
                                    qiang.setVisibility(View.GONE);
                                }
                                else {
                                    chat.setVisibility(View.VISIBLE);
                                    if (shifu.status != 0 || shifu.qiangdan >= shifu.maxqiangdan || shifu.applyendtime <= tnow) {
                                        qiang.setVisibility(View.GONE);
                                    }
                                    else {
                                        qiang.setVisibility(View.VISIBLE);
                                    }
                                }

								Log.e("", "shifu.status----->" + shifu.status);
                                if (shifu.status >= 20 && shifu.status < 60 && mCategroy == 2) {
                                    qiandao.setVisibility(View.VISIBLE);
                                }
								else {
                                    qiandao.setVisibility(View.GONE);
                                }

								// Starts the worksheet load, which runs under its own flag,
								// isLoading1.
								webUpdate();
                                // In category 1 at status 40, a prompt to view the worksheet is
                                // shown on every load.
                                if (shifu.status == 40 && mCategroy == 1) {
                                    showDialog("请查看施工单", getResources().getString(R.string.menu_shifu_worksheet_j), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            doViewWorkSheet();
                                        }
                                    });
                                }
							}

							// As with applicants, history is replaced only when the array has
							// entries.
							if (statusArray != null && statusArray.length() > 0) {
								mData.clear();
								for (int i = 0; i < statusArray.length(); ++i) {
									JSONObject statusJson = statusArray.optJSONObject(i);
									if (null != statusJson) {
										ShifuStatus sfstatus = new ShifuStatus();
										sfstatus.fromJson(statusJson);
										mData.add(sfstatus);
									}
								}
							}
							drawViews();
                            // Shows at most one answer-cancel dialog per activity. Category 2
                            // answers a request at cancelstatus 1, and category 1 answers one at
                            // 5. The negotiation details are stored in shifu.sfstop first, so the
                            // review screen gets them.
                            if (!haspopCanceldlg) {
                                if (shifu.cancelstatus == 1) {
                                    if (mCategroy == 2) {
                                        if (null != cancelObject) {
                                            shifu.sfstop = new ShifuStop();
                                            shifu.sfstop.fromJson(cancelObject);
                                        }
                                        haspopCanceldlg = true;
                                        doAnswerCancelFromA();
                                    }
                                }
                                else if (shifu.cancelstatus == 5) {
                                    if (mCategroy == 1) {
                                        if (null != cancelObject) {
                                            shifu.sfstop = new ShifuStop();
                                            shifu.sfstop.fromJson(cancelObject);
                                        }
                                        haspopCanceldlg = true;
                                        doAnswerCancelFromB();
                                    }
                                }
                            }

                            //如果有推荐抢单的订单 则下滑
                            TextView zhiPai = (TextView) findViewById(R.id.tv_zhipai);
                            // For an open order in mode 1 that already has grabs, the hint is
                            // shown and the page scrolls to the bottom. The scroll is posted so it
                            // runs after the redraw's layout.
                            if (shifu.status == 0 && shifu.qiangdan > 0 && shifu.mode == 1) {
                                zhiPai.setVisibility(View.VISIBLE);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.fullScroll(View.FOCUS_DOWN);
                                    }
                                });
                            }else {
                                zhiPai.setVisibility(View.GONE);
                            }

							Log.e("", "shifu.mode:" + shifu.mode);
							// Mode 0 hides the overflow item, and any other mode shows it.
							if (shifu.mode == 0) {
								menuDots.setVisible(false);
							} else {
								menuDots.setVisible(true);
							}
						}
					}
				}

				@Override
				public void done() {

				}
			});
		}
	}

	/**
	 * Sends "accept" with the order's tid and the applicant's qid. On success the returned record
	 * is prepended, the chosen applicant gets a type-121 notice, and the status becomes 20. A
	 * transport error or a non-1 status shows the network error toast.
	 */
	private void doWebChooseB(final ShifuJoin sj) {
		if (!isSubmitting && sj != null) {
			isSubmitting = true;
			showProgressBar(true);
			RequestParams params = new RequestParams();
			params.put("type", "accept");
			params.put("globalkey", Login.instance().globalkey);
			params.put("session", Login.instance().websession);
			params.put("", shifu.tid);
			params.put("", sj.qid);
			WebMgr.instance().request_Shifu_Template(params, new WebMgrCompletion() {
				@Override
				public void parseJson(JSONObject json, int error) {
					isSubmitting = false;
					showProgressBar(false);
					if (error == 0 && json.optInt("status") == 1) {
						JSONObject statusObject = json.optJSONObject("data");
						if (null != statusObject) {
							ShifuStatus sf = new ShifuStatus();
							sf.fromJson(statusObject);
							mData.add(0, sf);
							adapter.notifyDataSetChanged();
						}
                        try{
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("",shifu.title);
                            jsonObject.put("",Login.instance().curLoginUser.name);
							jsonObject.put("",shifu.tid);
                            jsonObject.put("","");
                            String message = ("" + jsonObject.toString());
                            if (sj.globalkey > 0) {
                                MsgMgr.instance(H1_2_ShifuDetailActivity.this).doSendNotiShifu_Message(
                                        message, sj.globalkey, System.currentTimeMillis() / 1000L, (short) 121);
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                        shifu.status = 20;
						onStatusChange();
						showMiddleToast(R.string.shifu_choose_b_success);
					} else
						showMiddleToast(R.string.error_network_error);
				}

				@Override
				public void done() {

				}
			});
		}
	}

	/**
	 * Sends "beginwork". The status moves to 30 only when the reply includes the new record, but
	 * the success toast shows for any status-1 reply.
	 */
	private void doWebStartWork() {
        if (!isSubmitting && shifu != null) {
            isSubmitting = true;
            showProgressBar(true);
            RequestParams params = new RequestParams();
            params.put("type", "beginwork");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("", shifu.tid);
            WebMgr.instance().request_Shifu_Template(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    isSubmitting = false;
                    showProgressBar(false);
                    if (error == 0) {
                        int status = json.optInt("status");
                        Log.d("","doWebStartWork:"+json.toString());
                        if (status == 1) {
                            JSONObject statusObject = json.optJSONObject("data");
                            if (null != statusObject) {
                                ShifuStatus sf = new ShifuStatus();
                                sf.fromJson(statusObject);
                                mData.add(0, sf);
                                shifu.status = 30;
                                adapter.notifyDataSetChanged();
                                onStatusChange();
                            }
                            showMiddleToast(R.string.web_submit_success_start_work);
                        } else
                            showMiddleToast(R.string.error_network_error);
                    }
                }

                @Override
                public void done() {

                }
            });
        }
	}

	/**
	 * Sends "passwork" with pass 1 for accepted or 2 for rejected. A given pay password is passed
	 * twice through make_crypt_ec_m before sending, and an invalid one is sent blank. Success
	 * moves the status to 60 and notifies globalkeyb; rejection moves it to 30.
	 */
	private void doWebVerifyWork(final boolean success, String paypwd) {
        if (!isSubmitting && shifu != null) {
            isSubmitting = true;
            showProgressBar(true);
            RequestParams params = new RequestParams();
            params.put("type", "passwork");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            params.put("", shifu.tid);
            if (StringUtil.isValid(paypwd)) {
                String md5pwd = ZzcryptWrapper.instance().make_crypt_ec_m(paypwd);
                md5pwd = ZzcryptWrapper.instance().make_crypt_ec_m(String.format("", md5pwd, ""));
                params.put("password", md5pwd);
            }
            else
                params.put("password", "");

            if (success)
                params.put("pass", 1);
            else
                params.put("pass", 2);
            WebMgr.instance().request_Shifu_Template(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    isSubmitting = false;
                    showProgressBar(false);
                    if (error == 0) {
                        Log.d("",""+json.toString());
                        int status = json.optInt("status");
                        if (status == 1) {
                            JSONObject statusObject = json.optJSONObject("data");
                            if (null != statusObject) {
                                ShifuStatus sf = new ShifuStatus();
                                sf.fromJson(statusObject);
                                mData.add(0, sf);
                                adapter.notifyDataSetChanged();
                            }
							if (success)
								shifu.status = 60;
							else
								shifu.status = 30;
							onStatusChange();
							showMiddleToast(R.string.web_submit_success);
							if (success) {
								try {
									JSONObject jsonObject = new JSONObject();
									jsonObject.put("", shifu.title);
									jsonObject.put("", Login.instance().curLoginUser.name);
									jsonObject.put("", shifu.tid);
									jsonObject.put("", 60);
									jsonObject.put("", getResources().getString(R.string.web_submit_success_verify_work));
									String message = ("" + jsonObject.toString());
									if (shifu.globalkeyb > 0) {
										MsgMgr.instance(H1_2_ShifuDetailActivity.this).doSendNotiShifu_Message(
												message, shifu.globalkeyb, System.currentTimeMillis() / 1000L, (short) 124);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
                        } else
                            showMiddleToast(R.string.error_network_error);
                    }
                }

                @Override
                public void done() {

                }
            });
        }
	}

	/**
	 * Sends "singlecancel". On status 1 the local status becomes 310 when bA is set and 320
	 * otherwise. Status 520 triggers a reload, and 404 shows the not-authorised toast.
	 */
	private void doWebRemoveOrder(final boolean bA) {
		if (!isSubmitting && shifu != null) {
			isSubmitting = true;
			showProgressBar(true);
			RequestParams params = new RequestParams();
			params.put("type", "singlecancel");
			params.put("globalkey", Login.instance().globalkey);
			params.put("session", Login.instance().websession);
			params.put("", shifu.tid);
			WebMgr.instance().request_Shifu_Template(params, new WebMgrCompletion() {
				@Override
				public void parseJson(JSONObject json, int error) {
					isSubmitting = false;
					showProgressBar(false);
					if (error == 0) {
                        Log.d("","doWebRemoveOrder:"+json.toString());
						int status = json.optInt("status");
						if (status == 1) {
							if (bA)
								shifu.status = 310;
							else
								shifu.status = 320;
							onStatusChange();
							// The escrow variant of the message is shown only for an order that is
							// not a service type, has moneystatus 20 and is in category 1.
							if (!Shifu.stIsSevice(shifu.servicetype)) {
								if (shifu.moneystatus == 20 && mCategroy == 1)
									showMiddleToast(R.string.shifu_removeorder_success_tuoguan);
								else
									showMiddleToast(R.string.shifu_removeorder_success);
							}
							else {
								showMiddleToast(R.string.shifu_removeorder_success);
							}
                        }
						else if (status == 520) {
							showMiddleToast(R.string.shifu_removeorder_failed_retry);
							onRefresh();
						}
						else if (status == 404) {
							showMiddleToast(R.string.error_notauth);
						}
						else
							showMiddleToast(R.string.error_network_error);
					}
				}

				@Override
				public void done() {

				}
			});
		}
	}

	/**
	 * Downloads the voice file to localVoice under isdownvoice and plays it on success. On failure
	 * only the progress bar is cleared.
	 */
	private void doWebDownloadVoice(String url, final String localVoice) {
		if (!isdownvoice) {
			showProgressBar(R.string.shifu_download_voice_hint);
			isdownvoice = true;
			WebMgr.instance().download_fileWithBlock(WebMgr.instance().composeShifuPath(url), localVoice, new DownloadCompletion() {
				@Override
				public void onSuccess(String url, String localFile) {
					isdownvoice = false;
					showProgressBar(false);
					doPlayVoice(localVoice);
				}

				@Override
				public void onFailed(String url, int error) {
					isdownvoice = false;
					showProgressBar(false);
				}
			});
		}
	}

	/**
	 * Sends the pay request with the password processed the same way as in doWebVerifyWork. Status
	 * 1 moves the order to 100 and notifies globalkeyb. Statuses 200, 518 and 519 map to their own
	 * toasts, and any other status shows a generic failure.
	 */
	private void doWebPay(String paypwd) {
		if (!ispaying) {
			ispaying = true;
			showProgressBar(true);
            String md5pwd = ZzcryptWrapper.instance().make_crypt_ec_m(paypwd);
            md5pwd = ZzcryptWrapper.instance().make_crypt_ec_m(String.format("", md5pwd, ""));

			RequestParams params = new RequestParams();
			params.put("type", "");
			params.put("globalkey", Login.instance().globalkey);
			params.put("session", Login.instance().websession);
			params.put("", shifu.tid);
            params.put("password", md5pwd);
			WebMgr.instance().request_Pay(params, new WebMgrCompletion() {
				@Override
				public void parseJson(JSONObject json, int error) {
					ispaying = false;
					showProgressBar(false);
					if (error == 0) {
						int status = json.optInt("status");
						Log.d("", "doWebPay:" + json.toString());
						if (status == 1) {
							shifu.status = 100;
							onStatusChange();
							showMiddleToast(R.string.pay_result_success);
							try{
								JSONObject jsonObject = new JSONObject();
                                jsonObject.put("",shifu.title);
								jsonObject.put("",Login.instance().curLoginUser.name);
								jsonObject.put("",shifu.tid);
								jsonObject.put("",50);
								jsonObject.put("",getResources().getString(R.string.web_submit_success_pay_j));
                                String message = ("" + jsonObject.toString());
                                if (shifu.globalkeyb > 0) {
                                    MsgMgr.instance(H1_2_ShifuDetailActivity.this).doSendNotiShifu_Message(
                                            message, shifu.globalkeyb, System.currentTimeMillis() / 1000L, (short) 124);
                                }
							}catch (JSONException e) {
								e.printStackTrace();
							}

						}
						else if (status == 200) {
							showMiddleToast(R.string.error_wrong_pay_pwd);
						}
						else if (status == 518) {
							showMiddleToast(R.string.pay_qianbao_frozenmeony_not_enough_payfail);
						}
						else if (status == 519) {
							showMiddleToast(R.string.pay_qianbao_not_tuoguan_payfail);
						}
						else {
							showMiddleToast(R.string.pay_payfail);
						}
					}
				}

				@Override
				public void done() {

				}
			});
		}
	}

	/**
	 * Opens the publish screen with brepub set and this order as the template. The new order comes
	 * back under RESULT_REQUEST_REPUB.
	 */
	private void doRepubOrder() {
		H1_1_PublishActivity_.intent(this).brepub(true).shifu(shifu).startForResult(RESULT_REQUEST_REPUB);
	}

	/**
	 * Sends "getsheet" under isLoading1 and loads the reply into workSheet in place. Status 463 is
	 * the only other reply that ends quietly; a transport error or any other status shows the
	 * worksheet error toast.
	 */
	private void webUpdate() {
		if (!isLoading1) {
			isLoading1 = true;
			showProgressBar(true, R.string.loading);
			RequestParams params = new RequestParams();
			params.put("type", "getsheet");
			params.put("globalkey", Login.instance().globalkey);
			params.put("session", Login.instance().websession);
			params.put("", shifu.tid);
			WebMgr.instance().request_Shifu_Template(params, new WebMgrCompletion() {
				@Override
				public void parseJson(JSONObject json, int error) {
					isLoading1 = false;
					showProgressBar(false);
					if (error == 0) {
						int status = json.optInt("status");
						Log.d("", "webUpdate:" + json.toString());
						if (status == 1) {
							JSONObject sheetObject = json.optJSONObject("data");
							if (null != sheetObject) {
								workSheet.fromJson(sheetObject);
							}
							return;
						}
						else if (status == 463) {
							// worksheet not written yet: prompt the worker to sign in once
							if (shifu.status == 20 && mCategroy == 2 && isFirstShow) {
								isFirstShow = false;
								showDialog("", "请点击签到按钮进行签到", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										doEditWorkSheet();
									}
								}, null, getResources().getString(R.string.btn_dialog_ok), getResources().getString(R.string.btn_dialog_cancel));
							}
							return;
						}
					}
					showMiddleToast(R.string.shifu_error_worksheet_update_error);
				}

				@Override
				public void done() {

				}
			});
		}
	}

	/**
	 * Cached views for a status history row.
	 */
	static class ViewHolder {
		ImageView avatar;
		TextView time;
		TextView content;
	}

	/**
	 * Cached views for a detail row, including the phone icon.
	 */
	static class DTViewHolder {
		TextView title;
		TextView content;
		ImageView phone;
	}

	/**
	 * One label and value pair from drawViews. The label also tells DetailAdapter and the click
	 * handler whether the row is the phone row.
	 */
	private class DetailInfo {
		public String title;
		public String content;

		public DetailInfo(String t, String c) {
			title = t;
			content = c;
		}
	}

	/**
	 * Adapter over detailArray, using row layout h1_2_detailitem.
	 */
	private class DetailAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater=null;
		private Context ctx;

		public DetailAdapter(Context context) {
			ctx = context;
			mLayoutInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return detailArray == null ? 0 : detailArray.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for an index outside the list instead of throwing.
			return position < getCount() && position >= 0 ? detailArray.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			DTViewHolder vh = null;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.h1_2_detailitem, parent, false);
				vh = new DTViewHolder();
				vh.title = (TextView)convertView.findViewById(R.id.title);
				vh.content = (TextView)convertView.findViewById(R.id.content);
				vh.phone = (ImageView) convertView.findViewById(R.id.iv_phone);
				convertView.setTag(vh);
			} else {
				vh = (DTViewHolder)convertView.getTag();
			}

			DetailInfo di = detailArray.get(position);
			// A row that passes this title check gets the phone icon and a transparent value
			// colour. Other rows show the value in the secondary colour with a transparent phone
			// image. The images and colours are set on every bind because row views are recycled.
			if ("".equals(di.title)) {
				vh.content.setTextColor(getResources().getColor(R.color.transparent));
				vh.phone.setImageResource(R.drawable.icon_phone);
			} else {
				vh.content.setTextColor(getResources().getColor(R.color.menu_sub_color));
				vh.phone.setImageResource(R.drawable.phone_transparent);
			}
			vh.title.setText(di.title);
			vh.content.setText(di.content);

			return convertView;
		}
	}

	/**
	 * Runs for messages sent through UIHandler with this activity as the callback. Share results
	 * show a notification that is cleared after 2000 ms, and MSG_CANCEL_NOTIFY performs that
	 * clear. Returns false for every message.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
			case MSG_TOAST: {
				String text = String.valueOf(msg.obj);
				Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
			}
			break;
			// arg1 carries the outcome set by the listener methods: 1 for complete, 2 for error, 3
			// for cancel.
			case MSG_ACTION_CCALLBACK: {
				switch (msg.arg1) {
					case 1: {
						// 成功
						showNotification(2000, "");
					}
					break;
					case 2: {
						// 失败
						String expName = msg.obj.getClass().getSimpleName();
						if ("WechatClientNotExistException".equals(expName)
								|| "WechatTimelineNotSupportedException".equals(expName)
								|| "WechatFavoriteNotSupportedException".equals(expName)) {
							showNotification(2000, "目前您的微信版本过低或未安装微信，需要安装微信才能使用");
						} else {
							showNotification(2000, "");
						}
                    } break;
					case 3: {
						showNotification(2000, "");
                    } break;
				}
			}
			break;
			case MSG_CANCEL_NOTIFY: {
				NotificationManager nm = (NotificationManager) msg.obj;
				if (nm != null) {
					nm.cancel(msg.arg1);
				}
			}
			break;
		}
		return false;
	}

	/**
	 * Uses one fixed id, so a new notification first removes any earlier one. It carries an empty
	 * intent and auto-cancels on tap. When cancelTime is positive, an MSG_CANCEL_NOTIFY holding
	 * the manager and id is sent back to handleMessage after that many milliseconds, so 2000
	 * clears it after two seconds.
	 */
	private void showNotification(long cancelTime, String text) {
		try {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			final int id = 165191050;
			nm.cancel(id);

			Notification.Builder b = new Notification.Builder(this)
					.setAutoCancel(true)
					.setTicker(getString(R.string.app_name) + text);
			Intent i = new Intent();
			PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);
			b.setContentIntent(pi);
			b.setSmallIcon(R.mipmap.ic_launcher);
			Notification n = b.getNotification();
			nm.notify(id, n);

			if (cancelTime > 0) {
				Message msg = new Message();
				msg.what = MSG_CANCEL_NOTIFY;
				msg.obj = nm;
				msg.arg1 = id;
				UIHandler.sendMessageDelayed(msg, cancelTime, this);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Share succeeded. The platform and action code are packed into a message and passed to
	 * handleMessage rather than touching the UI here.
	 */
	@Override
	public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 1;
		msg.arg2 = i;
		msg.obj =  platform;
		UIHandler.sendMessage(msg, this);
	}

	/**
	 * Share failed. The Throwable itself travels in obj so handleMessage can check its class name.
	 */
	@Override
	public void onError(Platform platform, int i, Throwable throwable) {
		throwable.printStackTrace();

		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 2;
		msg.arg2 = i;
		msg.obj = throwable;
		UIHandler.sendMessage(msg, this);
	}

	/**
	 * Share cancelled. It is forwarded the same way, with outcome 3.
	 */
	@Override
	public void onCancel(Platform platform, int i) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 3;
		msg.arg2 = i;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}
}
