package com.up366.common.bus;

/**
 * 网络状态变化事件; 状态从 NetworkStatus 读取
 */
public class NetStatusChangeEvent {
}
