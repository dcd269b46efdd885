/*
 * Watches connectivity-change broadcasts and, when the active network is available, asks XFrameMgr
 * to run doCheckCreateLogin half a second later. The constructor calls onInit, which creates the
 * Handler and registers the receiver on the inherited ctx. onFini unregisters that same receiver.
 * The receiver passes each action to onAction, which reads the active NetworkInfo. Static helpers
 * report whether any network is usable and sort it into NONETWORK, WIFI or NOWIFI.
 */
package com.oblato.zozo.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

public class StateMgr extends BaseManager
{
	private static StateMgr inst = null;
	private Handler handler ;
	private PowerManager.WakeLock wakeLock = null;
	/**
	 * Registered in onInit and unregistered in onFini, so both calls must use this same instance.
	 */
	private BroadcastReceiver imReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log.d("[ZOZO]","STATEMGR#receive action:"+action);
			onAction(action,intent);
		}
	};
	
	public static StateMgr instance(Context ctx)
	{
		if (inst == null)
		{
			synchronized (StateMgr.class)
			{
				inst = new StateMgr(ctx);
			}
		}
		return inst;
	}
	
	public StateMgr(Context ctx)
	{
		super(ctx);
		onInit();
		Log.d("[ZOZO]","StateMgr#creating StateMgr");
	}

	@Override
	public void onInit() 
	{
		 // A Handler built without a Looper binds to the calling thread's Looper, so the manager
		 // must be created on a thread that has one, and posted work runs on that thread.
		 handler = new Handler();
		 IntentFilter intentFilter = new IntentFilter();
		 intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		 Log.d("[ZOZO]","ConnectivityManager registerReceiver");
		 ctx.registerReceiver(imReceiver, intentFilter);
	}

	@Override
	public void onLoginInit()
	{
		
	}

	@Override
	public void onLogoutFini()
	{
		
	}

	@Override
	public void onFini()
	{
		ctx.unregisterReceiver(imReceiver);
	}
	
	public void onAction(String action,Intent intent)
	{
		 Log.d("[ZOZO]","STATEMGR#onAction action:" + action);
		 if(action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
		 {
			 Log.d("[ZOZO]", "STATEMGR#onAction#网络状态发生变化!!");
			 ConnectivityManager nw = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
			 NetworkInfo netinfo = nw.getActiveNetworkInfo();
			 
			 // A null NetworkInfo means there is no default network, so nothing is scheduled.
			 if (netinfo == null)
			 {
				 Log.d("[ZOZO]", "STATEMGR#onAction# 没有活动连接");
			 	 return;
			 }
			
			 if (netinfo.isAvailable())	
			 {
				 Log.d("[ZOZO]", "STATEMGR#onAction#网络可用.call xframemgr connect");
				 // The login check runs 500 ms later on the handler's thread rather than inside
				 // onReceive.
				 handler.postDelayed(new Runnable()
				 {
					@Override
					public void run()
					{
						 XFrameMgr.instance(ctx).doCheckCreateLogin();
					}
				}, 500);
			}
			else
			{
				Log.d("[ZOZO]","STATEMGR#onAction#网络不可用");
			}
		 }
	}
	
	private void acquireWakeLock()
	{
		try
		{
			if (wakeLock == null)
			 {
				 PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
				 wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"zozo_statewakelock");
				 // With a 15000 ms timeout the lock releases itself after 15 seconds if
				 // releaseWakeLock is never called.
				 wakeLock.acquire(15*1000);
			 }
		}
		catch(Exception e)
		{
			e.printStackTrace();	
		}

	}
	
	private void releaseWakeLock()
	{
		 try
		 {
			if (wakeLock != null && wakeLock.isHeld())
			{
			 wakeLock.release();
			}
		 }
		 catch(Exception e)
		 {
			 e.printStackTrace();
		 }
		
		 // Cleared even when release throws, so the next acquireWakeLock builds a new lock.
		 wakeLock = null;
	}
	
	public boolean isNetWorkAvalible()
	{
		return isNetWorkAvalible(ctx);
	}
	/**
	 * 判断网络是否可用
	 */
	 public static boolean isNetWorkAvalible(Context context)
	 {  
		 // Stays false when the service is missing, there is no active network, or it is not
		 // available.
		 boolean netWorkAvalible = false; 
		 ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		 if (cm != null)
		 {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			if (ni != null && ni.isAvailable()) 
			{
				netWorkAvalible = true;  
			} 
		 }
		 return netWorkAvalible;
	}
	
	
	public static final int NONETWORK =  0;
	public static final int WIFI 	  =  1;
	public static final int NOWIFI    =  2;
	 
	/**
	 * Example: an available mobile network while Wi-Fi is neither connected nor connecting gives
	 * NOWIFI (2). A Wi-Fi network that is only connecting still counts as WIFI.
	 */
	public static int getNetWorkType(Context context)
	{
		int result = NONETWORK;
		if (isNetWorkAvalible( context))
		{
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkINfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (networkINfo.isConnectedOrConnecting())
			{
				 result = WIFI; 
			}
			else
			{
				result = NOWIFI;
			}
		}
		
		return result;
	}
}
