/*
 * Both version getters read this app's own PackageInfo through one helper. The helper logs a
 * failed lookup and returns null, and each getter turns that null into its fallback value.
 */
package com.up366.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.up366.common.log.Logger;

/**
 * 应用包信息
 */
public class PackageUtils {

	/**
	 * 0 when the package cannot be read.
	 */
	public static int getVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * "" when the package cannot be read.
	 */
	public static String getVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			// Flags 0 asks only for the basic info, which already includes versionCode and
			// versionName.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.error("get package info error : " + e.getMessage(), e);
			return null;
		}
	}
}
