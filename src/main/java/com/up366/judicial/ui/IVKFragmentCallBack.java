package com.up366.judicial.ui;

/**
 * 告知被调对象当前所在的Fragment Tab的ID
 */
public interface IVKFragmentCallBack {
	/**
	 * 返回当前的Fragment Tab
	 * @return
	 */
	public int getCurrentTab();
}
