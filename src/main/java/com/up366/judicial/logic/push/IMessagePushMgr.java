/*
 * Accepts a raw push payload string for the manager to process.
 */
package com.up366.judicial.logic.push;

public interface IMessagePushMgr {
    void addMessagePush(String data);
}
