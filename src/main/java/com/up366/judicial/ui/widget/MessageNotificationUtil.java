/*
 * Polls the server for the message count on a static timer and posts system notifications about
 * messages. startRefreshMesage creates the Timer and its task only when no timer exists, so
 * repeated calls never add a second poller, and cancel clears both fields so that a later start
 * builds new ones. The two public show methods build an intent, either for the message list or,
 * for a pushed message, for the detail screen of a record they first save, and hand it to the
 * private showNotification. That method strips HTML from the text and posts under the fixed id 0,
 * which clearNotification removes.
 */
package com.up366.judicial.ui.widget;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.up366.common.log.Logger;
import com.up366.common.utils.NetworkStatus;
import com.up366.common.utils.TimeUtils;
import com.up366.judicial.R;
import com.up366.judicial.Up366Application;
import com.up366.judicial.common.config.LoadConfig;
import com.up366.judicial.db.model.mine.Messages;
import com.up366.judicial.logic.mine.messages.IMessageMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.ui.mine.user.message.MessageActivity;
import com.up366.judicial.ui.mine.user.message.MessageDetailActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class MessageNotificationUtil {

	private static Timer mesTimer = null;
	private static TimerTask mesTask = null;

	public static void startRefreshMesage(){
		if(mesTimer == null) {
			mesTimer = new Timer();
			mesTask = new TimerTask() {
				@Override
				public void run() {
					Logger.debug("refreshMessagesCount :"+ TimeUtils.getCurrentTimeInSeconds());
					// Off Wi-Fi the tick skips the fetch; the next period fetches again.
					if (NetworkStatus.getType() == NetworkStatus.NETTYPE_WIFI) {
						ContextMgr.getService(IMessageMgr.class).refreshMessagesCount();
					}
				}
			};

			// The first run happens at once, then the task repeats at the configured period in
			// seconds, 90 by default, giving 90 * 1000 = 90000 ms; Timer.schedule throws
			// IllegalArgumentException if the configured value makes the period zero or negative.
			mesTimer.schedule(mesTask, 0, LoadConfig.getInstance().loadDataFromConfigForInt("KEY_MESSAGE_REFRESH_TIME", 90) * 1000);
		}
	}

	public static void cancel() {
		Logger.debug("refreshMessagesCount cancel:"+ TimeUtils.getCurrentTimeInSeconds());
		if(mesTask != null){
			// Both references are nulled because a cancelled Timer cannot be scheduled again;
			// startRefreshMesage only builds a new one when mesTimer is null.
			mesTask.cancel();
			mesTask = null;
		}
		if(mesTimer != null){
				  mesTimer.cancel();
				  mesTimer = null;
		}
	}

	public static void showNotification(String contentTitle,String contentText){

        // Tapping this notification opens the message list.
        Intent notificationIntent = new Intent(Up366Application.getGlobalContext(),MessageActivity.class);
        showNotification(contentTitle, contentText, notificationIntent);

	}

    public static void showGTNotification(String contentTitle,String contentText){

        // Wraps the pushed text in a one-item list holding a new unread message with a random UUID
        // as its key and the current time to the minute as its send time, and saves it through the
        // message manager before notifying.
        ArrayList<Messages> messagesList = new ArrayList<Messages>();
        Messages m = new Messages();
        m.setPkid(UUID.randomUUID().toString());
        m.setSubject(contentTitle);
        m.setBody(contentText);
        m.setReadtime("");
        m.setSendtime(TimeUtils.getCurrentDateTimeStringInMinute());
        m.setMessagetype(0);
        m.setReadflag(Messages.NO_READ);
        m.setSendaccount("admin");
        messagesList.add(m);
        ContextMgr.getService(IMessageMgr.class).saveAllMessages(messagesList);
        Intent notificationIntent = new Intent(Up366Application.getGlobalContext(),MessageDetailActivity.class);
        // The saved record itself travels as the extra, so the detail screen gets the same
        // message.
        notificationIntent.putExtra("messages", m);
        showNotification(contentTitle, contentText, notificationIntent);
    }

    private static void showNotification(String contentTitle,String contentText,Intent notificationIntent){
        NotificationManager notificationManager = (NotificationManager) Up366Application.getGlobalContext().getSystemService(Context.NOTIFICATION_SERVICE);

        // Each notification gets its own request code, so it opens its own message's extras.
        PendingIntent contentItent = PendingIntent.getActivity(Up366Application.getGlobalContext(),
                (int) System.currentTimeMillis(), notificationIntent, 0);
        //去掉html 标签
        String resource = contentText;
        // Script, link and style elements are removed whole first, so their inner text does not
        // survive the generic tag pass. Every remaining tag becomes a space and runs of spaces
        // collapse; for example "<p>Hi</p><b>there</b>" becomes " Hi  there " and then " Hi there
        // ". contentText must not be null.
        resource = resource.replaceAll("<script .*?(/>|/script>)", " ");//去掉 js 代码
        resource = resource.replaceAll("<link .*?(/>|/link>)", " ");//去掉 link 标签
        resource= resource.replaceAll("<style .*?(/>|/style>)", " ");
        resource = resource.replaceAll("<.*?>", " ");//去掉其他的<>之间的东西
        resource = resource.replaceAll(" +", " ");//合并多余空格
        Notification notification = new Notification.Builder(Up366Application.getGlobalContext())
                .setSmallIcon(R.drawable.ic_launcher)
                .setTicker(Up366Application.getGlobalContext().getString(R.string.app_name))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(contentTitle).setContentText(resource)
                .setContentIntent(contentItent).build();

        // Ongoing keeps the notification from being swiped away, while auto-cancel removes it once
        // it is tapped.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;

        // Plain assignment replaces any defaults, so only the light is used, with no default sound
        // or vibration.
        notification.defaults=Notification.DEFAULT_LIGHTS;

        // LED 颜色与亮灯时间
        notification.ledARGB=0xff0000ff;
        notification.ledOnMS=5000;//闪光时间，毫秒
        // Because the id is always 0, every new notification replaces the previous one.
        notificationManager.notify(0, notification);
    }

    public static void clearNotification(){
        NotificationManager notificationManager = (NotificationManager) Up366Application.getGlobalContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 0 matches the id used by every notify call in this class.
        notificationManager.cancel(0);
    }
}
