/*
 * A background service that listens for screen-on, screen-off and once-a-minute time-tick
 * broadcasts and logs each one, then starts itself again when it is destroyed. onCreate records
 * the start time and registers the receiver. onDestroy unregisters the receiver before it asks the
 * system for a new instance. onStartCommand returns START_STICKY so that the system recreates the
 * service after it kills the process.
 */
package com.oblato.zozo.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.oblato.zozo.common.Global;

public class IMService extends Service {
	private long lastchecktime;
	private static final int CHECKTIME_ELLIPS = 30*1000;
	
	public IMService() {
		super();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("[ZOZO]", "IMService onCreate");
		
		lastchecktime = System.currentTimeMillis();
		
		registerComponent();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i("[ZOZO]", "IMService onDestroy");
		
		unregisterComponent();
		
		// restart the service so it keeps running
		Intent it = new Intent(this, IMService.class);
		this.startService(it);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The incoming intent is ignored. START_STICKY makes the system recreate the service after
		// its process is killed, and then the intent may be null.
		return Service.START_STICKY;
	}

	public void registerComponent() {
		IntentFilter intentfilter = new IntentFilter();
		intentfilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentfilter.addAction(Intent.ACTION_SCREEN_ON);
		intentfilter.addAction(Intent.ACTION_TIME_TICK);
		// Priority affects only the order in which ordered broadcasts are delivered. These three
		// actions reach only receivers registered in code, not receivers declared in the manifest.
		intentfilter.setPriority(1000);
		registerReceiver(mScreenOnOrOffReceiver, intentfilter);
	}

	public void unregisterComponent() {
		// unregisterReceiver throws IllegalArgumentException when the receiver is not currently
		// registered, so each call here must pair with one earlier registerComponent call.
		if (mScreenOnOrOffReceiver != null) {
			unregisterReceiver(mScreenOnOrOffReceiver);
		}
	}

	private BroadcastReceiver mScreenOnOrOffReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// TIME_TICK arrives once per minute while the receiver is registered. Each of the
			// three actions is only logged.
			if (intent.getAction().equals(Intent.ACTION_TIME_TICK)) {
				Log.i("[ZOZO]", "BootReceiver TIME_TICK " + " " + Global.getTimeFull(System.currentTimeMillis()));
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				Log.i("[ZOZO]", "BootReceiver mScreenOnOrOffReceiver onReceive= SCREEN_ON");				
			} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {	
				Log.i("[ZOZO]", "BootReceiver mScreenOnOrOffReceiver onReceive= SCREEN_OFF");
			}
		}
	};
}
