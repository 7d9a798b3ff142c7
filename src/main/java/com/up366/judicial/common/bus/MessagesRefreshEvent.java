package com.up366.judicial.common.bus;

import com.up366.judicial.db.model.mine.Messages;

import java.util.List;

/**
 * Bus event posted when a fetched message list is stored, carrying every stored message.
 */
public class MessagesRefreshEvent {
    private List<Messages> messages;

    public MessagesRefreshEvent(List<Messages> messages) {
        this.messages = messages;
    }

    public List<Messages> getMessages() {
        return messages;
    }
}
