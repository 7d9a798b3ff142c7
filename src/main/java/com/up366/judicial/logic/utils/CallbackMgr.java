/*
 * A thread-safe list of callbacks that calls each one on the main thread. Add, remove and clear
 * lock the list. invokeCallback copies the list under the lock and then runs the invoker outside
 * it.
 */
package com.up366.judicial.logic.utils;

import com.up366.common.task.Task;
import com.up366.common.task.TaskUtils;

import java.util.ArrayList;
import java.util.List;

public class CallbackMgr<ICallback> implements ICallbackMgr<ICallback> {

    private final ArrayList<ICallback> callbackList = new ArrayList<>();

    @Override
    public void addCallback(ICallback callback) {
        synchronized (callbackList) {
            callbackList.add(callback);
        }
    }

    @Override
    public void removeCallback(ICallback callback) {
        synchronized (callbackList) {
            callbackList.remove(callback);
        }
    }

    @Override
    public void removeAll() {
        synchronized (callbackList) {
            callbackList.clear();
        }
    }

    @Override
    public void invokeCallback(final ICallbackInvoker<ICallback> invoker) {
        // Iterating over a copy lets callbacks add or remove entries while being invoked, and
        // keeps the lock from being held during callback code.
        List<ICallback> callbacks = new ArrayList<>();
        synchronized (callbackList) {
            callbacks.addAll(callbackList);
        }
        for (final ICallback callback : callbacks) {
            // Null entries can be added but are skipped here.
            if (null == callback)
                continue;
            // On the main thread callbacks run immediately in list order; from another thread each
            // one is posted to the main executor instead.
            if (TaskUtils.isMainThread()) {
                invoker.invoke(callback);
            } else {
                TaskUtils.getMainExecutor().post(new Task() {
                    @Override
                    public void run() {
                        invoker.invoke(callback);
                    }
                });
            }
        }
    }
}
