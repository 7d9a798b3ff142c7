/*
 * Static forwarders to EventBus.getDefault(), so every caller shares the one default bus. A
 * subscriber stays registered until unregister is called.
 */
package com.up366.common.utils;

import de.greenrobot.event.EventBus;

/**
 * 默认 EventBus 的封装; 订阅方法为 onEventMainThread(XxxEvent) 等
 */
public class EventBusUtils {

	public static void register(Object subscriber) {
		EventBus.getDefault().register(subscriber);
	}

	public static void unregister(Object subscriber) {
		EventBus.getDefault().unregister(subscriber);
	}

	public static void post(Object event) {
		EventBus.getDefault().post(event);
	}
}
