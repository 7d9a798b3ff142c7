/*
 * Declares the message operations that MessageMgr implements: server refreshes, deleting and
 * marking read by id, and reading or saving the local message store.
 */
package com.up366.judicial.logic.mine.messages;

import com.up366.judicial.db.model.mine.Messages;

import java.util.ArrayList;
import java.util.List;

public interface IMessageMgr {

    void refreshMessagesCount();
    void refreshMessagesList();

    void deleteMessages(ArrayList<Messages> messageList, ErrorMessageResult result);

    void updateMarkRead(ArrayList<Messages> messageList, ErrorMessageResult result);

    List<Messages> getLocalMyMessageList(int start, int count);

    public interface UnreadCountResult {
        public void onResult(int count);
    };

    void onNewMsgJsonResponse(String jsonContent);

    void saveAllMessages(List<Messages> messages);

    /**
     * MessageMgr passes the server's integer code, -1 for an empty reply, or HttpMgr.FAIL_NETWORK,
     * always with an empty string.
     */
    public interface ErrorMessageResult {
        public void onResult(int code, String result);
    }

}
