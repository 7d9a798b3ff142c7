/*
 * Checks the purchase and expiry rules against a local server under Robolectric. Each test starts
 * the server and a fresh app state. The helpers then log the seeded student in, pay for a product,
 * load the book list and open a book's chapter screen. The tests change what the device holds: the
 * stored server time under "timekey", a book row's end time, or the marks on chapter and book
 * rows. They then check what the chapter screen, the database reads and JudgeOverTime make of the
 * change. Database reads of books always follow a load of the list from the server.
 */
package com.up366.judicial;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import com.up366.common.utils.TimeUtils;
import com.up366.judicial.common.utils.PreferenceUtils;
import com.up366.judicial.db.model.flipbook.ChaptersBean;
import com.up366.judicial.db.model.flipbook.FlipBookBean;
import com.up366.judicial.db.model.mine.Product;
import com.up366.judicial.logic.account.buy.IBuyMgr;
import com.up366.judicial.logic.account.buy.UrlMobilePayOrder;
import com.up366.judicial.logic.flipbook.IFlipbookMgr;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.ui.flipbook.chapter.ChapterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import localserver.Backend;
import localserver.LocalServer;

import static com.up366.judicial.AppHarness.pumpUntil;
import static com.up366.judicial.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The purchase and expiry checks the shelves and chapters rest on (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRulesTest {

    /**
     * Login name of the seeded student, used both to find its backend account and to log the app
     * in.
     */
    private static final String PHONE = "13800000000";
    /**
     * Kept so buyTextbook can reach the backend and give the student a balance.
     */
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        // Marked mounted before the fresh start, so the app sees usable external storage from the
        // beginning.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The server is started before the fresh app state, so anything the start-up asks for can
        // already be answered.
        server = AppHarness.startServer();
        AppHarness.freshProcess(false);
    }

    @After
    public void tearDown() {
        LocalServer.stop();
    }

    @Test
    public void boughtBookOpensPaidChaptersUntilTheServerTimePassesItsEndTime() throws Exception {
        FlipBookBean book = buyTextbook();
        Activity chapters = open(book);
        // The buy label appears nowhere in the window of a bought book.
        assertFalse(texts(chapters.getWindow().getDecorView()).contains("购买"));
        ListView list = chapters.findViewById(R.id.catalog_list);
        // Position 1 is the paid second chapter. The wait ends once its row shows the title alone,
        // with no button label after it.
        shadowOf(list).performItemClick(1);
        assertTrue(pumpUntil(() -> texts(list.getChildAt(1)).equals("第二章 合同\n"), 30000));

        // the stored server time is past the end time: not bought any more, though downloaded
        PreferenceUtils.putLong("timekey", TimeUtils.getTimeInSecondsAccount(book.getEnd_time()) + 1000);
        // Reopened with the row read back from the database, so the screen works from what is
        // stored rather than from the bean held here.
        chapters = open(books().getFlipBookBeanFromDB("101"));
        // With the stored time past the end time, the price and the buy button are back.
        assertTrue(texts(chapters.getWindow().getDecorView()).contains("￥9.9\n购买\n"));
        shadowOf((ListView) chapters.findViewById(R.id.catalog_list)).performItemClick(1);
        // A tap on the paid chapter is now refused with the same toast an unbought book gives.
        assertEquals(chapters.getString(R.string.not_book_down_no_free_chapter), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEndTimeChangedOnTheDeviceDeletesTheBookRow() throws Exception {
        FlipBookBean book = buyTextbook();
        // Only the end_time column is rewritten, so the stored row no longer agrees with what the
        // server sent for this book.
        book.setEnd_time("2099-12-31 23:59:59");
        books().update(book, "end_time");
        Activity chapters = open(book);
        assertEquals(chapters.getString(R.string.data_is_changed), ShadowToast.getTextOfLatestToast());
        // The screen closes itself as well as showing the toast.
        assertTrue(chapters.isFinishing());
        assertNull(books().findById(FlipBookBean.class, "101"));
    }

    @Test
    public void purchaseAndFreeMarksAreBoundToTheirIds() throws Exception {
        load();
        FlipBookBean book = books().getFlipBookBeanFromDB("101");
        books().noChaptersLoadChaptersFromNet(book, false, null); // kept rows stay as they are
        // The paid chapter's row existing shows that the chapter list has been stored.
        assertTrue(pumpUntil(() -> books().findById(ChaptersBean.class, "1012") != null, 30000));
        ChaptersBean free = books().findById(ChaptersBean.class, "1011");
        ChaptersBean paid = books().findById(ChaptersBean.class, "1012");
        assertEquals(ChaptersBean.FREE, free.getIs_free());
        assertEquals(ChaptersBean.NO_FREE, paid.getIs_free());
        // a mark copied from another row, or a plain value, reads back as not bought / not free
        for (String forged : new String[] {free.getEn_is_free(), "1"}) {
            paid.setEn_is_free(forged);
            // Each pass stores the forged mark through the is_free column and then reads a fresh
            // row, so no cached bean hides the result.
            books().update(paid, "is_free");
            assertEquals(ChaptersBean.NO_FREE, books().findById(ChaptersBean.class, "1012").getIs_free());
        }
        FlipBookBean other = books().getFlipBookBeanFromDB("201");
        // Book 101 is given flag 1 before its encoded flag is taken, so the first forgery is a
        // real mark copied from another row.
        book.setFlag(1);
        for (String forged : new String[] {book.getEnFlag(), "1"}) {
            other.setEnFlag(forged);
            books().update(other, "flag");
            // Book 201 still reads as not bought, whichever forged mark it carries.
            assertEquals(FlipBookBean.NOT_BOOK_NO_BUY, books().getFlipBookBeanFromDB("201").getFlag());
        }
    }

    @Test
    public void aClockSetBackIsDistrustedUntilTheServerGivesTheTime() throws Exception {
        // The service is created first so it can handle the time broadcasts below.
        Robolectric.buildService(Up366Service.class).create();
        long now = System.currentTimeMillis();
        // Worked numbers: with now = T ms, the end time is T + 1,800,000 (30 min ahead), while the
        // stored time is T + 3,600,000. By the stored time, the book ended 30 min ago.
        String endTime = TimeUtils.getDateStringY_M_D(now + 1800000);
        PreferenceUtils.putLong("timekey", now + 3600000); // stored while the clock was an hour ahead
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        // A non-positive result means the end time counts as passed. The clock change alone does
        // not replace the stored time.
        assertTrue(books().JudgeOverTime(endTime) <= 0);
        LocalServer.stop(); // a tick without the server's time keeps the stored one
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        AppHarness.pump(1500);
        assertTrue(books().JudgeOverTime(endTime) <= 0);
        AppHarness.startServer();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // With the server back, a tick stores a time near T, which leaves the end time 30 min
        // ahead, so the result turns positive.
        assertTrue(pumpUntil(() -> books().JudgeOverTime(endTime) > 0, 30000));
    }

    /** Logs the seeded student in and buys the textbook with a balance only test code sets. */
    private FlipBookBean buyTextbook() throws Exception {
        // The backend's own record of the account, whose balance and uuid the test reads and sets
        // directly.
        Backend.Account student = server.backend().account(PHONE);
        student.balance = 100;
        IAuthMgr auth = ContextMgr.getService(IAuthMgr.class);
        auth.login(PHONE, "123456", false);
        // Paying before this would run without the student's identity, so the test waits until the
        // app holds the backend's uuid.
        assertTrue(pumpUntil(() -> student.uuid.equals(auth.getStudentInfo().getStudentUuid()), 30000));
        Product product = new Product();
        product.setSpid("9");
        product.setProductId(12);
        final AtomicReference<UrlMobilePayOrder.PayOrder> paid = new AtomicReference<>();
        final IBuyMgr buy = ContextMgr.getService(IBuyMgr.class);
        // Creating the order and paying for it are chained, so payment uses the batch id the order
        // callback returns. The pay result lands in paid.
        buy.addProductToOrder(product, order -> buy.payProduct(order.getBatchId(), "", paid::set));
        assertTrue(pumpUntil(() -> paid.get() != null, 30000));
        // A code of 0 is the only outcome accepted here.
        assertEquals(0, paid.get().getCode());
        AppHarness.pump(1100); // what the login set off settles, and HttpMgr's 1 s cache of a GET lapses
        load();
        FlipBookBean book = books().getFlipBookBeanFromDB("101");
        // The reloaded row must now carry the bought-and-usable flag, which the other tests start
        // from.
        assertEquals(FlipBookBean.NOT_BOOK_BUY_USE, book.getFlag());
        return book;
    }

    /** The manager of whoever is logged in now (each account has its own). */
    private static IFlipbookMgr books() {
        return ContextMgr.getService(IFlipbookMgr.class);
    }

    private static void load() throws Exception {
        final AtomicReference<List<FlipBookBean>> loaded = new AtomicReference<>();
        // Fetches page 1 of the list. Callers read the books back from the database afterwards.
        books().getFlipBookListDataFromNet(1, loaded::set);
        assertTrue(pumpUntil(() -> loaded.get() != null, 30000));
    }

    private static Activity open(FlipBookBean book) throws Exception {
        Activity chapters = Robolectric.buildActivity(ChapterActivity.class,
                new Intent().putExtra("flipBookBean", book)).setup().get();
        final ListView list = chapters.findViewById(R.id.catalog_list);
        // The result is not asserted, so a screen that closes itself, as in the end-time test,
        // also ends the wait. Callers check whichever outcome they expect.
        pumpUntil(() -> chapters.isFinishing() || texts(list).contains("第二章 合同"), 30000);
        return chapters;
    }
}
