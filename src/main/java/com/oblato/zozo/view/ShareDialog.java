/*
 * Shows a full-screen dialog that shares a web link to WeChat friends or WeChat Moments through
 * ShareSDK and tells the user the result. A click dismisses the dialog and picks the target from
 * the clicked view's tag. The share only starts when the static shareCode and code, set through
 * setShareCode, both pass StringUtil.isValid. ShareSDK result callbacks are packed into Messages
 * and routed through UIHandler back to handleMessage. handleMessage shows a short-lived
 * notification and, on success only, calls the OnShareCompleteListener; each notification
 * schedules its own removal with a delayed message to the same handler.
 */
package com.oblato.zozo.view;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.framework.utils.UIHandler;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.oblato.zozo.R;
import com.oblato.zozo.activity.util.DataUtil;
import com.oblato.zozo.activity.util.StringUtil;

import java.util.HashMap;

public class ShareDialog extends Dialog implements View.OnClickListener, PlatformActionListener, Handler.Callback {

	/**
	 * Message codes handled in handleMessage; MSG_ACTION_CCALLBACK carries the share result in
	 * arg1 (1 success, 2 error, 3 cancel) and the platform action in arg2.
	 */
	private static final int MSG_TOAST = 1;
	private static final int MSG_ACTION_CCALLBACK = 2;
	private static final int MSG_CANCEL_NOTIFY = 3;
	
	private Button sinaWeiBo, tecnentWeiBo, cancel;
	private ImageView weChatMoments,weChat;
	
	/**
	 * Told only about successful shares; stays null with the one-argument constructor, and
	 * handleMessage checks for that.
	 */
	private OnShareCompleteListener listener;
	private String shareContent;
	private boolean showDialog = true;
	
	private String shareUrl;
	private String imagePath;
	
	private String linkUrl;
	
	private String shareWechatContent;
	private String shareWechatLinkUrl;
	private String shareWechatImagePath;

	public static final String TITLE = "掌信分享";
	public static final String CONTENT = "售后服务、异地施工找师傅，免费移动办公，信息保护尽在掌信商务";
	private static String IMAGE;
	
	private static final String LINK_URL = "http://www.link.example";
	private static final String FILE_NAME = "/weibo_share_page.jpg";
	
	/**
	 * Static, so values set through setShareCode on any instance are what every ShareDialog reads
	 * in onClick, and they outlive the dialog.
	 */
	public static String shareCode;
	public static String code;

	public ShareDialog(Context context) {
		super(context, R.style.style_dialog_full_screen);
	}

	public ShareDialog(Context context, OnShareCompleteListener listener, String shareContent) {
		super(context, R.style.style_dialog_full_screen);
		
		this.listener = listener;
		this.shareContent = shareContent;
	}

	public ShareDialog(Context context, OnShareCompleteListener listener, String shareContent, boolean showDialog) {
		this(context, listener, shareContent);
		
		this.showDialog = showDialog;
	}
	
	public void setShareUrl(String shareUrl) {
		this.shareUrl = shareUrl;
	}
	
	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}
	
	public void setShareCode(String sharecode, String code){
	    shareCode = sharecode;
	    ShareDialog.code = code;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setCanceledOnTouchOutside(true);
		
		weChatMoments = (ImageView) findViewById(R.id.share_btn_wechat_moments);
		weChat = (ImageView) findViewById(R.id.share_btn_wechat);
		cancel = (Button) findViewById(R.id.share_btn_cancel);
		
		weChatMoments.setOnClickListener(this);
		weChat.setOnClickListener(this);
		cancel.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		
		// Dismissed first, so every click closes the dialog before any share starts.
		dismiss();
		
		// Tag 1 shares to a WeChat friend and tag 2 to Moments; any other value only closes the
		// dialog.
		final int tag = DataUtil.getInt(v.getTag());

		if (tag > 0) {
	        switch (tag) {
		    //微信好友
		    case 1: {
		        Log.e("[ZOZO]", "onWeChatShareClick shareCode----->"+shareCode+";code----->"+code);
		        // Both values become query parameters of the shared link, so the share is skipped
		        // without notice when either fails StringUtil.isValid.
		        if(StringUtil.isValid(shareCode)&&StringUtil.isValid(code)){
		            onWeChatShareClick(shareCode,code);
                }
            } break;
            //微信朋友圈
            case 2: {
                Log.e("[ZOZO]", "wechatMomentsShare shareCode----->"+shareCode+";code----->"+code);
                if(StringUtil.isValid(shareCode)&&StringUtil.isValid(code)){
                    wechatMomentsShare(shareCode, code);
                }
            } break;
            default: {
                break;
            }
	        }
	    }
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
			case MSG_TOAST: {
				Toast.makeText(getContext(), String.valueOf(msg.obj), Toast.LENGTH_SHORT).show();
				break;
			} 
			
			case MSG_ACTION_CCALLBACK: {
				switch (msg.arg1) {
					case 1: { // 成功
						showNotification(2000, "分享成功");
						if(listener != null) {
							listener.onComplete();
						}
						break ;
						}
					case 2: { 
						// On error msg.obj is the Throwable from onError; client-missing or
						// unsupported cases are recognised by simple class name only, so any other
						// exception name gets the generic failure text.
						String expName = msg.obj.getClass().getSimpleName();
                        if ("WechatClientNotExistException".equals(expName)
                                || "WechatTimelineNotSupportedException".equals(expName)
                                || "WechatFavoriteNotSupportedException".equals(expName)) {
                            showNotification(2000, "目前您的微信版本过低或未安装微信，需要安装微信才能使用");
                        } else {
                            showNotification(2000, "分享失败");
                        }
						break ;
						}
					case 3: { // 取消
						showNotification(2000, "分享已取消");
						break ;
						}
				}
				break;
			} 
			
			case MSG_CANCEL_NOTIFY: {
				NotificationManager nm = (NotificationManager) msg.obj;
				if (nm != null) {
					nm.cancel(msg.arg1);
				}
				break;
			}
		}
		return false;
	}
	
	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		// Callbacks do no UI work themselves: each packs its outcome into a Message and hands it
		// to UIHandler with this dialog as callback, so notifications and the listener run from
		// handleMessage.
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 1;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		t.printStackTrace();

		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 2;
		msg.arg2 = action;
		msg.obj = t;
		UIHandler.sendMessage(msg, this);
		
		// 分享失败的统计
		ShareSDK.logDemoEvent(4, platform);
	}

	@Override
	public void onCancel(Platform platform, int action) {
		Message msg = new Message();
		msg.what = MSG_ACTION_CCALLBACK;
		msg.arg1 = 3;
		msg.arg2 = action;
		msg.obj = platform;
		UIHandler.sendMessage(msg, this);
	}
	
	private void showNotification(long cancelTime, String text) {
		try {
			NotificationManager nm = (NotificationManager) getContext()
					.getSystemService(Context.NOTIFICATION_SERVICE);
			// Evaluates to 165191050; because every result uses this one id, cancelling it first
			// makes a new result replace one still showing.
			final int id = Integer.MAX_VALUE / 13 + 1;
			nm.cancel(id);
			
			Notification.Builder notification = new Notification.Builder(getContext());
			
			notification.setAutoCancel(true);
			// The result text appears only in the ticker, appended directly to the app name.
			notification.setTicker(getContext().getString(R.string.app_name)+ text);
			PendingIntent pi = PendingIntent.getActivity(getContext(), 0,
					new Intent(), 0);
			notification.setContentIntent(pi);
			notification.setSmallIcon(R.mipmap.ic_launcher); 
			Notification n = notification.getNotification();
			nm.notify(id, n);

			// Every caller passes 2000, so a delayed MSG_CANCEL_NOTIFY carrying the manager and id
			// removes the notification after two seconds.
			if (cancelTime > 0) {
				Message msg = new Message();
				msg.what = MSG_CANCEL_NOTIFY;
				msg.obj = nm;
				msg.arg1 = id;
				UIHandler.sendMessageDelayed(msg, cancelTime, this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports successful shares only; failures and cancels never reach it.
	 */
	public interface OnShareCompleteListener {
		public void onComplete();
	}
	
	private void tencentShare(String content, String imagePath) {
	}
	
	private void sinaShare(String content, String imagePath) {
	}
	
	/**
	 * Moments share: CONTENT is the title, sharecode and code are appended as query parameters of
	 * the link, and the decoded launcher icon is the thumbnail; results return through this
	 * dialog's PlatformActionListener methods.
	 */
	private void wechatMomentsShare(String sharecode, String code) {
        WechatMoments.ShareParams sp = new WechatMoments.ShareParams();
        sp.title = CONTENT;
        sp.url = "http://www.share.example/share/zxshare.php?sharecode="+sharecode+"&code="+code;
        // 网页分享
        sp.shareType = 4;
        
        sp.setImageData(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_launcher));
        
	    Platform pf =  ShareSDK.getPlatform(getContext(), WechatMoments.NAME);
	    pf.setPlatformActionListener(this);
	    pf.share(sp);

    }
	
	public void onWeChatShareClick(String sharecode, String code) {
       
            // Same link and thumbnail as the Moments share, but CONTENT is set as text and no
            // title is set.
            Wechat.ShareParams sp = new Wechat.ShareParams();
            sp.setText(CONTENT);
            
            sp.url = "http://www.share.example/share/zxshare.php?sharecode="+sharecode+"&code="+code;
            
            // 网页分享
            sp.shareType = 4;
            
            sp.setImageData(BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.ic_launcher));
            
            Platform wechat = ShareSDK.getPlatform(getContext(),Wechat.NAME);
            wechat.setPlatformActionListener(this);
            wechat.share(sp);
    }

}
