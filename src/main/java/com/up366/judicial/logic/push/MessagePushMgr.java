/*
 * Parses each push payload string as JSON into a message object, queues it and drains the queue
 * head-first, acting on each message by its numeric code. Draining runs on the caller's thread and
 * finishes before addMessagePush returns.
 */
package com.up366.judicial.logic.push;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.up366.common.log.Logger;
import com.up366.judicial.logic.mine.messages.IMessageMgr;
import com.up366.judicial.logic.service.BaseMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.logic.service.MgrFactory;
import com.up366.judicial.ui.widget.MessageNotificationUtil;

import java.util.ArrayList;
import java.util.List;

public class MessagePushMgr extends BaseMgr implements IMessagePushMgr {
    private List<MessagePushInfo> messageList = new ArrayList<>();
    public MessagePushMgr(MgrFactory serviceFactory) {
        super(serviceFactory);
    }

    @Override
    public void addMessagePush(String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        Logger.debug("message data:" + data);
        MessagePushInfo info = new MessagePushInfo(jsonObject);
        messageList.add(info);
        // 队列中只有当前消息时才主动触发执行
        if (messageList.size()<=1){
            executeMessagePush();
        }
    }

    private void executeMessagePush(){
        if (!messageList.isEmpty()) {
            MessagePushInfo info = messageList.get(0);
            switch (info.getCode()){
                case 101:
                    ContextMgr.getService(IMessageMgr.class).refreshMessagesCount();
                    break;
                case 102:
                    MessageNotificationUtil.showGTNotification("系统消息",(String)info.getData());
                    break;
                default:
                    break;
            }
            // The head stays in the list while it is handled, which is what keeps that size check
            // above one during a drain.
            messageList.remove(0);
            executeMessagePush();
        }
    }
}
