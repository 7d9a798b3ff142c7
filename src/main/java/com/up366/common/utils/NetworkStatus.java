/*
 * Keeps a cached connected flag and network type in one instance behind static methods. detect
 * refreshes both from the connectivity service, logs the result and posts a NetStatusChangeEvent.
 * isConnected queries the system again only while the cached flag is false, so a cached true lasts
 * until detect clears it.
 */
package com.up366.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.up366.common.bus.NetStatusChangeEvent;
import com.up366.common.global.GB;
import com.up366.common.log.Logger;

import java.util.Locale;

/**
 * 网络状态
 */
public class NetworkStatus {

	public static boolean isConnected() {
		return networkInfo.isConnect();
	}

	public static int getType() {
		return networkInfo._getType();
	}

	/* 0:无连接 1:WIFI连接 2:CMWAP连接 3:CMNET连接 */
	public static final int NO_CONNET = 0;
	public static final int NETTYPE_WIFI = 1;
	public static final int NETTYPE_CMWAP = 2;
	public static final int NETTYPE_CMNET = 3;

	public synchronized int _getType() {
		return type;
	}

	public synchronized void setType(int type) {
		this.type = type;
	}

	public synchronized boolean isConnect() {
		// A cached true is returned without a lookup. Only a false value triggers checkConnected.
		if (!connected)
			checkConnected();
		return connected;
	}

	private synchronized void setConnected(boolean connected) {
		this.connected = connected;
	}

	private void checkConnected() {

		ConnectivityManager cm = (ConnectivityManager) GB.getCallBack().getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the cached values are left as they were and no event is posted,
		// unlike _detect.
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null) {
			boolean isConnected = activeNetwork.isConnected();
			if (!isConnected && !activeNetwork.isConnectedOrConnecting()) {
				isConnected = false;
			}
			int netType = getNetType(activeNetwork, isConnected);
			setType(netType);
			setConnected(isConnected);

		}
	}

	public static void detect(Context context) {
		networkInfo._detect(context);
	}

	private NetworkStatus() {
	}

	private void _detect(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		// No active network resets both values to disconnected before the event is posted.
		if (activeNetwork == null) {
			Logger.info("active network is null, current network status is disconnected.");
			setConnected(false);
			setType(NO_CONNET);
		} else {
			boolean isConnected = activeNetwork.isConnected();
			if (!isConnected && !activeNetwork.isConnectedOrConnecting()) {
				isConnected = false;
			}
			int netType = getNetType(activeNetwork, isConnected);

			setType(netType);
			setConnected(isConnected);
		}
		Logger.info("finished detecting network status, connected value is " + NetworkStatus.isConnected());
		EventBusUtils.post(new NetStatusChangeEvent());
	}

	private int getNetType(NetworkInfo activeNetwork, boolean isConnected) {
		int netType = NO_CONNET;
		if (isConnected) {
			switch (activeNetwork.getType()) {
			case ConnectivityManager.TYPE_MOBILE:
				// Mobile with extra info cmnet, in any case, gives 3. Other non-empty extra info
				// gives 2. Empty extra info leaves 0 even though connected. Wi-Fi gives 1, and
				// every other type gives 0.
				if (!StringUtils.isEmptyOrNull(activeNetwork.getExtraInfo())) {
					if (activeNetwork.getExtraInfo().toLowerCase(Locale.getDefault()).equals("cmnet")) {
						netType = NETTYPE_CMNET;
					} else {
						netType = NETTYPE_CMWAP;
					}
				}
				break;
			case ConnectivityManager.TYPE_WIFI:
				netType = NETTYPE_WIFI;
				break;

			default:
				break;
			}
		}
		return netType;
	}

	/**
	 * Both start at 0 and false until the first detect or check.
	 */
	private int type;
	private boolean connected;

	/**
	 * The single instance that all the static methods delegate to.
	 */
	private static final NetworkStatus networkInfo = new NetworkStatus();
}
