package com.oblato.zozo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.oblato.zozo.ZozoApp;
import com.oblato.zozo.manager.MsgMgr;
import com.oblato.zozo.manager.WebMgr;
import com.oblato.zozo.manager.XFrameMgr;
import com.oblato.zozo.model.Login;

/**
 * The message-check alarm (oblato.intent.action.MSG_ALARM_CHECK) that ZozoApp sets once a minute
 * while a user is logged in: it logs in on the web again if that was lost, reconnects the XServer
 * if it is disconnected, and sets the next alarm.
 */
public class MsgCheckReceiver extends BroadcastReceiver
{
	public static final String ACTION_MSG_ALARM_CHECK = "oblato.intent.action.MSG_ALARM_CHECK";
	private static final int CHECK_SECONDS = 60;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		if (intent == null || !ACTION_MSG_ALARM_CHECK.equals(intent.getAction()))
		{
			return;
		}
		Log.i("[ZOZO]", "MsgCheckReceiver onReceive");
		if (Login.instance().globalkey == 0)
		{
			return;
		}
		if (WebMgr.instance().webState < 2)
		{
			MsgMgr.instance(context).doAutoLogin();
		}
		else
		{
			XFrameMgr.instance(context).doCheckCreateLogin();
		}
		ZozoApp.getInstance().startMsgCheck(CHECK_SECONDS);
	}
}
