package com.up366.judicial.logic.utils;

/**
 * CallbackMgr, use to manager callback of service interface.<br>
 */
public interface ICallbackMgr<ICallback> {

    /**
     * add a callback to manager
     *
     * @param callback if null, will not be invoke.
     */
    void addCallback(ICallback callback);

    /**
     * In CallbackMgr, removes only the first equal entry; a callback added twice stays registered
     * once.
     */
    void removeCallback(ICallback callback);

    void removeAll();

    /**
     * invoke all callbacks added.
     */
    void invokeCallback(ICallbackInvoker<ICallback> invoker);
}
