/*
 * Applies one action to a single callback, for CallbackMgr.invokeCallback.
 */
package com.up366.judicial.logic.utils;

/**
 * CallbackMgr回调invoker
 */
public interface ICallbackInvoker<ICallback> {
    void invoke(ICallback callback);
}
