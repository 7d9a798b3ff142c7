package com.up366.judicial.ui.widget;

/**
 * 点击 按钮 后 实现的回调
 */
public interface ICallBack {

    /**
     * Called by Span right after it starts its activity.
     */
    public void afterStartIntent();

}
