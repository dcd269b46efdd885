/*
 * Drives the settings screen. It binds two toggles to the stored app settings in SettingMgr, and
 * it sends the location-hiding choice to the server before storing it. It also checks for updates,
 * logs out and runs a share flow. Sharing first registers a share code with the server through
 * WebMgr, and only a reply with status 1 opens a bottom ShareDialog; its SMS button opens the
 * message composer. ShareSDK results arrive in onComplete, onError or onCancel and are reposted
 * through UIHandler to this class's handleMessage, which shows a short-lived notification. A
 * delayed MSG_CANCEL_NOTIFY message, routed the same way, later removes that notification.
 */
package com.oblato.zozo.activity;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.wechat.friends.Wechat;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.util.AppUpdateUtil;
import com.oblato.zozo.activity.util.PreferencesUtil;
import com.oblato.zozo.interf.WebMgrCompletion;
import com.oblato.zozo.manager.SettingMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.model.Login;
import com.oblato.zozo.view.ShareDialog;
import com.oblato.zozocrypt.ZzcryptWrapper;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.json.JSONObject;

@EActivity(R.layout.f1_activity_setting)
public class F1_SettingActivity extends BackActivity implements PlatformActionListener, Handler.Callback {

    //分享
    public static final String TITLE = "掌信分享";
    /**
     * Static and non-final: it stays empty until initView loads the localized share text. It is
     * then shared by every instance and read by the request parameters, the WeChat share and the
     * SMS body.
     */
    public static String CONTENT = "";
    /**
     * Sent as the "market" value of the sharepromote request in doWorkBeforeShare.
     */
    public static final int MARKET_TYPE_WECHAT = 1;
    public static final int MARKET_TYPE_SINA = 16;

    private ToggleButton btn_switch_msgsendalert;
    private ToggleButton btn_switch_zhaoyizhao;

    @ViewById
    TextView mapfriendonoff;

    View shareView;
    View checkupdate;
    View feedback;

    /**
     * True while a sethidepos request is in flight, so further taps on the switch are dropped. The
     * reply's parseJson sets it back to false whatever the outcome.
     */
    private boolean isFind = false;

    /**
     * "what" codes for handleMessage(Message), reached through UIHandler. mHandler is separate and
     * acts only on its own code 1.
     */
    private static final int MSG_TOAST = 1;
    private static final int MSG_ACTION_CCALLBACK = 2;
    private static final int MSG_CANCEL_NOTIFY = 3;

    // 检查更新结果：不是最新版本时下载新版本并记录更新时间
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Code 1 matches the value the checkupdate listener passes to
            // AppUpdateUtil.checkVersion. The download starts only when isLastVersion returns
            // false, and the current time in milliseconds is then stored under "updatetime".
            if (msg.what == 1 && !AppUpdateUtil.isLastVersion(F1_SettingActivity.this)) {
                AppUpdateUtil.newInstance(F1_SettingActivity.this).downloadFile(F1_SettingActivity.this);
                PreferencesUtil.put(F1_SettingActivity.this, "updatetime", Long.valueOf(System.currentTimeMillis()));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @AfterViews
    void initView() {
        getSupportActionBar().setTitle(R.string.setting_title);

        // Stored in the static field so the share request, the WeChat parameters and the SMS body
        // all read the same localized text.
        CONTENT = getResources().getString(R.string.share_content);

        btn_switch_msgsendalert = (ToggleButton) findViewById(R.id.btn_switch_msgsendalert); // 消息提醒开关
        btn_switch_zhaoyizhao = (ToggleButton) findViewById(R.id.btn_switch_zhaoyizhao); // 找熟人开关
        // The alert switch mirrors bMsgSendAlert. After this point it changes only in msgalertset,
        // which flips the stored flag and saves it.
        btn_switch_msgsendalert.setChecked(SettingMgr.instance(this).appSetting.bMsgSendAlert);

        // bMapHideMe true means the user is hidden, so the switch is the inverse of the stored
        // flag: hidden shows as unchecked with the "off" label.
        if (SettingMgr.instance(this).appSetting.bMapHideMe) {
            mapfriendonoff.setText(getString(R.string.setting_mapfriend_off));
            btn_switch_zhaoyizhao.setChecked(false);
        } else {
            mapfriendonoff.setText(getString(R.string.setting_mapfriend_on));
            btn_switch_zhaoyizhao.setChecked(true);
        }

        checkupdate = findViewById(R.id.checkupdate);
        checkupdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands over mHandler with code 1, the only code mHandler reacts to, so the update
                // result comes back to the handler above.
                AppUpdateUtil.checkVersion(F1_SettingActivity.this, mHandler, 1, false);
            }
        });
        feedback = findViewById(R.id.feedback);
        shareView = findViewById(R.id.shareview);
        shareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing starts with a server request, and the platform dialog opens only after
                // the server accepts the share code.
                doWorkBeforeShare();
            }
        });
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("[ZOZO]", "点击意见反馈");

                startActivity(new Intent(F1_SettingActivity.this, FeedbackActivity.class));
            }
        });
    }

    @Click(R.id.mapfriendonoff)
    void clickMapFriend() {
        //找熟人开关：当前隐藏时请求显示，否则请求隐藏
        if (SettingMgr.instance(this).appSetting.bMapHideMe) {
            // The argument is the requested hidden state: currently hidden sends false (show me),
            // and currently visible sends true (hide me).
            doFindYiFind(false);
        } else {
            doFindYiFind(true);
        }
    }

    @Click
    void msgalertset() {
        // Flips the flag and saves it right away. The button is then set from the stored value
        // rather than left at its own click state, so the two cannot drift apart.
        SettingMgr.instance(this).appSetting.bMsgSendAlert = !SettingMgr.instance(this).appSetting.bMsgSendAlert;
        SettingMgr.instance(this).saveAppSetting();

        btn_switch_msgsendalert.setChecked(SettingMgr.instance(this).appSetting.bMsgSendAlert);

        Log.d("[ZOZO]", "点击 msgalertset");
    }

    @Click
    void aboutzozo() {
        AboutActivity_.intent(this).start();
    }

    @Click
    void loginOut() {
        showDialog(getString(R.string.dlg_title_hint), "退出当前账号?",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs only on the positive button, because the negative button gets a
                        // null listener and just closes the dialog. After actionLogout(0, "") the
                        // screen finishes.
                        SettingMgr.instance(F1_SettingActivity.this).actionLogout(0, "");
                        finish();
                    }
                },
                null,
                getString(R.string.setting_logout_yes),
                getString(R.string.btn_dialog_cancel)
        );
    }

    @Click
    void accountSetting() {
        F1_1_AccountSetting_.intent(this).start();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Receives what the share callbacks and showNotification post through UIHandler. Every
        // branch falls through to return false.
        switch (msg.what) {
            case MSG_TOAST: {
                // String.valueOf turns a null obj into the text "null" instead of throwing.
                String text = String.valueOf(msg.obj);
                Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
            }
            break;
            case MSG_ACTION_CCALLBACK: {
                //分享结果
                switch (msg.arg1) {

                    // arg1 is set by the callbacks: 1 from onComplete, 2 from onError and 3 from
                    // onCancel. arg2 carries the action but is not read here.
                    case 1: {
                        // 成功
                        showNotification(2000, "分享成功");
                    }
                    break;
                    case 2: {
                        // 失败
                        String expName = msg.obj.getClass().getSimpleName();
                        if ("WechatClientNotExistException".equals(expName)
                                || "WechatTimelineNotSupportedException".equals(expName)
                                || "WechatFavoriteNotSupportedException".equals(expName)) {
                            showNotification(2000, "目前您的微信版本过低或未安装微信，" + "需要安装微信才能使用");
                        } else {
                            showNotification(2000, "分享失败");
                        }
                    }
                    break;
                    case 3: {
                        // 取消
                        showNotification(2000, "分享已取消");
                    }
                    break;
                }
            }
            break;
            case MSG_CANCEL_NOTIFY: {
                // The manager and id come from showNotification's delayed message, so this removes
                // exactly the notification it posted.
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
    public void onComplete(Platform platform, int action, HashMap<String, Object> hashMap) {
        // 分享成功
        Message msg = new Message();
        msg.what = MSG_ACTION_CCALLBACK;
        msg.arg1 = 1;
        msg.arg2 = action;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onError(Platform platform, int action, Throwable throwable) {
        // 分享失败
        throwable.printStackTrace();
        Message msg = new Message();
        msg.what = MSG_ACTION_CCALLBACK;
        msg.arg1 = 2;
        msg.arg2 = action;
        msg.obj = throwable;
        UIHandler.sendMessage(msg, this);
    }

    @Override
    public void onCancel(Platform platform, int action) {
        // 分享取消
        Message msg = new Message();
        msg.what = MSG_ACTION_CCALLBACK;
        msg.arg1 = 3;
        msg.arg2 = action;
        msg.obj = platform;
        UIHandler.sendMessage(msg, this);
    }

    private void onWeChatShareClick(String sharecode, String code) {
        Wechat.ShareParams sp = new Wechat.ShareParams();
        sp.title = TITLE;
        sp.setText(CONTENT);
        // The link carries sharecode and code as query parameters, in the same form
        // doWorkBeforeShare builds and registers with the server.
        sp.url = "http://www.appshare.example/share/zxshare.php?sharecode=" + sharecode + "&code=" + code;
        sp.shareType = Platform.SHARE_WEBPAGE;
        // With SHARE_WEBPAGE, WeChat shows a link card made from the title, text and this
        // launcher-icon thumbnail.
        sp.setImageData(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        Platform pf = ShareSDK.getPlatform(this, Wechat.NAME);
        // The listener is this activity, so the share outcome reaches onComplete, onError or
        // onCancel.
        pf.setPlatformActionListener(this);
        pf.share(sp);
    }

    /**
     * 通知
     *
     * @param cannelTime 通知取消时间
     * @param text       通知栏的提示
     */
    private void showNotification(long cannelTime, String text) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // A fixed id, cancelled before each notify, so every new share result replaces the
            // previous notification instead of stacking.
            final int id = 165191050;
            nm.cancel(id);

            Notification.Builder notification = new Notification.Builder(this);
            notification.setAutoCancel(true);
            // The ticker is the app name followed directly by the text, with no separator.
            notification.setTicker(getString(R.string.app_name) + text);

            Intent i = new Intent();
            PendingIntent pi = PendingIntent.getActivity(this, 0, i, 0);

            notification.setContentIntent(pi);
            notification.setSmallIcon(R.mipmap.ic_launcher);
            Notification n = notification.getNotification();
            nm.notify(id, n);

            // cannelTime is in milliseconds, and every caller here passes 2000. About two seconds
            // later MSG_CANCEL_NOTIFY reaches handleMessage, which cancels the same id. With zero
            // or a negative value the notification stays until the user taps it, and autoCancel
            // then clears it.
            if (cannelTime > 0) {
                Message msg = new Message();
                msg.what = MSG_CANCEL_NOTIFY;
                msg.obj = nm;
                msg.arg1 = id;
                UIHandler.sendMessageDelayed(msg, cannelTime, this);
            }
        } catch (Exception e) {
            // Any failure, such as a null notification service, is only printed, so that share
            // result simply isn't shown.
            e.printStackTrace();
        }
    }

    private void doFindYiFind(final boolean flag) {
        // Concurrent calls are ignored, not queued, while isFind is true.
        if (!isFind) {
            isFind = true;
            RequestParams params = new RequestParams();
            params.put("type", "sethidepos");
            params.put("globalkey", Login.instance().globalkey);
            params.put("session", Login.instance().websession);
            int hidePos = 1;
            // hidepos is 1 when flag asks to hide and 0 when it asks to show, e.g. flag false
            // sends 1 - 1 = 0.
            params.put("hidepos", (flag ? hidePos : hidePos - 1));
            Log.e("[ZOZO]", "PARAM: type=sethidepos, hidepos=" + (flag ? hidePos : hidePos - 1));
            WebMgr.instance().request_LBSAction(params, new WebMgrCompletion() {
                @Override
                public void parseJson(JSONObject json, int error) {
                    // Cleared first so that failure replies also allow the next tap.
                    isFind = false;
                    showProgressBar(false);
                    // Success needs both error 0 and status 1. Any other outcome skips to the
                    // failure toast chosen by flag and leaves the stored setting, label and switch
                    // unchanged.
                    if (error == 0) {
                        int status = json.optInt("status");
                        Log.e("[ZOZO]", "doFindYiFind:" + json.toString());
                        if (status == 1) {
                            // The switch shows the opposite of the new hidden state, the same
                            // mapping initView uses.
                            btn_switch_zhaoyizhao.setChecked(!flag);
                            if (flag) {
                                SettingMgr.instance(F1_SettingActivity.this).appSetting.bMapHideMe = true;
                                mapfriendonoff.setText(getString(R.string.setting_mapfriend_off));
                                // The stored setting changes only after the server has confirmed,
                                // so local state follows the server's answer.
                                SettingMgr.instance(F1_SettingActivity.this).saveAppSetting();
                                Log.e("[ZOZO]", "设置为 TRUE");
                                showMiddleToast(R.string.setting_mapfriend_off_success);
                            } else {

                                SettingMgr.instance(F1_SettingActivity.this).appSetting.bMapHideMe = false;
                                mapfriendonoff.setText(getString(R.string.setting_mapfriend_on));
                                SettingMgr.instance(F1_SettingActivity.this).saveAppSetting();
                                Log.e("[ZOZO]", "设置为 FALSE");
                                showMiddleToast(R.string.setting_mapfriend_on_success);
                            }
                            return;
                        }
                    }
                    if (flag) {
                        showMiddleToast(R.string.setting_mapfriend_off_failed);
                    } else {
                        showMiddleToast(R.string.setting_mapfriend_on_failed);
                    }


                }

                @Override
                public void done() {
                }
            });
        }
    }

    private void doWorkBeforeShare() {
        // Registers this share with the server first. The phone, market, title, text, base URL,
        // sharecode and code are all sent as form parameters.
        RequestParams params = new RequestParams();
        params.put("type", "sharepromote");
        params.put("phone", Login.instance().phone);
        params.put("market", MARKET_TYPE_WECHAT);
        params.put("title", TITLE);
        params.put("content", CONTENT);
        String url = "http://www.appshare.example/share/zxshare.php";

        params.put("url", url);

        // sharecode is built by passing the phone number through make_crypt_ec_m, appending a
        // suffix and passing the result through make_crypt_ec_m again. Both values are final so
        // the reply callback can hand them to the dialog.
        String oldSC = ZzcryptWrapper.instance().make_crypt_ec_m(Login.instance().phone)
                + ".YOUR_SHARE_SALT";
        final String sharecode = ZzcryptWrapper.instance().make_crypt_ec_m(oldSC);
        params.put("sharecode", sharecode);


        String oldC = sharecode + ".YOUR_SHARE_SALT";
        // code is sharecode with the same suffix appended, passed through make_crypt_ec_m once
        // more. It therefore depends on the phone number only through sharecode.
        final String code = ZzcryptWrapper.instance().make_crypt_ec_m(oldC);


        params.put("code", code);
        Log.e("[ZOZO]", "PARAM:" + params.toString());
        WebMgr.instance().request_Shifu_ShareYingXiao(params, new WebMgrCompletion() {
            @Override
            public void parseJson(JSONObject json, int error) {
                showProgressBar(false);
                if (error == 0) {
                    int status = json.optInt("status");
                    Log.e("[ZOZO]", "uploadText:" + json.toString());
                    if (status == 1) {
                        //成功
                        final ShareDialog shareDialog = new ShareDialog(F1_SettingActivity.this);
                        Window w = shareDialog.getWindow();
                        WindowManager.LayoutParams lp = w.getAttributes();
                        lp.x = 0; // 新位置X坐标
                        //底部显示
                        lp.y = w.getWindowManager().getDefaultDisplay().getHeight(); // 新位置Y坐标

                        // The position change is applied before any content is set.
                        shareDialog.onWindowAttributesChanged(lp);
                        // 设置可以取消
                        shareDialog.setCanceledOnTouchOutside(true);
                        // 填充对话框的布局
                        View layout = LayoutInflater.from(F1_SettingActivity.this).inflate(
                                R.layout.dialog_share_platform, null);
                        shareDialog.setContentView(layout);
                        // Gives the dialog the same two values the server just registered, so a
                        // share link built from them matches the server's record.
                        shareDialog.setShareCode(sharecode,code);
                        shareDialog.show();

                        // 对话框宽度与屏幕同宽
                        WindowManager wm = getWindowManager();
                        Display d = wm.getDefaultDisplay();
                        WindowManager.LayoutParams llp = shareDialog.getWindow().getAttributes();
                        llp.width = d.getWidth();
                        shareDialog.getWindow().setAttributes(lp);

                        // The SMS button is in dialog_share_platform, so it can only be found
                        // after setContentView. Tapping it closes the dialog before the composer
                        // opens.
                        final ImageView imageView = (ImageView) shareDialog.findViewById(R.id.share_btn_message);

                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                shareDialog.dismiss();
                                onMessageShareClick();
                            }
                        });
                        return;
                    }
                }
                // Reached on a network error or on any status other than 1, and no dialog is
                // shown.
                showMiddleToast(R.string.shifu_send_comment_failed);
            }

            @Override
            public void done() {
            }
        });
    }


    public void onMessageShareClick() {
        // "smsto:" with no number opens the composer without a recipient. The body is the share
        // text followed directly by the site address, with no space between them.
        Uri smsToUri = Uri.parse("smsto:");
        Intent sendIntent = new Intent(Intent.ACTION_VIEW, smsToUri);
        String url = CONTENT + "http://www.appshare.example";
        sendIntent.putExtra("sms_body", url);
        sendIntent.setType("vnd.android-dir/mms-sms");
        startActivity(sendIntent);
    }

}
