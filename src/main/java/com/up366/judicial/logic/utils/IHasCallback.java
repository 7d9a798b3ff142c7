/*
 * Exposes the callback manager a service uses to notify its callbacks.
 */
package com.up366.judicial.logic.utils;

/**
 * 接口为Service接口，回调类方法实现从该类中取得回调管理器用以回调
 */
public interface IHasCallback<ICallback> {
    ICallbackMgr<ICallback> getCallbackMgr();
}
