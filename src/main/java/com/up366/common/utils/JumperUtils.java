/*
 * Starts an activity of the given class through an explicit Intent from the caller's context; the
 * two-argument form passes no extras.
 */
package com.up366.common.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 界面跳转
 */
public class JumperUtils {

	public static void JumpTo(Context context, Class<?> cls) {
		JumpTo(context, cls, null);
	}

	/**
	 * The bundle's entries become the intent's extras.
	 */
	public static void JumpTo(Context context, Class<?> cls, Bundle bundle) {
		Intent intent = new Intent(context, cls);
		if (bundle != null) {
			// A null bundle is skipped, so the one-bundle overload and the no-bundle overload
			// behave the same when no extras are given.
			intent.putExtras(bundle);
		}
		context.startActivity(intent);
	}
}
