/*
 * Runs as an Android service that cannot be bound: each start request schedules an alarm through
 * Alarm, and destruction cancels it.
 */
package com.solberia.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class XMPPService extends Service {
	Alarm alarm = new Alarm();

	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("oncreate!");
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		System.out.println("startcommand!");
		alarm.SetAlarm(XMPPService.this);

		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onStartCommand again and re-sets the alarm.
		return START_STICKY;

	}

	// Not an override: Service.onStart takes (Intent, int)
	public void onStart(Context context, Intent intent, int startId) {
		System.out.println("start!");
	
		
	
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null makes binding impossible, so the service runs only through start
		// requests.
		return null;
	}
	
	@Override
	public void onDestroy() {
		System.out.println("distroy!");
		alarm.CancelAlarm(getApplicationContext());
		super.onDestroy();
	}
}
