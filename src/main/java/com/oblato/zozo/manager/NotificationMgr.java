/*
 * Posts status-bar notices for new chat messages and friend requests, and clears them when unread
 * messages reach zero or the user logs out. The shared instance keeps an application context from
 * its parent class. onLoginInit creates the notice channel, which on API 26 and above must exist
 * before show runs or the platform drops the notices. Both public show methods first check the
 * alert setting, build one text line, and pass it to show, which posts under a fixed id so a newer
 * notice replaces the older one of its kind.
 */
package com.oblato.zozo.manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.oblato.zozo.DBConst;
import com.oblato.zozo.R;
import com.oblato.zozo.activity.MainActivity;
import com.oblato.zozo.db.entity.TMessage;

/**
 * Status-bar notices for new messages and friend requests, shown only while the user keeps the
 * message alert on (Settings).
 */
public class NotificationMgr extends BaseManager
{
	/**
	 * Channel id that is registered in onLoginInit and also used by every builder in show.
	 */
	private static final String CHANNEL_ID = "zozo_msg";
	/**
	 * Fixed id, so each new message notice replaces the last one and onUnreadChanged can cancel
	 * it.
	 */
	private static final int NOTIFY_MSG = 1;
	private static final int NOTIFY_ADDFRIEND = 2;

	private static NotificationMgr inst;

	public static NotificationMgr instance(Context context)
	{
		if (inst == null)
		{
			synchronized (NotificationMgr.class)
			{
				if (inst == null)
				{
					inst = new NotificationMgr(context);
				}
			}
		}
		// An instance first made with a null context picks one up from a later caller here, so
		// manager() stops returning null.
		if (inst.ctx == null && context != null)
		{
			inst.ctx = context.getApplicationContext();
		}
		return inst;
	}

	public NotificationMgr(Context context)
	{
		super(context == null ? null : context.getApplicationContext());
		onInit();
		Log.d("[ZOZO]", "NotificationMgr#creating NotificationMgr");
	}

	@Override
	public void onInit()
	{
	}

	@Override
	public void onLoginInit()
	{
		NotificationManager nm = manager();
		// Channels exist only from API 26; older systems post without one.
		if (nm != null && Build.VERSION.SDK_INT >= 26)
		{
			NotificationChannel ch = new NotificationChannel(CHANNEL_ID, ctx.getString(R.string.app_name),
					NotificationManager.IMPORTANCE_DEFAULT);
			nm.createNotificationChannel(ch);
		}
	}

	@Override
	public void onLogoutFini()
	{
		cancelAll();
	}

	@Override
	public void onFini()
	{
		cancelAll();
	}

	private NotificationManager manager()
	{
		if (ctx == null)
		{
			return null;
		}
		return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private boolean alertOn()
	{
		SettingMgr sm = SettingMgr.instance(ctx);
		// A missing setting counts as alert on.
		return sm.appSetting == null || sm.appSetting.bMsgSendAlert;
	}

	/** One notice for the newest message; from is the sender's name ("" when unknown). */
	public void showMessageNotification(TMessage msg, String from, int unread)
	{
		if (!alertOn())
		{
			return;
		}
		String text;
		// Types without a case get a generic line.
		switch (msg.getMsgtype())
		{
		case DBConst.MMT_TEXT:
			text = msg.getMessage();
			break;
		case DBConst.MMT_VOICE:
			text = "[语音]";
			break;
		case DBConst.MMT_EMOTION:
			text = "[表情]";
			break;
		case DBConst.MMT_PICTURE:
			text = "[图片]";
			break;
		case DBConst.MMT_MAP:
			text = "[位置]";
			break;
		case DBConst.MMT_NAMECARD:
			text = "[名片]";
			break;
		default:
			text = "你收到一条新消息";
			break;
		}
		if (from != null && from.length() > 0)
		{
			text = from + ": " + text;
		}
		// A count is added only when more than one is unread; for example, unread 3, from "X" and
		// text "hi" gives "[3条] X: hi".
		if (unread > 1)
		{
			text = String.format("[%d条] %s", unread, text);
		}
		// With no context the title is empty, and show then returns at once because manager() is
		// null.
		show(NOTIFY_MSG, ctx == null ? "" : ctx.getString(R.string.app_name), text);
	}

	/** A friend request from name with its note. */
	public void showAddFriendNotification(String name, String note)
	{
		if (!alertOn())
		{
			return;
		}
		// A null name becomes empty, leaving the sentence without a subject.
		String text = String.format("%s 请求添加你为好友", name == null ? "" : name);
		if (note != null && note.length() > 0)
		{
			text = text + ": " + note;
		}
		show(NOTIFY_ADDFRIEND, ctx == null ? "" : ctx.getString(R.string.app_name), text);
	}

	/** No unread message left: the message notice goes. */
	public void onUnreadChanged(int unread)
	{
		NotificationManager nm = manager();
		// Counts above zero leave the notice in place.
		if (nm != null && unread == 0)
		{
			nm.cancel(NOTIFY_MSG);
		}
	}

	public void cancelAll()
	{
		NotificationManager nm = manager();
		if (nm != null)
		{
			nm.cancelAll();
		}
	}

	private void show(int id, String title, String text)
	{
		NotificationManager nm = manager();
		if (nm == null)
		{
			return;
		}
		Intent intent = new Intent(ctx, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// The id as request code keeps the two kinds' pending intents apart, and
		// FLAG_UPDATE_CURRENT reuses an existing one.
		PendingIntent pi = PendingIntent.getActivity(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(text)
				.setAutoCancel(true)
				.setDefaults(NotificationCompat.DEFAULT_SOUND)
				.setContentIntent(pi);
		nm.notify(id, b.build());
	}
}
