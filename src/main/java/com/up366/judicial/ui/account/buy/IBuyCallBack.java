/*
 * Callback that reports a purchase outcome as an integer request code.
 */
package com.up366.judicial.ui.account.buy;

/**
 * 购买结果的回调接口
 *
 */
public interface IBuyCallBack {

	void onBuyResult(int requestCode);
}
