/*
 * Robolectric tests drive the app's buying, recharging, Me tab, deal history, voucher and points
 * screens against a local HTTP server, whose Backend state each test edits directly to set
 * balances and coupons or to read what the app sent. Each test starts from a fresh app process and
 * a set-up MainVKActivity, logs in with the shared helper, then clicks views and waits on the main
 * looper with AppHarness until the asynchronous replies show up on screen, in preferences or in
 * the database. Results between activities are handed on by hand through the shadows. Where a test
 * repeats a request, it first waits for the clock second to change so the HTTP layer sends it
 * again. Each test ends by destroying the main activity and stopping the server.
 */
package com.up366.judicial;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.db.sqlite.Selector;
import com.up366.common.utils.TimeUtils;
import com.up366.judicial.common.http.HttpMgrUtils;
import com.up366.judicial.common.utils.PreferenceUtils;
import com.up366.judicial.db.model.flipbook.FlipBookBean;
import com.up366.judicial.db.model.mine.Coupon;
import com.up366.judicial.db.model.mine.Integral;
import com.up366.judicial.db.model.mine.Product;
import com.up366.judicial.logic.account.IAccountMgr;
import com.up366.judicial.logic.account.buy.IBuyMgr;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.mine.interal.IIntegralRuleMgr;
import com.up366.judicial.logic.mine.personalinfo.PersonalInfoRecoder;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.ui.MainVKActivity;
import com.up366.judicial.ui.account.buy.BuyActivity;
import com.up366.judicial.ui.account.recharge.RechargeActivity;
import com.up366.judicial.ui.account.recharge.RechargeInfo;
import com.up366.judicial.ui.account.recharge.WebRechargeActivity;
import com.up366.judicial.ui.flipbook.chapter.ChapterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import localserver.Backend;
import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 10, jobs 12-16 and 21: buying, recharging, the Me tab, deal history, vouchers, points. */
@RunWith(RobolectricTestRunner.class)
public class AccountAndMeTest {

    /**
     * Account every test logs in as; Backend.account(USER) is the server-side record whose
     * balance, uuid and id the tests read and change.
     */
    private static final String USER = "13800000000";
    /**
     * Server-side state of the local server started for this test; changes made through it take
     * effect on the app's next request.
     */
    private Backend backend;
    /**
     * Kept so tearDown can run the main activity through pause, stop and destroy, and so tests can
     * pause and resume it to make the Me tab reread stored values.
     */
    private ActivityController<MainVKActivity> mainCtl;
    private MainVKActivity main;

    /**
     * Order matters here: the server and a fresh process come before the activity is built, so the
     * app's first requests and stored state start clean for each test.
     */
    @Before
    public void setUp() throws Exception {
        backend = AppHarness.startServer().backend();
        AppHarness.freshProcess(false);
        // Set before the activity is built, so any code that checks the storage state during setup
        // already sees it mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mainCtl = Robolectric.buildActivity(MainVKActivity.class).setup();
        main = mainCtl.get();
    }

    @After
    public void tearDown() {
        // The activity is torn down before the server stops.
        mainCtl.pause().stop().destroy();
        LocalServer.stop();
    }

    // ---- job 12: buy a book ----

    @Test
    public void buyShowsTheOrderAndOffersRechargeWhileUnpaid() throws Exception {
        // A balance of 0 cannot cover the 6.90 due, so the pay button stays hidden and the
        // recharge button is the way on.
        BuyActivity buy = openOrder();
        assertEquals("民法精讲", text(buy, R.id.confirm_buy_book_name));
        assertEquals("商品价格：￥9.90", text(buy, R.id.confirm_goods_price));
        assertEquals("账户余额：￥0.00", text(buy, R.id.confirm_buy_account_money));
        // the student's unused, unexpired coupons for this book; the first is taken off
        String coupons = AppHarness.texts(buy.findViewById(R.id.money_radiogroup));
        // Both coupons are listed in this order, and the 3.00 one is applied, so 9.90 less 3.00
        // leaves 6.90 to pay, as checked next.
        assertEquals("  ￥ 3.00元   失效时间 : 2099-12-31\n  ￥ 2.00元   失效时间 : 2099-12-31\n", coupons);
        assertEquals("应付金额：￥6.90", text(buy, R.id.confirm_buy_should_pay));
        assertTrue(((CheckBox) buy.findViewById(R.id.use_pay_money)).isChecked());   // the spent coupon is shown
        assertEquals(View.VISIBLE, buy.findViewById(R.id.money_layout).getVisibility());
        assertEquals(View.GONE, buy.findViewById(R.id.pay_btn).getVisibility());
        buy.findViewById(R.id.recharge_btn).performClick();
        // The recharge page is prefilled with the shortfall: 6.90 owed against a balance of 0
        // shows as 7.
        RechargeActivity recharge = AppHarness.launchNext();
        assertEquals("7", text(recharge, R.id.recharge_input_text));
    }

    /**
     * A balance of exactly 6.9 equals the amount due after the coupon, which is enough to show the
     * pay button.
     */
    @Test
    public void payRefusalShowsThePayOrderReasonAndPaymentBuysTheBookOnce() throws Exception {
        backend.account(USER).balance = 6.9;   // the price less the 3.00 coupon
        BuyActivity buy = openOrder();
        assertEquals(View.VISIBLE, buy.findViewById(R.id.pay_btn).getVisibility());
        // Only the server's balance changes here, so the screen still shows the pay button while
        // the payment itself is refused.
        backend.account(USER).balance = 0;   // spent elsewhere before paying
        buy.findViewById(R.id.pay_btn).performClick();
        assertEquals("购买失败：余额不足，请先充值", dialogMessage());

        backend.account(USER).balance = 20;   // the refused payment left the coupon unused
        Intent order = buy.getIntent();
        // The rebuilt BuyActivity asks for the same order again; waiting for a new second keeps
        // that request from being answered out of the HTTP cache with the stale balance.
        nextSecond();
        buy = Robolectric.buildActivity(BuyActivity.class, order).setup().get();
        pumpUntilShown(buy);
        buy.findViewById(R.id.use_pay_money).performClick();   // unticked: no coupon
        // With no coupon the full 9.90 is due.
        assertEquals("应付金额：￥9.90", text(buy, R.id.confirm_buy_should_pay));
        assertEquals(View.GONE, buy.findViewById(R.id.money_layout).getVisibility());
        buy.findViewById(R.id.use_pay_money).performClick();   // ticked again: the first coupon
        assertEquals("应付金额：￥6.90", text(buy, R.id.confirm_buy_should_pay));
        buy.findViewById(R.id.pay_btn).performClick();
        // A balance of 20 less the 6.90 paid leaves 13.1.
        assertEquals("购买成功，账户余额13.1元", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        AppHarness.pump(50);
        // The buy screen ends with result code 1 once the success dialog is dismissed.
        assertEquals(1, shadowOf(buy).getResultCode());
        // the vouchers, fetched again after the purchase, show the coupon used for the book
        assertTrue(AppHarness.pumpUntil(() -> ContextMgr.getDbUtils().findById(Coupon.class, "C3001") != null, 30000));
        // This row is only written when the voucher list is fetched again, which is why the test
        // waits for it first.
        Coupon used = ContextMgr.getDbUtils().findById(Coupon.class, "C3001");
        assertEquals(Coupon.HAS_USE, used.getUsestatus());
        assertEquals("民法精讲", used.getUseproductname());

        nextSecond();
        // Opening the order again for a book already bought brings up a different success message,
        // with the balance not shown.
        Robolectric.buildActivity(BuyActivity.class, order).setup();
        assertEquals("购买成功，账户余额稍后刷新", dialogMessage());
    }

    // ---- job 13: recharge ----

    @Test
    public void rechargePageReportsItsFailureBackToTheApp() throws Exception {
        // Opens recharge from the Me tab rather than from an order, so no order is waiting for its
        // result.
        login();
        main.findViewById(R.id.bottom_menu_layout_me).performClick();
        AppHarness.pump(100);
        main.findViewById(R.id.menus_userinfo_recharge_botton).performClick();
        RechargeActivity recharge = AppHarness.launchNext();
        recharge.findViewById(R.id.radio_one).performClick();
        recharge.findViewById(R.id.alipay_recharge_btn).performClick();
        WebRechargeActivity web = AppHarness.launchNext();
        String url = shadowOf((WebView) web.findViewById(R.id.recharge_webview)).getLastLoadedUrl();
        // The chosen preset is sent as money=100, and the account's uuid is part of the cashier
        // URL.
        assertTrue(url, url.contains("money=100") && url.contains(backend.account(USER).uuid));
        // Robolectric's WebView does not run the page, so the page is fetched over plain HTTP and
        // the argument its script would pass to the failure callback is read out of it.
        Matcher call = Pattern.compile("jobj\\.phoneRechargeFail\\('([^']*)'\\)").matcher(get(url));
        assertTrue(call.find());
        // Calling the bridge with that argument does what the page's script would do.
        bridge(web).phoneRechargeFail(call.group(1));
        assertEquals(call.group(1), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rightbtn).performClick();
        AppHarness.pump(50);
        // After the dialog's right button, the web page finishes with result code 2.
        assertEquals(2, shadowOf(web).getResultCode());
        assertTrue(web.isFinishing());
    }

    @Test
    public void rechargePageThatFailsToLoadShowsTheErrorPageWithoutTheSpinner() throws Exception {
        login();
        // Built straight from an intent with a RechargeInfo of 10 and an empty string, without
        // going through the recharge screen.
        WebRechargeActivity web = Robolectric.buildActivity(WebRechargeActivity.class,
                new Intent(main, WebRechargeActivity.class).putExtra("rechargeInfo", new RechargeInfo(10, ""))).setup().get();
        WebView page = web.findViewById(R.id.recharge_webview);
        String url = shadowOf(page).getLastLoadedUrl();
        // Robolectric fires no load callbacks, so the client's start, error and finish callbacks
        // are called by hand in the order a real failed load would produce them.
        WebViewClient client = shadowOf(page).getWebViewClient();   // as the page's load goes
        client.onPageStarted(page, url, null);
        client.onReceivedError(page, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", url);
        String error = shadowOf(page).getLastLoadedUrl();
        // The connection error makes the activity load its bundled error page in place of the
        // cashier URL.
        assertEquals("file:///android_asset/error.html", error);
        client.onPageStarted(page, error, null);
        client.onPageFinished(page, error);
        // Finishing the error page's load dismisses the spinner dialog that the start of the load
        // showed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * The recharge flow is started from a real order, so the result chain can run back through
     * RechargeActivity to BuyActivity.
     */
    @Test
    public void rechargeAmountRulesAndASuccessfulRechargeRenewsTheOrder() throws Exception {
        BuyActivity buy = openOrder();
        buy.findViewById(R.id.recharge_btn).performClick();
        Intent toRecharge = shadowOf(buy).getNextStartedActivityForResult().intent;
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class, toRecharge).setup().get();
        TextView amount = recharge.findViewById(R.id.recharge_input_text);
        amount.setText("60000");
        // Typing more than 50000 shows a toast and clips the field to 50000.
        assertEquals("最多充值5万元", ShadowToast.getTextOfLatestToast());
        assertEquals("50000", amount.getText().toString());
        amount.setText("");
        recharge.findViewById(R.id.alipay_recharge_btn).performClick();
        assertEquals("请输入充值的金额！！", ShadowToast.getTextOfLatestToast());
        // With an empty amount nothing is started, so no web page waits for a result.
        assertNull(shadowOf(recharge).getNextStartedActivityForResult());

        amount.setText("10");
        recharge.findViewById(R.id.alipay_recharge_btn).performClick();
        Intent toWeb = shadowOf(recharge).getNextStartedActivityForResult().intent;
        // The default of 6 differs from the expected 1, so a missing comefrom extra fails the
        // check instead of passing by default.
        assertEquals(1, toWeb.getIntExtra("comefrom", 6));   // counted as a recharge for a book
        WebRechargeActivity web = Robolectric.buildActivity(WebRechargeActivity.class, toWeb).setup().get();
        backend.account(USER).balance = 10;   // the cashier took the payment
        nextSecond();
        // Waiting for a new second makes the success callback's balance request actually reach the
        // server, which now holds 10.
        bridge(web).phoneRechargeSuccess();
        assertEquals("充值成功，账户余额10.0元", dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        AppHarness.pump(50);
        // Results are passed back by hand, from the web page to recharge and then from recharge to
        // buy, because the shadows do not deliver them.
        shadowOf(recharge).receiveResult(toWeb, shadowOf(web).getResultCode(), null);
        assertTrue(recharge.isFinishing());
        shadowOf(buy).receiveResult(toRecharge, shadowOf(recharge).getResultCode(), null);
        // Once the balance of 10 arrives the order is reloaded, and 10 covers the 6.90 due, so the
        // pay button appears.
        assertTrue(AppHarness.pumpUntil(() -> buy.findViewById(R.id.pay_btn).getVisibility() == View.VISIBLE, 30000));
        assertEquals("账户余额：￥10.00", text(buy, R.id.confirm_buy_account_money));
        assertEquals("  ￥ 3.00元   失效时间 : 2099-12-31\n  ￥ 2.00元   失效时间 : 2099-12-31\n",
                AppHarness.texts(buy.findViewById(R.id.money_radiogroup)));   // renewed, each listed once
    }

    // ---- job 14: the Me tab ----

    @Test
    public void meTabShowsProfileBalancePointsAndUploadsAvatar() throws Exception {
        // Visiting the tab before login lets the test check that a tab already shown follows the
        // later login.
        main.findViewById(R.id.bottom_menu_layout_me).performClick();
        AppHarness.pump(100);
        // the tab's view made again, its fragment kept: the login below still reaches it
        FragmentManager fragments = main.getSupportFragmentManager();
        Fragment me = fragments.findFragmentById(R.id.main_layout_fragment_content);
        // Detaching and attaching again in two committed transactions makes the fragment build its
        // view anew while the same fragment instance stays.
        fragments.beginTransaction().detach(me).commit();
        fragments.beginTransaction().attach(me).commit();
        fragments.executePendingTransactions();
        backend.account(USER).balance = 12.5;
        login();
        assertTrue(AppHarness.pumpUntil(() -> USER.equals(text(main, R.id.menus_userinfo_mobile)), 30000));
        // Balance and points are read from preferences once the app's background loads have stored
        // them; only then does the test read the tab.
        assertTrue(AppHarness.pumpUntil(() -> ContextMgr.getService(IAccountMgr.class).getMyAccountFromPre() == 12.5, 30000));
        assertTrue(AppHarness.pumpUntil(() -> ContextMgr.getService(IIntegralRuleMgr.class).getMyIntegralFromPre() == 5, 30000));
        // Pausing and resuming makes the tab reread the stored balance and points.
        mainCtl.pause().resume();
        String shown = AppHarness.texts(main.findViewById(R.id.menus_userinfo_has_login));
        // Each expected value must appear as a whole line in the tab's text, so a near match with
        // extra text on the same line fails.
        for (String line : new String[] {"测试学员", "12.5 元", "5 分", "0 张", "示例教育 示例教育真题班", "版本：V1.0.0"}) {
            assertTrue(shown, shown.contains(line + "\n"));
        }
        // the profile, changed elsewhere, is shown once reloaded from the server
        String uuid = backend.account(USER).uuid;
        get("/updateUser?student_uuid=" + uuid + "&email=new%40example.com");
        nextSecond();
        PersonalInfoRecoder.initUserInfo();
        assertTrue(AppHarness.pumpUntil(() -> "new@example.com".equals(text(main, R.id.menus_userinfo_email)), 30000));
        // a new avatar: the camera's picture, then its 200x200 crop, is uploaded
        main.findViewById(R.id.menu_userinfo_head_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        // The camera is not run; the test writes three bytes to the file named in the camera
        // intent's output extra, as a camera app would.
        File shot = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(shot.toPath(), new byte[] {1, 2, 3});
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        // The crop request asks for a 200-pixel-wide output.
        assertEquals(200, crop.intent.getIntExtra("outputX", 0));
        Bitmap cropped = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        // The crop result carries its bitmap in the data extra, and that bitmap is what gets
        // stored and uploaded.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        assertTrue(AppHarness.pumpUntil(() -> "头像更新成功".equals(ShadowToast.getTextOfLatestToast()), 30000));
        JSONObject user = JSON.parseObject(get("/getUserInfo?student_uuid=" + uuid)).getJSONObject("user");
        // The upload is checked by comparing the saved photo file byte for byte with what the
        // server serves at the user's photoUrl.
        assertTrue(Arrays.equals(Files.readAllBytes(new File(PersonalInfoRecoder.getPhotoPath()).toPath()),
                getBytes(user.getString("photoUrl"))));
        // another account, with no photo: the default image, not the last account's photo
        assertTrue(AppHarness.registerByEmail(backend, "zhao@example.com", "abcd", "赵六"));
        nextSecond();
        // A second login on the same device, for an account without a photo, checks that the head
        // image falls back to the drawable resource.
        ContextMgr.getService(IAuthMgr.class).login("zhao@example.com", "abcd", true);
        assertTrue(AppHarness.pumpUntil(() -> "zhao@example.com".equals(text(main, R.id.menus_userinfo_email)), 30000));
        ImageView photo = main.findViewById(R.id.menus_userinfo_userhead_pic);
        assertEquals(R.drawable.gerenxinxi_user_photo, shadowOf(photo.getDrawable()).getCreatedFromResId());
        // with the server gone, the failed upload is told too
        LocalServer.stop();
        main.findViewById(R.id.menu_userinfo_head_photo).performClick();
        camera = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        crop = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        assertTrue(AppHarness.pumpUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("头像更新失败"), 30000));
    }

    // ---- job 15: deal history ----

    @Test
    public void dealHistoryListsTheServersTransactions() throws Exception {
        // A balance of 20 and the 9.90 paid without a coupon leave 10.10, the balance the deal row
        // shows.
        backend.account(USER).balance = 20;
        login();
        Product book = new Product();
        book.setSpid("9");
        book.setProductId(12);
        AtomicReference<Integer> paid = new AtomicReference<>();
        // The order is made and paid through IBuyMgr directly, with an empty coupon argument, and
        // the pay reply's code is kept; 0 is the code checked for success.
        ContextMgr.getService(IBuyMgr.class).addProductToOrder(book, order ->
                ContextMgr.getService(IBuyMgr.class).payProduct(order.getBatchId(), "", pay -> paid.set(pay.getCode())));
        assertTrue(AppHarness.pumpUntil(() -> paid.get() != null, 30000));
        assertEquals(0, (int) paid.get());

        main.findViewById(R.id.bottom_menu_layout_me).performClick();
        AppHarness.pump(100);
        main.findViewById(R.id.menus_userinfo_recharge_history_layout).performClick();
        Activity history = AppHarness.launchNext();
        // The list shows no records until a pull fetches the deals from the server.
        assertEquals(View.VISIBLE, history.findViewById(R.id.deal_no_record).getVisibility());
        pullDown(history.findViewById(R.id.pull_refresh_list));
        assertTrue(AppHarness.pumpUntil(() -> history.findViewById(R.id.deal_no_record).getVisibility() == View.GONE, 30000));
        String rows = AppHarness.texts(history.getWindow().getDecorView());
        for (String line : new String[] {"出", "花费9.90元", "民法精讲", "余额:10.10元"}) {
            assertTrue(rows, rows.contains(line + "\n"));
        }
        // a pull with no network, then one the server does not answer: each ends, the stored deals still listed
        PullToRefreshListView list = history.findViewById(R.id.pull_refresh_list);
        NetworkInfo online = ((ConnectivityManager) history.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Taking the network away makes the next pull fail before any request goes out; finally
        // restores it so the later steps and other tests still have a network.
        AppHarness.setNetwork(null);
        try {
            pullDown(list);
            assertTrue(AppHarness.pumpUntil(() -> !list.isRefreshing(), 30000));
            // A failed pull still ends the refresh and keeps the deals stored from the earlier
            // pull.
            assertTrue(AppHarness.texts(list).contains("民法精讲\n"));
        } finally {
            AppHarness.setNetwork(online);
        }
        LocalServer.stop();
        nextSecond();   // a request, not the repeat that the app answers itself
        pullDown(list);
        assertTrue(AppHarness.pumpUntil(() -> !list.isRefreshing(), 30000));
        assertTrue(AppHarness.texts(list).contains("民法精讲\n"));
        // the failure arrives on Volley's thread; the deals are handed on on the main thread, for the screen
        AtomicReference<Thread> handedOn = new AtomicReference<>();
        // Called straight on the account manager while the server is stopped, so the reply is a
        // failure; the callback records which thread it runs on.
        ContextMgr.getService(IAccountMgr.class).getMyOrderFromWeb(deals -> handedOn.set(Thread.currentThread()), 0, 1);
        assertTrue(AppHarness.pumpUntil(() -> handedOn.get() != null, 30000));
        // The deals are handed on on the main looper's thread, where the screen can use them.
        assertEquals(Looper.getMainLooper().getThread(), handedOn.get());
    }

    // ---- job 16: vouchers ----

    @Test
    public void voucherListOpensFromTheMeTab() throws Exception {
        // The vouchers come from the server only when the list is pulled.
        login();
        main.findViewById(R.id.bottom_menu_layout_me).performClick();
        AppHarness.pump(100);
        main.findViewById(R.id.menu_userinfo_voucher_layout).performClick();
        Activity vouchers = AppHarness.launchNext();
        PullToRefreshListView list = vouchers.findViewById(R.id.pull_refresh_list);
        pullDown(list);
        // The pull alone starts the refresh, before any reply comes in.
        assertTrue(list.isRefreshing());
        assertTrue(AppHarness.pumpUntil(() -> !list.isRefreshing(), 30000));   // the server's list arrived
        assertEquals(View.GONE, vouchers.findViewById(R.id.deal_no_record).getVisibility());
        String rows = AppHarness.texts(list);
        // Rows show, in order, an unused, an expired and a used coupon, and only the used one adds
        // a line naming the product it went to.
        assertTrue(rows, rows.startsWith("未使用\n￥3.00\n适用 : 民法精讲\n失效时间 : 2099-12-31\n"
                + "已过期\n￥4.00\n适用 : 全部教材与题库\n失效时间 : 2024-12-31\n"
                + "已使用\n￥1.00\n适用 : 法律职业道德\n失效时间 : 2099-12-31\n用于\n法律职业道德\n"));
        // a pull that fails ends too, the stored coupons still shown
        LocalServer.stop();
        nextSecond();   // a request, not the repeat that the app answers itself
        pullDown(list);
        assertTrue(AppHarness.pumpUntil(() -> !list.isRefreshing(), 30000));
        // The failed pull keeps the same rows, which now follow the closing pull header in the
        // list's text.
        assertTrue(AppHarness.texts(list).endsWith(rows));   // below the closing pull header
        vouchers.finish();
        // After the voucher screen closes, resuming the main activity makes the Me tab show a
        // count of 4.
        mainCtl.pause().resume();
        assertTrue(AppHarness.texts(main.findViewById(R.id.menus_userinfo_has_login)).contains("4 张\n"));
    }

    // ---- job 21: points ----

    @Test
    public void eachDaysFirstLoginEarnsPointsUploadedBeforeTheTotalIsRead() throws Exception {
        // The tab is shown before login, so the total that arrives afterwards must update a screen
        // already on view.
        main.findViewById(R.id.bottom_menu_layout_me).performClick();
        AppHarness.pump(100);
        login();
        // the login's log goes out first, then the server's total (5) is read and shown on the tab
        assertTrue(AppHarness.pumpUntil(() -> "5 分".equals(text(main, R.id.menus_userinfo_integral)), 30000));
        // The first log sent for the day's first login carries rule code 010001.
        assertEquals("010001", backend.exchangedPoints().get(0).getString("rulecode"));
        // No log is left in the database with a status other than 2 once the total has been read.
        assertTrue(pendingLogs().isEmpty());

        // a second login on the same day earns nothing more, and the total counts each point once
        ContextMgr.getService(IAuthMgr.class).logout();
        // A new second makes the second login's requests reach the server instead of the HTTP
        // cache.
        nextSecond();
        login();
        assertTrue(AppHarness.pumpUntil(() -> "5 分".equals(text(main, R.id.menus_userinfo_integral)), 30000));
        // Still one exchanged log: the second login on the same day sends nothing more.
        assertEquals(1, backend.exchangedPoints().size());
    }

    /**
     * Rule codes and totals here are what this local server's rules give for this account.
     */
    @Test
    public void streakBonusAndEveryPendingLogCountInThePoints() throws Exception {
        // a full three-day run earns the streak bonus at today's login and starts a new run today
        String day = "integral_login_section_" + backend.account(USER).id + "_";
        long today = TimeUtils.getToday0DotInSeconds();
        // Today minus 3, 2 and 1 days of 86400 seconds make three days in a row, ending yesterday.
        PreferenceUtils.putLong(day + "FIRST", today - 3 * 86400);
        PreferenceUtils.putLong(day + "SECOND", today - 2 * 86400);
        PreferenceUtils.putLong(day + "THIRD", today - 86400);
        login();
        assertTrue(AppHarness.pumpUntil(() -> backend.exchangedPoints().size() == 2, 30000));
        List<String> awarded = new ArrayList<>();
        for (JSONObject log : backend.exchangedPoints()) {
            awarded.add(log.getString("rulecode"));
        }
        Collections.sort(awarded);
        // The awarded codes are sorted first, because the order in which the two logs reach the
        // server is not checked.
        assertEquals(Arrays.asList("010001", "010004"), awarded);
        // The run starts again: FIRST now holds the start of today.
        assertEquals(today, PreferenceUtils.getLong(day + "FIRST", 0));
        // every log not yet uploaded counts on top of the server's total
        IIntegralRuleMgr rules = ContextMgr.getService(IIntegralRuleMgr.class);
        // A total of 15 and a score of 1 for rule 010006 mean both logs are counted and the rules
        // are loaded.
        assertTrue(AppHarness.pumpUntil(() -> rules.getMyIntegralFromPre() == 15 && rules.getScoreByRuleType("010006") == 1, 30000));
        rules.saveIntegralLog("010006");   // an exercise done, not yet uploaded
        // -1 is stored as a marker, so the wait below can tell when the fresh load has written its
        // total.
        PreferenceUtils.putInt("user_integral_" + backend.account(USER).uuid, -1);
        nextSecond();
        rules.loadMyIntegralFromWeb();
        assertTrue(AppHarness.pumpUntil(() -> rules.getMyIntegralFromPre() != -1, 30000));
        // The server's 15 plus the one pending 010006 log worth 1 gives 16.
        assertEquals(16, rules.getMyIntegralFromPre());
    }

    // ---- helpers ----

    private void login() throws Exception {
        // Waits until the app has the login service address, since logging in sooner has nowhere
        // to send the request.
        assertTrue(AppHarness.pumpUntil(() -> HttpMgrUtils.getServiceAddress("login") != null, 30000));
        IAuthMgr auth = ContextMgr.getService(IAuthMgr.class);
        auth.login(USER, "123456", true);
        String uuid = backend.account(USER).uuid;
        // Login is done once the student info holds the account's uuid.
        assertTrue(AppHarness.pumpUntil(() -> uuid.equals(auth.getStudentInfo().getStudentUuid()), 30000));
        // A further 300 ms lets the login's follow-up work run; clearing the started activities
        // afterwards keeps launchNext from returning an activity opened by the login.
        AppHarness.pump(300);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
    }

    /** Logged in, the shelf loaded: the unbought book's chapters, its buy button, the order. */
    private BuyActivity openOrder() throws Exception {
        // Waits for book 101 to be stored by the shelf load, then opens its chapter screen with
        // that stored bean, so the buy button works on real data.
        login();
        assertTrue(AppHarness.pumpUntil(() -> ContextMgr.getDbUtils().findById(FlipBookBean.class, "101") != null, 30000));
        FlipBookBean book = ContextMgr.getDbUtils().findById(FlipBookBean.class, "101");
        ChapterActivity chapters = Robolectric.buildActivity(ChapterActivity.class,
                new Intent(main, ChapterActivity.class).putExtra("flipBookBean", book)).setup().get();
        // The chapter screen shows the price as 9.9, while the order shows 9.90.
        assertEquals("￥9.9", text(chapters, R.id.catalog_book_price));
        chapters.findViewById(R.id.cataog_book_buy_button).performClick();
        BuyActivity buy = AppHarness.launchNext();
        // Cleared so a later launchNext sees only activities the test itself starts.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        pumpUntilShown(buy);
        return buy;
    }

    /** The HTTP layer answers a request repeated within the same clock second from its cache. */
    private static void nextSecond() throws Exception {
        // Polls until the seconds counter moves past its value on entry; at most 30 seconds.
        int now = TimeUtils.getCurrentTimeInSeconds();
        assertTrue(AppHarness.pumpUntil(() -> TimeUtils.getCurrentTimeInSeconds() > now, 30000));
    }

    /** A finger pulls the list down from its top and lets go. */
    private static void pullDown(View list) {
        // Each event uses the same down time and event time, and moves at x = 100.
        long t = SystemClock.uptimeMillis();
        // With y from 10 to 610 in steps of 50 there are 13 events: a down at 10, eleven moves
        // from 60 to 560 and an up at 610, a pull of 600 pixels.
        for (int y = 10; y <= 610; y += 50) {
            int action = y == 10 ? MotionEvent.ACTION_DOWN : y < 610 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, y, 0));
        }
    }

    private static void pumpUntilShown(BuyActivity buy) throws Exception {
        // A non-empty book name marks that the order has been loaded and filled in.
        assertTrue(AppHarness.pumpUntil(() -> text(buy, R.id.confirm_buy_book_name).length() > 0, 30000));
    }

    private static String dialogMessage() throws Exception {
        // The wait only ends on a showing dialog that has a dialog_msg view, so a latest dialog
        // without one keeps it waiting.
        assertTrue(AppHarness.pumpUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_msg) != null, 30000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.dialog_msg)).getText().toString();
    }

    private static WebRechargeActivity.BuyJavaScript bridge(WebRechargeActivity web) {
        // The bridge is the object registered under jobj, the name the page's script calls.
        return (WebRechargeActivity.BuyJavaScript) shadowOf((WebView) web.findViewById(R.id.recharge_webview))
                .getJavascriptInterface("jobj");
    }

    private static List<Integral> pendingLogs() throws Exception {
        // Pending means any stored points log whose status is not 2.
        return ContextMgr.getDbUtils().findAll(Selector.from(Integral.class).where("status", "!=", 2));
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not in the activity.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static byte[] getBytes(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop; the buffer is never
            // empty, so 0 does not come up.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static String get(String pathOrUrl) throws Exception {
        String url = pathOrUrl.startsWith("http") ? pathOrUrl : "http://127.0.0.1:" + LocalServer.DEFAULT_PORT + pathOrUrl;
        // The reply is decoded as UTF-8, so Chinese text in pages and JSON comes through as sent.
        return new String(getBytes(url), StandardCharsets.UTF_8);
    }
}
