/*
 * Drives the start-up, account and password-reset screens under Robolectric against a local
 * server, and reads results from the backend's own records. These include accounts, SMS codes and
 * statistics logs. setUp starts the server, keeps its backend, starts a fresh app state and waits
 * until the service list gives a login address, so every test begins able to log in. The helpers
 * click and pump, type by setting text directly, and wait on conditions through
 * AppHarness.pumpUntil. waitForStatistic first advances the main looper 3 s and then scans the
 * backend's statistics for a record with the given enterType. Several steps pump a second between
 * requests because the app refuses a repeated service URL within one second.
 */
package com.up366.judicial;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.up366.judicial.common.http.HttpMgrUtils;
import com.up366.judicial.logic.mine.authlogin.AuthInfo;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.ui.MainVKActivity;
import com.up366.judicial.ui.mine.login.LoginActivity;
import com.up366.judicial.ui.mine.lostpwd.EmailLostPwdActivity;
import com.up366.judicial.ui.mine.lostpwd.PhoneLostPwdActivity;
import com.up366.judicial.ui.mine.register.RealActivity;
import com.up366.judicial.ui.mine.register.RegisterActivity;
import com.up366.judicial.ui.welcome.SplashActivity;
import com.up366.judicial.ui.widget.CustomDialog;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import localserver.Backend;
import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1-5 of issue 10: start, log in / auto-login / log out, register, password reset by phone
 * and by e-mail; then the refusals and form checks these rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

    private static final String PHONE = "13800000000"; // the seed account (stubs/data/accounts.json)
    /**
     * Password of the seed account.
     */
    private static final String PWD = "123456";

    /**
     * The Robolectric application, used to start activities and read strings and preferences.
     */
    private Application app;
    /**
     * The local server's backend, read for accounts, SMS codes and statistics logs.
     */
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = AppHarness.startServer().backend();
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHarness.freshProcess(false);
        // Every test starts only once a login address is known, so logins never fail for want of
        // the service list.
        waitFor(() -> HttpMgrUtils.getServiceAddress("login") != null);
    }

    @After
    public void tearDown() {
        LocalServer.stop();
    }

    // ---- the jobs ----

    @Test
    public void launcherOpensMainScreenWithItsTabsAndStartsTheService() throws Exception {
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity splash = AppHarness.launchNext();
        assertTrue(splash instanceof SplashActivity);
        // The splash starts the service as it comes up.
        assertEquals(Up366Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Four seconds of main looper time let the splash's delayed step run and start the main
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        MainVKActivity main = AppHarness.launchNext();
        assertTrue(splash.isFinishing());
        String tabs = AppHarness.texts(main.findViewById(R.id.bottom_menu_layout_flipbook).getRootView());
        assertTrue(tabs, tabs.contains("我的教材") && tabs.contains("公共课") && tabs.contains("个人信息"));
        // Opening the me tab while logged out shows the no-login view and disables that tab's own
        // button.
        click(main, R.id.bottom_menu_layout_me);
        assertTrue(shown(main, R.id.menus_userinfo_no_login));
        assertFalse(main.findViewById(R.id.bottom_menu_layout_me).isEnabled());
    }

    @Test
    public void backOnTheSplashOpensNoMainScreenAfterIt() throws Exception {
        app.startActivity(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Activity splash = AppHarness.launchNext();
        splash.onBackPressed();
        assertTrue(splash.isFinishing());
        // After back, the same 4 s pass without any activity being started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void logInFromTheMeTabThenLogOut() throws Exception {
        app.startActivity(new Intent(app, MainVKActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        MainVKActivity main = AppHarness.launchNext();
        click(main, R.id.bottom_menu_layout_me);
        click(main, R.id.menus_userinfo_login_button);
        LoginActivity login = AppHarness.launchNext();
        type(login, R.id.login_username, PHONE);
        type(login, R.id.login_password, PWD);
        click(login, R.id.login_button);
        waitFor(login::isFinishing);
        // The login screen closing brings back the one main screen already shown, not a new one.
        assertSame(main, AppHarness.launchNext()); // the one main screen, brought forward
        assertTrue(login.isDestroyed());
        waitForStatistic("95", "");
        AppHarness.pump(2000);
        // After another 2 s, exactly one matching record exists, so the login is counted once.
        assertEquals(1, backend.statistics().stream().filter(log -> "95".equals(log.get("enterType")) && log.get("ext").isEmpty()).count());
        assertTrue(shown(main, R.id.menus_userinfo_has_login));
        assertEquals("测试学员", text(main, R.id.menus_userinfo_username));

        // Read before logging out, because the logout record is matched on this uuid in its ext.
        String uuid = backend.account(PHONE).uuid;
        click(main, R.id.menus_userinfo_loginout);
        assertTrue(shown(main, R.id.main_book_shelf_no_login));
        assertTrue(shown(main, R.id.menus_userinfo_no_login));
        waitForStatistic("94", uuid);
    }

    @Test
    public void storedLoginLogsInAgainAtAFreshStartOnceTheServiceListLoads() throws Exception {
        // The login passes true, and its stored uuid is what the fresh start is expected to log in
        // with.
        ContextMgr.getService(IAuthMgr.class).login(PHONE, PWD, true);
        String uuid = backend.account(PHONE).uuid; // stored last, after the login itself
        waitFor(() -> uuid.equals(app.getSharedPreferences("com.up366.judicial.student", 0).getString("studentUuid", "")));
        assertEquals(uuid, waitForStatistic("95", "").get("student_uuid")); // recorded under the new student
        // The fresh start passes true where setUp passes false; the main screen built next is then
        // expected to log in again.
        AppHarness.freshProcess(true);
        Robolectric.buildActivity(MainVKActivity.class).setup();
        // A record with enterType 96 is awaited as the sign of the repeated login.
        waitForStatistic("96", "");
    }

    @Test
    public void registerByPhoneWithTheSmsCode() throws Exception {
        MainVKActivity main = Robolectric.buildActivity(MainVKActivity.class).setup().get();
        click(main, R.id.main_book_shelf_register);
        RegisterActivity reg = AppHarness.launchNext();
        type(reg, R.id.reg_text_telphone, "13900000001");
        click(reg, R.id.reg_btn_getactivecode);
        waitFor(() -> app.getString(R.string.regidit_activecode_send).equals(ShadowToast.getTextOfLatestToast()));
        // The code is read from the backend, so the test types exactly what the server issued for
        // the number.
        type(reg, R.id.reg_text_activecode, backend.smsCode("13900000001"));
        type(reg, R.id.reg_text_realname, "李四");
        type(reg, R.id.reg_text_pwd, "abcd");
        click(reg, R.id.regidit_button);
        waitFor(reg::isFinishing);
        assertTrue(shown(main, R.id.main_book_shelf_has_login));
        click(main, R.id.bottom_menu_layout_me);
        assertEquals("李四", text(main, R.id.menus_userinfo_username));
        assertNotNull(backend.account("13900000001"));
    }

    @Test
    public void registerByEmailAndOpenTheAgreement() throws Exception {
        MainVKActivity main = Robolectric.buildActivity(MainVKActivity.class).setup().get();
        click(main, R.id.main_book_shelf_register);
        RegisterActivity reg = AppHarness.launchNext();
        TextView deal = reg.findViewById(R.id.regidit_text_deal);
        ((Spanned) deal.getText()).getSpans(0, deal.length(), ClickableSpan.class)[0].onClick(deal);
        RealActivity real = AppHarness.launchNext();
        assertEquals("file:///android_asset/agreement.html",
                shadowOf((WebView) real.findViewById(R.id.real_webView)).getLastLoadedUrl());

        // Switching to the e-mail form hides the SMS code row. The same input field then takes the
        // e-mail address.
        click(reg, R.id.register_change);
        assertFalse(shown(reg, R.id.reg_layout_active1));
        type(reg, R.id.reg_text_telphone, "wang@example.com");
        type(reg, R.id.reg_text_realname, "王五");
        type(reg, R.id.reg_text_pwd, "abcd");
        click(reg, R.id.regidit_button);
        waitFor(reg::isFinishing);
        assertTrue(shown(main, R.id.main_book_shelf_has_login));
        assertNotNull(backend.account("wang@example.com"));
    }

    @Test
    public void resetPasswordByPhoneThenLoggedIn() throws Exception {
        PhoneLostPwdActivity reset = lostPassword(R.id.pop_phone_btn);
        type(reset, R.id.lost_telphone, PHONE);
        click(reset, R.id.send_reset_code);
        // The dialog text is the send-code message, a space, and the phone number.
        confirmDialog(app.getString(R.string.lost_send_code_to_phone) + " " + PHONE);
        waitFor(() -> shown(reset, R.id.check_layout));
        assertEquals(PHONE, text(reset, R.id.check_phone));
        // Two presses during the countdown both leave the screen open.
        click(reset, R.id.reset_title_back); // refused during the countdown, each time
        click(reset, R.id.reset_title_back);
        assertFalse(reset.isFinishing());
        AppHarness.pump(1000); // the app refuses the same service URL again within a second
        click(reset, R.id.resend_code);
        // The resend button hides while its countdown runs.
        waitFor(() -> !shown(reset, R.id.resend_code));
        AppHarness.pump(6000); // one countdown, a tick a second, not two (two would be near 49)
        String tip = text(reset, R.id.get_check_code_tip);
        // Only the digits of the tip are kept: a tip reading 54 passes, one reading 49 fails.
        assertTrue(tip, Integer.parseInt(tip.replaceAll("\\D", "")) >= 52);
        type(reset, R.id.phone_code, backend.smsCode(PHONE));
        click(reset, R.id.check_validate);
        waitFor(() -> shown(reset, R.id.reset_layout));
        // Passing the code swaps the check layout for the reset layout.
        assertFalse(shown(reset, R.id.check_layout));
        type(reset, R.id.new_pwd, "654321");
        type(reset, R.id.new_again_pwd, "654321");
        click(reset, R.id.reset_login);
        confirmDialog(app.getString(R.string.lost_success));
        waitFor(reset::isFinishing);
        AuthInfo auth = ContextMgr.getService(IAuthMgr.class).getAuthInfo();
        assertTrue(auth.isAuthed());
        // After the reset, the app is logged in with the new password.
        assertEquals("654321", auth.getPassword());
    }

    @Test
    public void resetPasswordByEmail() throws Exception {
        assertTrue(AppHarness.registerByEmail(backend, "zhao@example.com", "abcd", "赵六"));

        EmailLostPwdActivity reset = lostPassword(R.id.pop_email_btn);
        // An address with no dot after the @ is refused locally, before any request.
        type(reset, R.id.lost_email, "zhao@example");
        click(reset, R.id.send_reset_code);
        assertEquals("邮箱地址非法，请重新输入！！！", ShadowToast.getTextOfLatestToast());
        type(reset, R.id.lost_email, "zhao@example.com"); // corrected, sent again
        click(reset, R.id.send_reset_code);
        waitFor(() -> shown(reset, R.id.check_layout));
    }

    // ---- refusals and form checks ----

    @Test
    public void loginRefusals() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.login_button);
        // An empty form is refused with the missing-username toast.
        assertEquals(app.getString(R.string.login_no_username), ShadowToast.getTextOfLatestToast());

        String prefix = app.getString(R.string.login_failed_prefix);
        type(login, R.id.login_username, PHONE);
        type(login, R.id.login_password, "wrong");
        click(login, R.id.login_button);
        waitForToast(prefix + app.getString(R.string.login_failed_wrong_info));
        assertFalse(ContextMgr.getService(IAuthMgr.class).getAuthInfo().isAuthed());

        // With the server stopped, a correct password gets the service-error toast and the login
        // screen stays open.
        LocalServer.stop();
        type(login, R.id.login_password, PWD);
        click(login, R.id.login_button);
        waitForToast(prefix + app.getString(R.string.login_failed_service_error));
        assertFalse(login.isFinishing());
    }

    @Test
    public void registerRefusals() throws Exception {
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        // a number the app's check refuses (the server would issue it a code)
        type(reg, R.id.reg_text_telphone, "10000000000");
        click(reg, R.id.reg_btn_getactivecode);
        assertEquals(app.getString(R.string.regidit_tip_telphone), ShadowToast.getTextOfLatestToast());
        AppHarness.pump(300);
        // After a short pump, no SMS code exists for the number, so no request reached the server.
        assertNull(backend.smsCode("10000000000"));

        // a registered number: the countdown stops
        TextView getCode = reg.findViewById(R.id.reg_btn_getactivecode);
        type(reg, R.id.reg_text_telphone, PHONE);
        click(reg, R.id.reg_btn_getactivecode);
        waitForToast(app.getString(R.string.regidit_activecode_error_repeated));
        // The refused number stops the countdown: the button is enabled again and shows its
        // original label.
        assertTrue(getCode.isEnabled());
        assertEquals(app.getString(R.string.regidit_getactivecode), getCode.getText().toString());

        // a short password and no code: each reason on its own line
        type(reg, R.id.reg_text_realname, "张三");
        type(reg, R.id.reg_text_pwd, "ab");
        click(reg, R.id.regidit_button);
        // Both reasons appear in one toast, password length first, joined by a newline.
        assertEquals(app.getString(R.string.regidit_pwd_length_error) + "\n" + app.getString(R.string.regidit_activecode_error),
                ShadowToast.getTextOfLatestToast());

        // the server's reason for a refused registration
        type(reg, R.id.reg_text_activecode, "1234");
        type(reg, R.id.reg_text_pwd, "abcd");
        click(reg, R.id.regidit_button);
        // The server's own reason follows the app's error prefix.
        waitForToast(app.getString(R.string.regidit_error_prefix) + "该账号已注册");

        // every invalid field of the e-mail form in one toast, nothing registered
        click(reg, R.id.register_change);
        type(reg, R.id.reg_text_telphone, "not-an-email");
        type(reg, R.id.reg_text_realname, "Tom");
        type(reg, R.id.reg_text_pwd, "ab");
        click(reg, R.id.regidit_button);
        String toast = ShadowToast.getTextOfLatestToast();
        for (int id : new int[] {R.string.regidit_email_error, R.string.regidit_realname_china, R.string.regidit_pwd_length_error}) {
            // Each of the three reasons must appear somewhere in the one toast; their order is not
            // checked.
            assertTrue(toast, toast.contains(app.getString(id)));
        }
        AppHarness.pump(300);
        // No account exists for the refused address.
        assertNull(backend.account("not-an-email"));
    }

    @Test
    public void passwordResetRefusalsShowTheServersReason() throws Exception {
        PhoneLostPwdActivity reset = Robolectric.buildActivity(PhoneLostPwdActivity.class).setup().get();
        type(reset, R.id.lost_telphone, PHONE);
        click(reset, R.id.send_reset_code);
        // null skips the message check and only confirms.
        confirmDialog(null);
        waitFor(() -> shown(reset, R.id.check_layout));
        // Appending a digit to the issued code makes it wrong while keeping it well formed.
        type(reset, R.id.phone_code, backend.smsCode(PHONE) + "0");
        click(reset, R.id.check_validate);
        waitForToast("验证码错误");
        assertFalse(shown(reset, R.id.reset_layout));

        AppHarness.pump(1000); // the app refuses the same service URL again within a second
        // The e-mail screen is built after the pause, so its request is not refused as a repeat.
        EmailLostPwdActivity email = Robolectric.buildActivity(EmailLostPwdActivity.class).setup().get();
        type(email, R.id.lost_email, "nobody@example.com");
        click(email, R.id.send_reset_code);
        waitForToast("该邮箱未注册");
        assertFalse(shown(email, R.id.check_layout));
    }

    // ---- helpers ----

    private <T extends Activity> T lostPassword(int popButton) throws Exception {
        // Goes from the shelf's login button to the login screen, opens the lost-password popup
        // and taps the given button. The caller's expected type is what launchNext returns.
        MainVKActivity main = Robolectric.buildActivity(MainVKActivity.class).setup().get();
        click(main, R.id.main_book_shelf_login);
        LoginActivity login = AppHarness.launchNext();
        click(login, R.id.login_goto_lost_pwd);
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(popButton).performClick();
        return AppHarness.launchNext();
    }

    private static void confirmDialog(String message) throws Exception {
        // The wait ends only once the latest dialog is a CustomDialog and is showing.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (message != null) {
            assertEquals(message, ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString());
        }
        // The right button is the one each caller needs to confirm.
        dialog.findViewById(R.id.dialog_rightbtn).performClick();
    }

    private Map<String, String> waitForStatistic(String enterType, String extPart) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // sent 3 s after it is logged
        List<Map<String, String>> found = new ArrayList<>();
        waitFor(() -> {
            for (Map<String, String> log : backend.statistics()) {
                // An empty extPart matches any ext, since every string contains the empty string.
                if (enterType.equals(log.get("enterType")) && log.get("ext").contains(extPart)) {
                    // add returns true, which ends the wait with the match stored for return.
                    return found.add(log);
                }
            }
            return false;
        });
        return found.get(0);
    }

    private static void waitForToast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void waitFor(Callable<Boolean> cond) throws Exception {
        // Each wait has a 30 s limit and fails with "timed out".
        assertTrue("timed out", AppHarness.pumpUntil(cond, 30000));
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // A 40 ms pump lets the click's posted work run before the next step.
        AppHarness.pump(40);
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        // Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
