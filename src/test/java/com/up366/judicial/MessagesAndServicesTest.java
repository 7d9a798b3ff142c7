/*
 * Drives the app end to end under Robolectric against a local HTTP server. It covers the message
 * centre, the message refresh tied to login and Wi-Fi, push broadcasts, joining a class by
 * invitation code, share content, the start-up version check and enter-log statistics. Each test
 * clicks through real activities, then polls with AppHarness.pumpUntil until the asynchronous work
 * lands. It then checks widgets, stored Messages rows, toasts, notifications or what the server
 * recorded. setUp starts a server and resets the managers to a logged-out process, and tearDown
 * stops the server; the helpers at the end log in, open screens, send push broadcasts and query
 * the server directly.
 */
package com.up366.judicial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.up366.common.log.LogLevel;
import com.up366.common.log.Logger;
import com.up366.judicial.common.config.LoadConfig;
import com.up366.judicial.db.model.mine.Messages;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.mine.messages.IMessageMgr;
import com.up366.judicial.logic.service.BaseMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.ui.MainVKActivity;
import com.up366.judicial.ui.mine.user.classes.JoinClassActivity;
import com.up366.judicial.ui.mine.user.classes.JoinClassTipActivity;
import com.up366.judicial.ui.mine.user.message.MessageActivity;
import com.up366.judicial.ui.mine.user.message.MessageDetailActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;
import localserver.Backend;
import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10, jobs 17-20, 22, 23: messages, joining a class, push, share, version check, statistics. */
@RunWith(RobolectricTestRunner.class)
public class MessagesAndServicesTest {

    /**
     * Used both to log the app in and to look up the server-side account whose messages and unread
     * state the tests check.
     */
    private static final String PHONE = "13800000000";
    /**
     * Not final: deleteRefusedByServerKeepsTheMessage replaces it mid-test by starting another
     * server.
     */
    private LocalServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // A new server per test, so the backend state (accounts, read flags, statistics,
        // latestVersion) starts over each time.
        server = AppHarness.startServer();
        app = RuntimeEnvironment.getApplication();
        // Makes any code that checks Environment.getExternalStorageState see mounted storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The managers and their databases outlive each test: start logged out.
        AppHarness.freshProcess(false);
    }

    @After
    public void tearDown() {
        // Static, so it stops whichever server is current, including one restarted during the
        // test.
        LocalServer.stop();
    }

    // ---- job 17: messages ----

    @Test
    public void messagesAreListedOpenedMarkedReadAndDeleted() throws Exception {
        // mainLoggedIn also deletes every stored message, so the centre opened below starts with
        // no local rows.
        MainVKActivity main = mainLoggedIn();
        // The server names this account's two messages "m1-" and "m2-" followed by its id; those
        // are the pkids the unread checks compare against.
        Backend.Account student = server.backend().account(PHONE);
        String first = "m1-" + student.id;
        String second = "m2-" + student.id;
        // The first visit finds no local rows and fetches them; the open list shows them when they land.
        MessageActivity messages = openMessages(main);
        ListView list = messages.findViewById(R.id.message_listView);
        // Waits up to 30 s for the fetch to fill the adapter with exactly the two messages.
        assertTrue(AppHarness.pumpUntil(() -> list.getAdapter().getCount() == 2, 30000));
        // With rows present the empty-state image must be hidden.
        assertEquals(View.GONE, messages.findViewById(R.id.image_no_record).getVisibility());
        String shown = AppHarness.texts(list);
        assertTrue(shown, shown.contains("欢迎使用") && shown.contains("学习提醒"));

        // Outside edit mode a row click opens the detail screen; AppHarness.launchNext builds the
        // activity that click started.
        shadowOf(list).performItemClick(0);
        MessageDetailActivity detail = AppHarness.launchNext();
        assertEquals("欢迎使用", ((TextView) detail.findViewById(R.id.message_subject)).getText().toString());
        // The body is checked through the WebView shadow's last loadDataWithBaseURL call, since a
        // WebView shows no text views.
        String body = shadowOf((WebView) detail.findViewById(R.id.message_body)).getLastLoadDataWithBaseURL().data;
        assertTrue(body, body.contains("欢迎加入法考学习"));
        // Opening the message marks it read on the server, asynchronously; unread() asks the
        // server itself rather than the local table.
        assertTrue(AppHarness.pumpUntil(() -> !unread(student).contains(first), 30000));
        // Only the first changed: the unopened second message is still unread.
        assertEquals(Collections.singletonList(second), unread(student));

        // Edit mode: check the second message, delete it after the confirmation; the refresh
        // that follows also shows a push message stored meanwhile.
        push("{\"code\":102,\"data\":\"<p>考试通知</p>\"}");
        // Enters edit mode, where a row click checks the row instead of opening it.
        messages.findViewById(R.id.message_title_edit).performClick();
        shadowOf(list).performItemClick(1);
        messages.findViewById(R.id.btn_message_clear).performClick();
        // Deleting asks for confirmation first; nothing is sent until the dialog's positive button
        // is pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refresh after deletion is what brings in the push message, titled 系统消息, so its
        // appearance marks the refresh as done.
        assertTrue(AppHarness.pumpUntil(() -> AppHarness.texts(list).contains("系统消息"), 30000));
        // The second message was the only unread one left, so deleting it empties the server's
        // unread list.
        assertTrue(unread(student).isEmpty());
        // Two rows: the first message plus the push one, with the deleted message gone.
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(AppHarness.texts(list).contains("欢迎使用"));
        // The title button reads 编辑 again, showing edit mode was left after the delete.
        assertEquals("编辑", ((TextView) messages.findViewById(R.id.message_title_edit)).getText().toString());
    }

    /**
     * On Wi-Fi a login starts the periodic message refresh at once; a logout stops it and clears
     * the notification. Off Wi-Fi its ticks skip the fetch, and the next one back on Wi-Fi fetches.
     */
    @Test
    public void loginStartsTheMessageRefreshAndLogoutStopsIt() throws Exception {
        // The active network at the start, restored in the finally block so later tests see it
        // again.
        NetworkInfo mobile = connectivity().getActiveNetworkInfo();
        // A connected Wi-Fi NetworkInfo, subtype 0; setNetwork switches the app between it and the
        // starting network.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                true, NetworkInfo.State.CONNECTED);
        // LoadConfig keeps its settings in a private properties field; the test swaps it by
        // reflection to shorten the refresh period and restores it afterwards.
        Field config = LoadConfig.class.getDeclaredField("properties");
        config.setAccessible(true);
        Properties shipped = (Properties) config.get(LoadConfig.getInstance());
        // Saved because the test raises the log level to debug to count refresh ticks in
        // ShadowLog.
        LogLevel level = Logger.LOG_LEVEL;
        AppHarness.setNetwork(wifi);
        try {
            mainLoggedIn();
            push("{\"code\":102,\"data\":\"<p>考试安排</p>\"}");
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            // A code 102 push posts exactly one notification while logged in.
            assertEquals(1, shadowOf(manager).getAllNotifications().size());
            AppHarness.pump(1000);   // the refresh this login started has landed
            BaseMgr messages = (BaseMgr) ContextMgr.getService(IMessageMgr.class);
            // Emptying the table means stored() reaching two later can only come from a new fetch.
            messages.deleteAll(Messages.class);
            IAuthMgr auth = ContextMgr.getService(IAuthMgr.class);
            auth.logout();
            // Logout must remove the notification the push posted.
            assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
            // The next login starts it again (a refresh left running would not be), fetching at once.
            auth.login(PHONE, "123456", true);
            // Two rows again proves the new login fetched straight away on Wi-Fi.
            assertTrue(AppHarness.pumpUntil(() -> stored() == 2, 30000));

            // On mobile data, with a refresh period of one second: ticks go by and fetch nothing.
            auth.logout();
            messages.deleteAll(Messages.class);
            AppHarness.setNetwork(mobile);
            // Built with the shipped properties as defaults, so only the refresh period is
            // overridden and every other key still resolves as shipped.
            Properties oneSecond = new Properties(shipped);
            oneSecond.setProperty(LoadConfig.KEY_MESSAGE_REFRESH_TIME, "1");
            config.set(LoadConfig.getInstance(), oneSecond);
            // Debug level is needed for the refreshMessagesCount lines to reach ShadowLog.
            Logger.LOG_LEVEL = LogLevel.LogLevelDebug;
            AppHarness.pump(1000);   // the app refuses the same service URL again within a second
            // Cleared so the count below only sees ticks from the login that follows.
            ShadowLog.clear();
            auth.login(PHONE, "123456", true);
            // At least two refreshMessagesCount lines show the periodic refresh is ticking while
            // on mobile data.
            assertTrue(AppHarness.pumpUntil(() -> ShadowLog.getLogs().stream()
                    .filter(entry -> entry.msg.contains("refreshMessagesCount :")).count() >= 2, 30000));
            // Those ticks stored nothing, so off Wi-Fi they skip the fetch.
            assertEquals(0, stored());
            AppHarness.setNetwork(wifi);
            // Back on Wi-Fi, a later tick fetches both messages without another login.
            assertTrue(AppHarness.pumpUntil(() -> stored() == 2, 30000));
        } finally {
            // Restores the shipped config, log level and network even if an assertion failed,
            // since they are shared by later tests.
            config.set(LoadConfig.getInstance(), shipped);
            Logger.LOG_LEVEL = level;
            AppHarness.setNetwork(mobile);
        }
    }

    /** A server that no longer knows the student answers -3: the row stays and the user is told why. */
    @Test
    public void deleteRefusedByServerKeepsTheMessage() throws Exception {
        MainVKActivity main = mainLoggedIn();
        // A code 101 push makes the app fetch the unread messages, giving two stored rows to try
        // to delete.
        push("{\"code\":101}");
        assertTrue(AppHarness.pumpUntil(() -> stored() == 2, 30000));
        MessageActivity messages = openMessages(main);
        ListView list = messages.findViewById(R.id.message_listView);
        assertTrue(AppHarness.pumpUntil(() -> list.getAdapter().getCount() == 2, 30000));
        // A freshly started server replaces the backend the app was talking to; the delete sent
        // below is expected to come back refused for an unknown user.
        server = AppHarness.startServer();
        messages.findViewById(R.id.message_title_edit).performClick();
        shadowOf(list).performItemClick(0);
        messages.findViewById(R.id.btn_message_clear).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The expected toast text comes from the app's own resources, not a literal.
        String refused = app.getString(R.string.pref_fail_no_user);
        // String.valueOf turns a missing toast into "null", so the poll keeps waiting instead of
        // throwing.
        assertTrue(AppHarness.pumpUntil(() -> refused.equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 30000));
        // The refused delete leaves both rows in the list.
        assertEquals(2, list.getAdapter().getCount());
        // an error reply that carries no message list saves nothing and keeps the stored ones
        ContextMgr.getService(IMessageMgr.class).onNewMsgJsonResponse("{\"code\":-3,\"info\":\"用户不存在\",\"result\":{\"code\":-3,\"info\":\"用户不存在\"}}");
        // Both rows are still stored after the -3 reply.
        assertEquals(2, stored());
    }

    // ---- job 18: join a class ----

    @Test
    public void joinClassByInvitationCodeFromMeTab() throws Exception {
        MainVKActivity main = mainLoggedIn();
        // Grade 3 is stored before joining; after the join the same value must still be in the
        // student preferences.
        ContextMgr.getService(IAuthMgr.class).updateStudentGradeId(3);   // a grade chosen before joining stays
        // The class entry on the Me tab opens the join-class screen.
        main.findViewById(R.id.menus_userinfo_class).performClick();
        JoinClassActivity join = AppHarness.launchNext();
        // The screen shows the logged-in student's name from the server account.
        assertEquals("测试学员", text(join, R.id.join_class_username));
        // The change button is pressed before an invitation code is typed and looked up.
        join.findViewById(R.id.join_class_change_btn).performClick();
        ((EditText) join.findViewById(R.id.join_class_invitation_editbox)).setText("100002");
        join.findViewById(R.id.join_class_find_btn).performClick();
        // The tip screen starts only after the server answers the lookup, hence the wait for a
        // started activity.
        JoinClassTipActivity tip = launchWhenStarted();
        assertEquals("法学院", text(tip, R.id.show_class_info_school_name));
        assertEquals("法考二班", text(tip, R.id.show_class_info_class_name));
        tip.findViewById(R.id.join_class_button).performClick();
        // Joining is asynchronous; the 加入成功 toast signals the server accepted it.
        assertTrue(AppHarness.pumpUntil(() -> "加入成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 30000));
        // The join screen, still open underneath, now shows school and class joined by a space.
        assertEquals("法学院 法考二班", text(join, R.id.join_class_user_org_info));
        // The cached student info carries the new class name.
        assertEquals("法考二班", ContextMgr.getService(IAuthMgr.class).getStudentInfo().getClassName());
        // -1 as the default tells a missing key apart from the stored grade.
        assertEquals(3, app.getSharedPreferences("com.up366.judicial.student", Context.MODE_PRIVATE).getLong("gradeid", -1));
        // The tip screen closes itself after a successful join.
        assertTrue(AppHarness.pumpUntil(tip::isFinishing, 30000));
    }

    /** An empty code sends nothing; an unknown one shows the server's reason and no way to join. */
    @Test
    public void joinClassRefusesEmptyAndUnknownCodes() throws Exception {
        mainLoggedIn().findViewById(R.id.menus_userinfo_class).performClick();
        JoinClassActivity join = AppHarness.launchNext();
        join.findViewById(R.id.join_class_change_btn).performClick();
        // With an empty box the lookup is refused locally with a toast and no tip screen starts.
        join.findViewById(R.id.join_class_find_btn).performClick();
        assertEquals("请输入班级邀请码", ShadowToast.getTextOfLatestToast());
        ((EditText) join.findViewById(R.id.join_class_invitation_editbox)).setText("999999");
        join.findViewById(R.id.join_class_find_btn).performClick();
        JoinClassTipActivity tip = launchWhenStarted();
        // For an unknown code the server's reason is shown in the school-name field.
        assertEquals("邀请码对应的班级不存在", text(tip, R.id.show_class_info_school_name));
        // The join button stays disabled, so there is no way to join a class that does not exist.
        assertFalse(tip.findViewById(R.id.join_class_button).isEnabled());
    }

    // ---- job 19: push ----

    /** Two system pushes in a row: the notification shown opens the latest message, not the first, and marks it read. */
    @Test
    public void pushNotificationOpensItsOwnMessage() throws Exception {
        // Pushed while logged out; these tests never log in here.
        push("{\"code\":102,\"data\":\"<p>考试安排</p>\"}");
        push("{\"code\":102,\"data\":\"<p>缴费通知</p>\"}");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // The second push replaces the first notification instead of adding one.
        assertEquals(1, shown.size());
        Notification notification = shown.get(0);
        assertEquals("系统消息", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The notification text is the HTML body's text with a space on each side.
        assertEquals(" 缴费通知 ", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Firing the content intent starts the detail activity, which launchNext then builds.
        notification.contentIntent.send();
        MessageDetailActivity detail = AppHarness.launchNext();
        String body = shadowOf((WebView) detail.findViewById(R.id.message_body)).getLastLoadDataWithBaseURL().data;
        // The detail shows the second push only, so the intent carries the latest message.
        assertTrue(body, body.contains("缴费通知") && !body.contains("考试安排"));
        // The detail activity receives the message as a serializable extra under "messages".
        String pkid = ((Messages) detail.getIntent().getSerializableExtra("messages")).getPkid();
        // Opening it sets the stored row's readflag to 1.
        assertEquals(1, ((BaseMgr) ContextMgr.getService(IMessageMgr.class)).findById(Messages.class, pkid).getReadflag());
    }

    /** Code 101 fetches the unread messages, so the message centre lists them on its first visit. */
    @Test
    public void pushRefreshFetchesUnreadMessages() throws Exception {
        MainVKActivity main = mainLoggedIn();
        push("{\"code\":101}");
        // Code 101 fetches from the server and stores both unread messages before the centre is
        // opened.
        assertTrue(AppHarness.pumpUntil(() -> stored() == 2, 30000));
        MessageActivity messages = openMessages(main);
        ListView list = messages.findViewById(R.id.message_listView);
        // The first visit lists the fetched rows.
        assertTrue(AppHarness.pumpUntil(() -> list.getAdapter().getCount() == 2, 30000));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Unlike code 102, a 101 push posts no notification.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    // ---- job 20: share ----

    @Test
    public void shareFromShelfHeaderCarriesTextAndLink() throws Exception {
        // Not logged in: the share button here is the one on the logged-out shelf header.
        MainVKActivity main = Robolectric.buildActivity(MainVKActivity.class).setup().get();
        AppHarness.pump(300);
        main.findViewById(R.id.title_share_button_login).performClick();
        // The content map of the last share dialog shown, holding the text, title, links and the
        // customize callback.
        Map<String, Object> share = OnekeyShare.getLastShown().getContent();
        // The share link points at the local server, on the port it listens on.
        String link = "http://127.0.0.1:18366/share";
        assertEquals(app.getString(R.string.share_content1), share.get("text"));
        assertEquals(app.getString(R.string.share), share.get("title"));
        assertEquals(link, share.get("url"));
        assertEquals(link, share.get("titleUrl"));
        // Sina Weibo alone gets the link appended to the text.
        Platform.ShareParams weibo = customize(share, "SinaWeibo");
        assertEquals(app.getString(R.string.share_content1) + link, weibo.getText());
        // Other platforms get no text set by the callback.
        assertNull(customize(share, "Wechat").getText());
    }

    // ---- job 22: version check ----

    @Test
    public void versionCheckAtStartOffersOnlyANewerVersion() throws Exception {
        // The server keeps no record of version checks; its request log shows the check arrived.
        PrintStream out = System.out;
        // The server prints each request to standard output; capturing it is the only way to see
        // the check arrived.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Autoflush is on, so each request line reaches the buffer as soon as it is printed.
        System.setOut(new PrintStream(log, true, "UTF-8"));
        try {
            // Runs a full activity lifecycle; the check must still reach the server after the
            // activity is destroyed.
            Robolectric.buildActivity(MainVKActivity.class).setup().pause().stop().destroy();
            // Advances the main looper clock 1.5 s so delayed start-up work runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            assertTrue(AppHarness.pumpUntil(() -> log.toString("UTF-8").contains("GET /checkAppVersion [local_version"), 30000));
            // Gives the answer time to come back and, if it were newer, to show a dialog.
            AppHarness.pump(500);
        } finally {
            System.setOut(out);
        }
        // The server's version is not newer than the app's, so no update dialog appears.
        assertNull(ShadowDialog.getLatestDialog());

        // A newer version: its dialog, then OK downloads the file, which is not signed like the app.
        server.backend().latestVersion = 2;
        Robolectric.buildActivity(MainVKActivity.class).setup();
        assertTrue(AppHarness.pumpUntil(() -> ShadowDialog.getLatestDialog() != null, 30000));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the server's release text followed by the update prompt.
        assertEquals("新版本已发布：练习与解析加载更快，修正了已知问题。\n请进行更新...", shadowOf(dialog).getMessage().toString());
        // OK starts downloading the package from the server.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(AppHarness.pumpUntil(() -> app.getString(R.string.downloading_failed).equals(ShadowToast.getTextOfLatestToast()), 30000));
        // The download is rejected because its signature does not match the app's.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(entry -> entry.msg.contains("apk signature does not match")));
        // The rejected file is not left in the app's files directory.
        assertFalse(new File(app.getFilesDir(), "up366mobile.apk").exists());
    }

    // ---- job 23: statistics ----

    @Test
    public void enterLogFromShelfReachesServer() throws Exception {
        // Logged out, as the NOT-LOGIN-USER uuid below relies on.
        MainVKActivity main = Robolectric.buildActivity(MainVKActivity.class).setup().get();
        AppHarness.pump(300);
        main.findViewById(R.id.main_book_shelf_login).performClick();
        // Advances the main looper 3 s so the delayed statistics upload runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Exactly one enter log with this ext, so the click was sent once.
        assertTrue(AppHarness.pumpUntil(() -> enterLogs("{enterbtn:1}").size() == 1, 30000));
        Map<String, String> entry = enterLogs("{enterbtn:1}").get(0);
        // Enter type 95 belongs to the shelf's login button.
        assertEquals("95", entry.get("enterType"));
        // Logs made while logged out carry NOT-LOGIN-USER in place of a student uuid.
        assertEquals("NOT-LOGIN-USER", entry.get("student_uuid"));
        assertEquals("4", entry.get("type"));
        // versionNo is sent as "1".
        assertEquals("1", entry.get("versionNo"));
    }

    /** A log made offline stays queued and goes out, oldest first, with the next one made online. */
    @Test
    public void enterLogMadeOfflineIsSentBeforeTheNextOne() throws Exception {
        MainVKActivity main = Robolectric.buildActivity(MainVKActivity.class).setup().get();
        AppHarness.pump(300);
        ConnectivityManager connectivity = connectivity();
        // Kept so the same network can be put back after the offline click.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // No active network: the click below cannot be sent.
        AppHarness.setNetwork(null);
        main.findViewById(R.id.main_book_shelf_login).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        AppHarness.pump(300);
        // Nothing reached the server while offline, so the log stayed queued.
        assertTrue(enterLogs("{enterbtn:1}").isEmpty());
        // Restored through the shadow directly, back to the network from the start.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The register button records a second log, with ext {registerbtn:1}.
        main.findViewById(R.id.main_book_shelf_register).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Once the register log arrives, the queued one must have gone too.
        assertTrue(AppHarness.pumpUntil(() -> enterLogs("{registerbtn:1}").size() == 1, 30000));
        List<Map<String, String>> sent = server.backend().statistics();
        // The queued log arrived exactly once, not duplicated by the retry.
        assertEquals(1, enterLogs("{enterbtn:1}").size());
        // Position in the server's received list shows the offline log was sent first.
        assertTrue(sent.indexOf(enterLogs("{enterbtn:1}").get(0)) < sent.indexOf(enterLogs("{registerbtn:1}").get(0)));
        // Enter type 97 belongs to the shelf's register button.
        assertEquals("97", enterLogs("{registerbtn:1}").get(0).get("enterType"));
    }

    // ---- helpers ----

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** The enter logs the server received with this ext (earlier tests may leave others queued). */
    private List<Map<String, String>> enterLogs(String ext) {
        // Filters on ext so logs queued by earlier tests in this process do not change the counts.
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> entry : server.backend().statistics()) {
            if (ext.equals(entry.get("ext"))) {
                found.add(entry);
            }
        }
        return found;
    }

    /**
     * Builds the main screen, logs in, waits for auth, empties the message table and switches to
     * the Me tab, where the message and class entries are.
     */
    private MainVKActivity mainLoggedIn() throws Exception {
        MainVKActivity main = Robolectric.buildActivity(MainVKActivity.class).setup().get();
        IAuthMgr auth = ContextMgr.getService(IAuthMgr.class);
        auth.login(PHONE, "123456", true);
        // Login is asynchronous; isAuthed turning true marks the server's reply as handled.
        assertTrue(AppHarness.pumpUntil(() -> auth.getAuthInfo().isAuthed(), 30000));
        ((BaseMgr) ContextMgr.getService(IMessageMgr.class)).deleteAll(Messages.class);
        main.findViewById(R.id.bottom_menu_layout_me).performClick();
        // Lets the tab switch settle before callers click into it.
        AppHarness.pump(300);
        return main;
    }

    /** How many messages are stored (none while their table is not yet made). */
    private static int stored() {
        // findAll gives null while the table does not exist yet, which is counted as zero.
        List<Messages> found = ((BaseMgr) ContextMgr.getService(IMessageMgr.class)).findAll(Messages.class);
        return found == null ? 0 : found.size();
    }

    private MessageActivity openMessages(MainVKActivity main) throws Exception {
        main.findViewById(R.id.menus_userinfo_message_center_button).performClick();
        // Builds the MessageActivity that the message centre button started.
        MessageActivity messages = AppHarness.launchNext();
        AppHarness.pump(300);
        return messages;
    }

    private <T extends Activity> T launchWhenStarted() throws Exception {
        // peekNextStartedActivity looks without consuming, so launchNext can still take that
        // intent.
        assertTrue(AppHarness.pumpUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 30000));
        return AppHarness.launchNext();
    }

    /**
     * Sends the broadcast the push receiver listens for, with the payload as UTF-8 bytes, then
     * pumps briefly so the receiver runs.
     */
    private void push(String payload) {
        // The device's notification sound, which the receiver plays first.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The action name the app's push receiver is registered for.
        Intent intent = new Intent("com.igexin.sdk.action.com.up366.judicial");
        // Action 10001 carries a payload; the receiver reads the bytes under "payload" as its
        // JSON.
        intent.putExtra("action", 10001);
        intent.putExtra("payload", payload.getBytes(StandardCharsets.UTF_8));
        app.sendBroadcast(intent);
        // 40 ms lets the receiver store the message and post any notification before the caller
        // checks.
        AppHarness.pump(40);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Calls the share's customize callback with a Platform that only reports a name, returning the
     * params the callback filled in.
     */
    private static Platform.ShareParams customize(Map<String, Object> share, String name) {
        Platform.ShareParams params = new Platform.ShareParams();
        ((ShareContentCustomizeCallback) share.get("shareContentCustomizeCallback")).onShare(new Platform() {
            @Override
            public String getName() {
                return name;
            }
        }, params);
        return params;
    }

    /** The ids of the student's unread messages, as the server itself answers them. */
    private List<String> unread(Backend.Account student) throws Exception {
        // Reads the unread list straight from the server, bypassing the app; each message under
        // msgList.msg gives its pkid.
        List<String> ids = new ArrayList<>();
        try (InputStream in = new URL("http://127.0.0.1:" + server.port()
                + "/findUnreadMsgList?student_uuid=" + student.uuid).openStream()) {
            JSONObject reply = JSON.parseObject(in, JSONObject.class);
            for (Object message : reply.getJSONObject("msgList").getJSONArray("msg")) {
                ids.add(((JSONObject) message).getString("pkid"));
            }
        }
        return ids;
    }
}
