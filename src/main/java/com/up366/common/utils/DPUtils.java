package com.up366.common.utils;

import android.content.res.Resources;

/**
 * dp 与 px 转换, 使用屏幕密度
 */
public class DPUtils {

	public static int dp2px(int dp) {
		return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
	}
}
