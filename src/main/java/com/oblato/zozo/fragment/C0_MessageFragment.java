/*
 * Displays the user's chat threads in a list, keeps that list and the toolbar title current from
 * EventBus events, and offers a shortcut menu and an app-share flow. MsgMgr.doLoadChats fills the
 * retained dataSource list in place, and C0_ChatAdapter displays that same list. MsgMgrEvent
 * events reload the list, and XFMgrStateEvent events retitle MainActivity's toolbar with the
 * connection state or the unread count. Sharing first posts a request through WebMgr and, on
 * success, opens ShareDialog. ShareSDK result callbacks are posted through UIHandler back to
 * handleMessage, which shows a status-bar notification and removes it after a delay.
 */
package com.oblato.zozo.fragment;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.utils.UIHandler;

import com.external.zxing.activity.CaptureActivity;
import com.oblato.zozo.R;
import com.oblato.zozo.activity.C1_ChatActivity;
import com.oblato.zozo.activity.C2_MsgCenterActivity;
import com.oblato.zozo.activity.D1_AddUserActivity;
import com.oblato.zozo.activity.E1_TweetActivity;
import com.oblato.zozo.activity.E2_MapFriendsActivity;
import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.activity.work.G1_ApplyCompanyActivity_;
import com.oblato.zozo.activity.work.G5_OrgViewActivity;
import com.oblato.zozo.adapter.C0_ChatAdapter;
import com.oblato.zozo.dialog.CustomDialog;
import com.oblato.zozo.event.MsgMgrEvent;
import com.oblato.zozo.interf.ChatCellDelegate;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.manager.XFrameMgr;
import com.oblato.zozo.message.XChatModel;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.view.ShareDialog;
import com.oblato.zozo.xframe.XFMgrStateEvent;
import com.oblato.zozocrypt.ZzcryptWrapper;
import com.loopj.android.http.RequestParams;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.yalantis.contextmenu.lib.ContextMenuDialogFragment;
import com.yalantis.contextmenu.lib.MenuObject;
import com.yalantis.contextmenu.lib.MenuParams;
import com.yalantis.contextmenu.lib.interfaces.OnMenuItemClickListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the adapter's ChatCellDelegate for cell taps and menu requests, as the ShareSDK
 * PlatformActionListener, and as the Handler.Callback that receives the share results that
 * UIHandler posts back.
 */
public class C0_MessageFragment extends BaseFragment implements ChatCellDelegate, PlatformActionListener, Handler.Callback {

    /**
     * In this class only MARKET_TYPE_WECHAT is sent, as the "market" parameter of the share
     * request.
     */
    public static final int     MARKET_TYPE_WECHAT  = 1;   //微信
    public static final int     MARKET_TYPE_SINA    = 16;  //新浪
    public static final String  TITLE               = "掌信分享";
    /**
     * Static and overwritten from the share_content string in every onCreate. doWorkBeforeShare
     * and onMessageShareClick read it, so they depend on onCreate having run at least once.
     */
    public static       String  CONTENT = "";

    private ListView chatListView;
    private C0_ChatAdapter chatAdapter;
    /**
     * Owned by the fragment and filled in place by MsgMgr.doLoadChats; the adapter is handed this
     * same list rather than a copy made here.
     */
    private ArrayList<XChatModel> dataSource;
    /**
     * Null until onCreateView runs. setNoChatView checks for null because events can arrive while
     * no view exists.
     */
    private View noChatView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is retained across configuration changes, so dataSource outlives the view
        // and is reused by onCreateView; chatAdapter is dropped with the view and rebuilt.
        setRetainInstance(true);

        setHasOptionsMenu(true);

        Log.v("[ZOZO]", "C0_MessageFragment onCreate");
        CONTENT = getActivity().getResources().getString(R.string.share_content);
        // The null check keeps an existing list instead of replacing it, so any adapter or pending
        // load never points at a stale list.
        if (dataSource == null) {
            dataSource = new ArrayList<>();
        }

        // Priority 190 makes this subscriber receive events ahead of lower-priority subscribers.
        // Registration lasts until onDestroy, not onDestroyView, so event handlers can run with no
        // view; loadDataSource and setNoChatView guard against that.
        EventBus.getDefault().register(this, 190);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.c0_message, container, false);

        Log.v("[ZOZO]", "C0_MessageFragment onCreateView");

        noChatView = view.findViewById(R.id.layout_no_chat);
        chatListView = (ListView) view.findViewById(R.id.chatListView);

        // Runs before the adapter exists on a fresh view, because onDestroyView nulls chatAdapter.
        // The list is therefore filled first and the new adapter starts with current data.
        loadDataSource();
        if (chatAdapter == null) {
            chatAdapter = new C0_ChatAdapter(getActivity(), this, dataSource);
        }
        else {
            chatAdapter.resetChatsArray(dataSource);
        }
        chatListView.setAdapter(chatAdapter);
        // The two true flags pause image loading both while the list scrolls and while it flings,
        // so cell images load only once scrolling stops.
        chatListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

        // Sets the title from the socket's current status right away, so a new view doesn't wait
        // for the next XFMgrStateEvent.
        updateTitleWithXFrameState(XFrameMgr.instance(getContext()).getSocketStatus());

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        //DEBUG
        Log.v("[ZOZO]", "C0_MessageFragment onDestroy");

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Once the adapter is null, loadDataSource skips notifying a list that no longer exists,
        // and the next onCreateView builds a fresh adapter.
        chatAdapter = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes any items already in the menu so frag_message's items are not added twice.
        menu.clear();
        inflater.inflate(R.menu.frag_message, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add) {
            Log.v("[ZOZO]", "menu --> action_add");

            // The order of the adds below sets the position indexes used by the click switch: 0
            // add friend, 1 share, 2 scan, 3 company contacts, 4 tweets, 5 find nearby.
            List<MenuObject> menuObjects = new ArrayList<>();

            MenuObject close = new MenuObject("添加好友");
            close.setDividerColor(getResources().getColor(R.color.transparent));
            close.setBgResource(R.drawable.phone_transparent);
            close.setResource(R.drawable.icon_add_friend);
            menuObjects.add(close);

            MenuObject send = new MenuObject("分享");
            send.setDividerColor(getResources().getColor(R.color.transparent));
            send.setBgResource(R.drawable.phone_transparent);
            send.setResource(R.drawable.icon_share);
            menuObjects.add(send);

            MenuObject scan = new MenuObject("扫一扫");
            scan.setDividerColor(getResources().getColor(R.color.transparent));
            scan.setBgResource(R.drawable.phone_transparent);
            scan.setResource(R.drawable.icon_sys);
            menuObjects.add(scan);

            MenuObject org = new MenuObject("企业通讯录");
            org.setDividerColor(getResources().getColor(R.color.transparent));
            org.setBgResource(R.drawable.phone_transparent);
            org.setResource(R.drawable.icon_org_contact);
            menuObjects.add(org);

            MenuObject market = new MenuObject("掌信动态");
            market.setDividerColor(getResources().getColor(R.color.transparent));
            market.setBgResource(R.drawable.phone_transparent);
            market.setResource(R.drawable.icon_dongtai);
            menuObjects.add(market);

            MenuObject findFriends = new MenuObject("找一找");
            findFriends.setDividerColor(getResources().getColor(R.color.transparent));
            findFriends.setBgResource(R.drawable.phone_transparent);
            findFriends.setResource(R.drawable.icon_zyz);
            menuObjects.add(findFriends);

            MenuParams menuParams = new MenuParams();
            // The shortcuts_height dimension is used as the action bar size for placing the menu.
            menuParams.setActionBarSize((int) getResources().getDimension(R.dimen.shortcuts_height));
            menuParams.setMenuObjects(menuObjects);
            menuParams.setClosableOutside(true);
            menuParams.setClipToPadding(true);
            menuParams.setAnimationDuration(20);

            ContextMenuDialogFragment mMenuDialogFragment = ContextMenuDialogFragment.newInstance(menuParams);
            // The listener is set right after show(); it only fires on a later tap, so this order
            // still catches every click.
            mMenuDialogFragment.show(getFragmentManager(), "ContextMenuDialogFragment");

            mMenuDialogFragment.setItemClickListener(new OnMenuItemClickListener() {
                @Override
                public void onMenuItemClick(View view, int position) {
                            switch (position) {
                                case 0:
                                    Intent intentAddUser = new Intent();
                                    intentAddUser.setClass(getActivity(), D1_AddUserActivity.class);
                                    startActivity(intentAddUser);
                                    break;
                                case 1:
                                    Log.e("[ZOZO]","share menu");
                                    doWorkBeforeShare();
                                    break;
                                case 2:
                                   Intent intentScanCode = new Intent();
                                    intentScanCode.setClass(getActivity(), CaptureActivity.class);
                                    startActivity(intentScanCode);
                                    break;
                                case 3:
                                    // A positive comid opens the org view with fid 0 and editable
                                    // false. Zero or a negative value sends the user to the
                                    // apply-to-company screen instead.
                                    if (Login.instance().getCompany().comid > 0) {
                                        Intent intentOrg = new Intent(getActivity(), G5_OrgViewActivity.class);
                                        intentOrg.putExtra("fid", 0);
                                        intentOrg.putExtra("editable", false);
                                        startActivity(intentOrg);
                                    } else {
                                        //加入企业
                                        G1_ApplyCompanyActivity_.intent(getActivity()).start();
                                    }
                                    break;
                                case 4:
                                    Intent intentTweet = new Intent(getActivity(), E1_TweetActivity.class);
                                    startActivity(intentTweet);
                                    break;
                                case 5:
                                    //是否开启了隐藏开关，如果开启，则地图找一找打不开
                                    if (SettingMgr.instance(getActivity()).appSetting.bMapHideMe) {
                                        String title = "找一找提示";
                                        String msg = getResources().getString(R.string.setting_mapfriend_find_tip);
                                        showDialog(title, msg, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                //回调
                                                //设置个人信息中的是否互相找一找
                                                doFindYiFind(false);
                                            }
                                        }, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }, getResources().getString(R.string.setting_mapfriend_find_on), getResources().getString(R.string.btn_dialog_cancel));
                                    }
                                    else {
                                        Intent intent = new Intent(getActivity(), E2_MapFriendsActivity.class);
                                        startActivity(intent);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                }

            );
            return true;
        }

        return super.onOptionsItemSelected(item);
    }



    /**
     * Sends a sethidepos request with hidepos=flag. Only when the request succeeds and the server
     * replies with status 1 is flag written into bMapHideMe and persisted; anything else leaves
     * the setting unchanged and shows a failure toast.
     */
    private void doFindYiFind(final boolean flag) {
        RequestParams params = new RequestParams();
        params.put("type", "sethidepos");
        params.put("globalkey", Login.instance().globalkey);
        params.put("session", Login.instance().websession);//组装上传参数
        params.put("hidepos", flag);

        Log.e("[ZOZO]", "PARAM: type=sethidepos hidepos=" + flag);
        WebMgr.instance().request_LBSAction(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int error) {
                showProgressBar(false);
                if (error == 0) {
                    // optInt returns 0 for a missing status, so a reply without it takes the
                    // failure path.
                    int status = json.optInt("status");
                    Log.e("[ZOZO]", "doFindYiFind:" + json.toString());
                    if (status == 1) {
                        if (flag) {
                            SettingMgr.instance(getActivity()).appSetting.bMapHideMe = true;
                            SettingMgr.instance(getActivity()).saveAppSetting();
                            Log.e("[ZOZO]", "设置为 TRUE");
                            showMiddleToast(R.string.setting_mapfriend_off_success);
                        }
                        else {
                            SettingMgr.instance(getActivity()).appSetting.bMapHideMe = false;
                            SettingMgr.instance(getActivity()).saveAppSetting();
                            Log.e("[ZOZO]", "设置为 FALSE");
                            showMiddleToast(R.string.setting_mapfriend_on_success);
                        }
                        return;
                    }
                }

                // Reached both on a transport error (error != 0) and on any status other than 1.
                if (flag) {
                    showMiddleToast(R.string.setting_mapfriend_off_failed);
                }
                else {
                    showMiddleToast(R.string.setting_mapfriend_on_failed);
                }
            }

            @Override
            public void done() {

            }
        });
    }

    //消息数据更新
    public void onEventMainThread(MsgMgrEvent mme) {
        // Only these events cause a reload; every other MsgMgrEvent is ignored. Because the
        // handler is onEventMainThread, the reload and adapter notification run on the UI thread.
        switch (mme.event) {
            case MME_DIDMSGMGRFINISHEDINIT:
            case MME_DIDRECEIVEAMSG:
            case MME_DIDSENDOUTAMSG:
            case MME_DIDSETCHATREADSTATE:
            case MME_DIDWEBUPDATECONTACTS:
            case MME_DIDOFFLINECHATDOWNLOADED:
            case MME_DIDREMOVEACHAT:
            case MME_DIDREMOVEAMESSAGE:
            case MME_DIDAUTODESTROYMSGDIEWITHCID:
            case MME_DIDUNLOCKCONTACTS:
                loadDataSource();
                break;
            default:
                break;
        }
    }

    //xframgr 状态更新
    public void onEventMainThread(XFMgrStateEvent event) {
        updateTitleWithXFrameState(event);
    }

    private void updateTitleWithXFrameState(XFMgrStateEvent event) {
        String title;

        // All four in-progress states share the connecting title. The default case covers every
        // other state and appends the unread count when it is positive, e.g. 3 unread gives the
        // normal title plus "(3)".
        switch (event) {
            case STATE_XFMGR_DISCONNECTED:
                title = getString(R.string.chat_title_state_disconnect);
                break;
            case STATE_XFMGR_CONNECTING:
            case STATE_XFMGR_OPENING:
            case STATE_XFMGR_NEGOTIATING:
            case STATE_XFMGR_LOGINING:
                title = getString(R.string.chat_title_state_connecting);
                break;
            default:
                int unread = MsgMgr.instance(getContext()).getUnreadNum();
                if (unread > 0) {
                    title = getString(R.string.chat_title_state_normal) + "(" + unread + ")";
                } else {
                    title = getString(R.string.chat_title_state_normal);
                }
                break;
        }
        Log.d("[ZOZO]", "xframgr state --> title = " + title);
        ((MainActivity) getActivity()).setToolbarTitle(0, title);
    }

    private void loadDataSource() {
        // dataSource is updated in place. When doLoadChats returns false, neither the adapter nor
        // the empty view is touched.
        if (MsgMgr.instance(getActivity()).doLoadChats(dataSource)) {
            if (chatAdapter != null) {
                // Passes the same list back to the adapter before notifying, so the adapter is
                // synced with the refreshed contents.
                chatAdapter.resetChatsArray(dataSource);
                chatAdapter.notifyDataSetChanged();
            }

            setNoChatView();
        }
    }

    private void setNoChatView() {
        if (noChatView != null) {
            // The empty-state layout shows only when the list has zero chats and is hidden
            // otherwise.
            if (dataSource.size() == 0) {
                noChatView.setVisibility(View.VISIBLE);
            }
            else {
                noChatView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void didClickCell(XChatModel thread, View cellView) {
        // A null thread is ignored. Otherwise the target screen is chosen by chattype.
        if (thread != null) {
            //正常对话框的进入，消息中心会自行处理
            if (thread.chattype == 5) {
                Log.e("[ZOZO]","CMT_P2P_MSGCENTER");
                Intent intent = new Intent(getActivity(), C2_MsgCenterActivity.class);
                intent.putExtra("cid", thread.cid);
                intent.putExtra("chattype", thread.chattype);
                startActivity(intent);
            }
            //师傅列表
            else if (thread.chattype == 7) {
                Log.e("[ZOZO]","CMT_P2P_SHIFU");
                Intent intent = new Intent(getActivity(), C2_MsgCenterActivity.class);
                intent.putExtra("cid", thread.cid);
                intent.putExtra("qiang", "qiang");
                intent.putExtra("chattype", thread.chattype);
                startActivity(intent);
            }
            //暂时不支持
            else if ( (thread.chattype == 6) || (thread.chattype == 3)){

            }
            else {
                // Every other chattype opens C1_ChatActivity with cid, chatwith and chattype.
                Intent intent = new Intent(getActivity(), C1_ChatActivity.class);
                intent.putExtra("cid", thread.cid);
                intent.putExtra("chatwith", thread.chatwith);
                intent.putExtra("chattype", thread.chattype);
                startActivity(intent);
            }
        }
    }

    @Override
    public void needPopMenu(final XChatModel thread, View cellView) {
        if (thread != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(R.array.chat_pop_menu, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the first entry of chat_pop_menu does anything: it asks MsgMgr to
                    // remove the chat with a null callback.
                    if (which == 0)
                        MsgMgr.instance(getContext()).doRemoveAChat(thread.cid, null);
                }
            });
            AlertDialog dialog = builder.show();
            // Called after show() because AlertDialog creates its views on show, and the title
            // divider must exist before it can be recoloured.
            CustomDialog.dialogTitleLineColor(getActivity(), dialog);
        }
    }

    // 分享
    private static final int MSG_TOAST = 1;
    /**
     * These values go in Message.what and pick the branch in handleMessage.
     */
    private static final int MSG_ACTION_CCALLBACK = 2;
    private static final int MSG_CANCEL_NOTIFY = 3;

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case MSG_TOAST: {
                String text = String.valueOf(msg.obj);
                Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
            }
            break;
            case MSG_ACTION_CCALLBACK: {
                // arg1 comes from the ShareSDK callbacks: 1 from onComplete, 2 from onError, 3
                // from onCancel.
                switch (msg.arg1) {
                    case 1: {

                        //分享成功
                        showNotification(2000, "分享成功");
                    }
                    break;
                    case 2: {
                        //分享失败
                        String expName = msg.obj.getClass().getSimpleName();
                        if ("WechatClientNotExistException".equals(expName)
                                || "WechatTimelineNotSupportedException".equals(expName)
                                || "WechatFavoriteNotSupportedException".equals(expName)) {

                            showNotification(2000, "目前您的微信版本过低或未安装微信，需要安装微信才能使用");
                        } else {
                            showNotification(2000, "分享失败");
                        }
                    }
                    break;
                    case 3: {
                        //分享取消
                        showNotification(2000, "分享已取消");
                    }
                    break;
                }
            }
            break;
            case MSG_CANCEL_NOTIFY: {
                // obj carries the NotificationManager and arg1 the notification id, both placed
                // there by showNotification.
                NotificationManager nm = (NotificationManager) msg.obj;
                if (nm != null) {
                    nm.cancel(msg.arg1);
                }
            }
            break;
        }
        return false;
    }

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        //分享成功
        Message msg = new Message();
        msg.what = MSG_ACTION_CCALLBACK;
        msg.arg1 = 1;
        msg.arg2 = action;
        msg.obj = platform;
        // UIHandler delivers the message to this class's handleMessage, so the notification work
        // runs there rather than in the ShareSDK callback.
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        //分享失败
        t.printStackTrace();
        Message msg = new Message();
        msg.what = MSG_ACTION_CCALLBACK;
        msg.arg1 = 2;
        msg.arg2 = action;
        // The throwable itself is sent so that handleMessage can choose the message from its class
        // name.
        msg.obj = t;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        //分享取消
        Message msg = new Message();
        msg.what = MSG_ACTION_CCALLBACK;
        msg.arg1 = 3;
        msg.arg2 = action;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    // 在状态栏提示分享操作
    private void showNotification(long cancelTime, String text) {
        try {
            NotificationManager nm = (NotificationManager) getContext().getSystemService(getContext().NOTIFICATION_SERVICE);
            // Because the id is fixed, each share notification replaces the previous one;
            // cancelling first clears any that is still shown.
            final int id = 165191050;
            nm.cancel(id);
            Notification.Builder notification = new Notification.Builder(getActivity());

            // auto cancel after clicked
            notification.setAutoCancel(true);
            // setting ticker
            notification.setTicker(getString(R.string.app_name)+text);
            // The content intent wraps an empty Intent with request code 0 and no flags.
            PendingIntent pi = PendingIntent.getActivity(getActivity(), 0, new Intent(), 0);
            // setting intent
            notification.setContentIntent(pi);
            // setting small icon
            notification.setSmallIcon(R.mipmap.ic_launcher);
            Notification n = notification.getNotification();

            nm.notify(id, n);
            // Every caller passes 2000, so the notification is removed about two seconds later
            // through MSG_CANCEL_NOTIFY.
            if (cancelTime > 0) {
                Message msg = new Message();
                msg.what = MSG_CANCEL_NOTIFY;
                msg.obj = nm;
                msg.arg1 = id;
                UIHandler.sendMessageDelayed(msg, cancelTime, this);
            }
        } catch (Exception e) {
            // Any failure, such as a missing context, is only logged and no notification is shown.
            e.printStackTrace();
        }
    }

    //分享app
    private void doWorkBeforeShare() {
        // Builds the share-promotion request. If the server accepts it, ShareDialog is shown;
        // otherwise a failure toast appears.
        RequestParams params = new RequestParams();
        params.put("type", "sharepromote");
        params.put("phone", Login.instance().phone);//组装上传参数
        params.put("market", MARKET_TYPE_WECHAT);
        params.put("title", TITLE);
        params.put("content", CONTENT);
        params.put("url", "http://www.chatapp.example/share/share.php");

        // sharecode is produced by passing the phone through make_crypt_ec_m, appending the
        // suffix, and passing the result through make_crypt_ec_m again.
        String oldSC = ZzcryptWrapper.instance().make_crypt_ec_m(Login.instance().phone) + ".SHARE_SALT_PLACEHOLDER";
        String sharecode = ZzcryptWrapper.instance().make_crypt_ec_m(oldSC);
        params.put("sharecode", sharecode);

        // code is chained from sharecode in the same way, so sharecode has to be computed first.
        String oldC = sharecode + ".SHARE_SALT_PLACEHOLDER";
        String code = ZzcryptWrapper.instance().make_crypt_ec_m(oldC);
        params.put("code", code);      //生成的验证码

        Log.e("[ZOZO]", "PARAM: type=sharepromote");
        WebMgr.instance().request_Shifu_ShareYingXiao(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int error) {
                showProgressBar(false);
                // The dialog opens only when there is no transport error and the status is 1;
                // every other outcome falls through to the toast below.
                if (error == 0) {
                    int status = json.optInt("status");
                    Log.e("[ZOZO]", "uploadText:" + json.toString());
                    if (status == 1) {
                        final ShareDialog dialog = new ShareDialog(getContext());
                        Window window = dialog.getWindow();
                        //设置显示位置
                        WindowManager.LayoutParams wl = window.getAttributes();
                        // The dialog window is placed with x 0 and y equal to the full display
                        // height.
                        wl.x = 0;
                        final int y = window.getWindowManager().getDefaultDisplay().getHeight();
                        wl.y = y;
                        //设置动态更新参数
                        dialog.onWindowAttributesChanged(wl);
                        //设置点击外围解散
                        dialog.setCanceledOnTouchOutside(true);
                        final View popupView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_share_platform, null);
                        dialog.setContentView(popupView);
                        // Hands the dialog the same sharecode and code values that were sent in
                        // this request.
                        dialog.setShareCode(sharecode,code);
                        dialog.show();

                        //使dialog全屏
                        WindowManager m = getActivity().getWindowManager();
                        Display d = m.getDefaultDisplay();  //为获取屏幕宽、高
                        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
                        p.width = d.getWidth();    //宽度设置为屏幕宽度
                        dialog.getWindow().setAttributes(wl);     //设置生效

                        // The SMS button closes the dialog before opening the SMS composer.
                        ImageView share_btn_message = (ImageView) dialog.findViewById(R.id.share_btn_message);
                        share_btn_message.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                onMessageShareClick();
                            }
                        });
                        return;
                    }
                }
                // Shown on a transport error or on any status other than 1.
                showMiddleToast(R.string.shifu_send_comment_failed);
            }

            @Override
            public void done() {

            }
        });
    }

    /**
     * Opens the messaging app on an smsto: URI, with the share text and the site address as the
     * message body.
     */
    public void onMessageShareClick(){
        Uri smsToUri = Uri.parse("smsto:");
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, smsToUri);
        String content = CONTENT + "http://www.chatapp.example";
        sendIntent.putExtra("sms_body", content);
        sendIntent.setType("vnd.android-dir/mms-sms");
        startActivity(sendIntent);
    }
}
