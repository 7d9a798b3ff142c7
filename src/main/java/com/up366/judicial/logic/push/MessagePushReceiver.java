/*
 * Receives broadcasts from the push SDK and branches on the integer "action" extra. For a
 * pass-through message it plays the default notification sound, reports receipt back through the
 * SDK, and forwards the payload text to IMessagePushMgr, which queues and handles it. Any other
 * action, including the client id one, has no effect.
 */
package com.up366.judicial.logic.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import com.igexin.sdk.PushManager;
import com.up366.common.log.Logger;
import com.up366.judicial.Up366Application;
import com.up366.judicial.logic.service.ContextMgr;

public class MessagePushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Logger.debug("GetuiSdkDemo onReceive() action=" + bundle.getInt("action"));
        switch (bundle.getInt("action")) {
            case 10001:
                // 获取透传数据
                //收到一条消息的sound
                Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(Up366Application.getGlobalContext(), notification);
                r.play();
                byte[] payload = bundle.getByteArray("payload");
                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");

                // 第三方回执调用接口
                boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
                Logger.debug("第三方回执接口调用" + (result ? "成功" : "失败"));

                if (payload != null) {
                    // Decodes with the platform default charset, and only when a payload is
                    // present.
                    String data = new String(payload);
                    ContextMgr.getService(IMessagePushMgr.class).addMessagePush(data);
                }
                break;
            case 10002:
                // 获取ClientID(CID)
                bundle.getString("clientid");
                break;
            default:
                break;
        }
    }
}
