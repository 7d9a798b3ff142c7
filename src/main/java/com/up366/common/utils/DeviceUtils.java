/*
 * Reads device details: a Wi-Fi MAC address cached in shared preferences, the screen size in
 * pixels, and a device name built from that MAC.
 */
package com.up366.common.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.WindowManager;

/**
 * 硬件辅助工具类
 */
public class DeviceUtils {

	/**
	 * 获取设备Mac地址
	 * 
	 * @param context
	 */
	public static String getMac(Context context) {
		// The MAC is cached under "sysMac" with dashes instead of colons, and every call returns it
		// with dashes.
		final SharedPreferences setting = context.getSharedPreferences("sysMac", Context.MODE_PRIVATE);
		// An empty cache sends the lookup to Wi-Fi. Only a non-empty Wi-Fi result is written back,
		// so later calls skip the lookup.
		String macAddress = setting.getString("mac", "");
		if (StringUtils.isEmptyOrNull(macAddress)) {

			WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
			if (null != wifiInfo) {
				macAddress = wifiInfo.getMacAddress();

				if (!StringUtils.isEmptyOrNull(macAddress)) {
					macAddress = macAddress.replaceAll(":", "-");
					SharedPreferences.Editor edit = setting.edit();
					edit.putString("mac", macAddress);
					edit.commit();
				}
			}

		}
		// The fixed fallback is returned but not stored, so the next call tries Wi-Fi again.
		if (StringUtils.isEmptyOrNull(macAddress)) {
			macAddress = "11-11-11-11-11-11";
		}
		return macAddress;

	}

	/**
	 * 获取屏幕分辨率，以px为单位
	 * 
	 * @param activity
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	public static Point getScreenSize(Activity activity) {
		Point p = new Point();
		// Below API 13 the deprecated width and height getters are used. From API 13 on, getSize
		// fills the point.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			WindowManager wm = activity.getWindowManager();
			p.x = wm.getDefaultDisplay().getWidth();
			p.y = wm.getDefaultDisplay().getHeight();
		} else {
			activity.getWindowManager().getDefaultDisplay().getSize(p);
		}
		return p;
	}

	/**
	 * 获取设备名称
	 * 
	 * @param context
	 */
	public static String getDeviceName(Context context) {
		String mac = getMac(context);
		// With no MAC available, this yields pad- followed by the fallback value.
		return "pad-" + mac;
	}
}
