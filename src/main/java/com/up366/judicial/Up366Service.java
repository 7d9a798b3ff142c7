package com.up366.judicial;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.up366.common.upload.UploadMgr;
import com.up366.common.utils.NetworkStatus;
import com.up366.judicial.receiver.DateChangeReciver;

/**
 * Background service started from the splash screen. It keeps the time receiver registered while
 * the app runs, because the once-a-minute ACTION_TIME_TICK broadcast only reaches receivers
 * registered at runtime. It also re-checks the network on each connectivity change and, once
 * connected, retries the pending uploads.
 */
public class Up366Service extends Service {

	private DateChangeReciver dateChangeReciver;

	private final BroadcastReceiver netStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkStatus.detect(context);
			if (NetworkStatus.isConnected()) {
				UploadMgr.trySendPendingTasks();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		dateChangeReciver = new DateChangeReciver();
		registerReceiver(dateChangeReciver, new IntentFilter(Intent.ACTION_TIME_TICK));
		registerReceiver(netStatusReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(dateChangeReciver);
		unregisterReceiver(netStatusReceiver);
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
