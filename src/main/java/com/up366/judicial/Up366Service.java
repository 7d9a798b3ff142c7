package com.up366.judicial;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.up366.judicial.receiver.DateChangeReciver;

/**
 * Background service started from the splash screen. It keeps the time receiver registered while
 * the app runs, because the once-a-minute ACTION_TIME_TICK broadcast only reaches receivers
 * registered at runtime.
 */
public class Up366Service extends Service {

	private DateChangeReciver dateChangeReciver;

	@Override
	public void onCreate() {
		super.onCreate();
		dateChangeReciver = new DateChangeReciver();
		registerReceiver(dateChangeReciver, new IntentFilter(Intent.ACTION_TIME_TICK));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(dateChangeReciver);
		super.onDestroy();
	}

	/**
	 * Started, not bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
