/*
 * Drives the two book shelves, a book's chapter screen, the download manager and the time tick
 * under Robolectric, against a local server. The shelf helper runs one full cycle on whichever tab
 * is visible. It waits for the list, checks row order and cover reuse, downloads by two taps,
 * pulls to refresh, opens the book, deletes it and reloads from the database. Rows are found by
 * book name through position and read through row, which only works for rows currently laid out. A
 * main screen built by a test is kept in main so tearDown can take it through pause, stop and
 * destroy before the server stops.
 */
package com.up366.judicial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.up366.common.utils.TimeUtils;
import com.up366.judicial.common.http.HttpMgrUtils;
import com.up366.judicial.common.utils.PreferenceUtils;
import com.up366.judicial.common.utils.file.FileHelper;
import com.up366.judicial.db.model.flipbook.FlipBookBean;
import com.up366.judicial.logic.download.IDownloadMgr;
import com.up366.judicial.logic.flipbook.IFlipbookMgr;
import com.up366.judicial.logic.flipbook.NotBookFileUtils;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.model.DownloadInfo;
import com.up366.judicial.ui.MainVKActivity;
import com.up366.judicial.ui.flipbook.chapter.ChapterActivity;
import com.up366.judicial.ui.flipbook.chapter.group.GroupActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalServer;

import static com.up366.judicial.AppHarness.pumpUntil;
import static com.up366.judicial.AppHarness.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6, 7, 8 and 24 of issue 10: both shelves, a book's chapters, and the server time. */
@RunWith(RobolectricTestRunner.class)
public class ShelfAndChapterTest {

    /**
     * Set only by the shelf tests; it stays null otherwise, which tearDown checks.
     */
    private ActivityController<MainVKActivity> main;

    @Before
    public void setUp() throws Exception {
        // External storage is mounted before anything starts, because downloads unpack under the
        // book root paths checked below.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHarness.startServer();
        AppHarness.freshProcess(false);
    }

    @After
    public void tearDown() {
        if (main != null) {
            main.pause().stop().destroy(); // its shelves leave the event bus
        }
        LocalServer.stop();
    }

    @Test
    public void textbookShelfListsDownloadsOpensAndDeletesABook() throws Exception {
        main = Robolectric.buildActivity(MainVKActivity.class).setup();
        // back from the other tab, the shelf shows its downloads
        main.get().findViewById(R.id.bottom_menu_layout_postgraduate).performClick();
        // A short pump lets the tab switch settle before switching back.
        AppHarness.pump(50);
        main.get().findViewById(R.id.bottom_menu_layout_flipbook).performClick();
        shelf(main, "101", "民法精讲", "法律职业道德");
    }

    @Test
    public void postgraduateShelfListsDownloadsOpensAndDeletesABook() throws Exception {
        main = Robolectric.buildActivity(MainVKActivity.class).setup();
        // logged in again while it shows (its books stored by the first login), the shelf shows its downloads
        login();
        // Logging out while the main screen shows, then opening the other tab, means the second
        // login happens with that shelf already visible.
        ContextMgr.getService(IAuthMgr.class).logout();
        AppHarness.pump(50);
        main.get().findViewById(R.id.bottom_menu_layout_postgraduate).performClick();
        // One second passes before the second login, since the app refuses the same service URL
        // again within a second.
        AppHarness.pump(1000);
        login();
        shelf(main, "201", "法律职业道德", "民法精讲");
    }

    /** The visible tab's shelf: listed, a tap downloads, pulled to refresh, opened, deleted. */
    private static void shelf(ActivityController<MainVKActivity> ctl, String bookId, String name, String otherType) throws Exception {
        MainVKActivity main = ctl.get();
        AppHarness.pump(50);
        ViewGroup tabs = main.findViewById(R.id.main_layout_fragment_content);
        View tab = null;
        // Keeps the last visible child, so if several were visible the later one wins. If none is
        // visible, tab stays null and the next line fails.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tab = tabs.getChildAt(i).getVisibility() == View.VISIBLE ? tabs.getChildAt(i) : tab;
        }
        final PullToRefreshListView ptr = tab.findViewById(R.id.pull_refresh_list1);
        final ListView list = ptr.getRefreshableView();
        // The other shelf's book must not appear, which shows this tab lists only its own type.
        assertTrue(pumpUntil(() -> texts(list).contains(name), 30000));
        assertFalse(texts(list).contains(otherType));
        // not bought: below the help row and its 推荐 separator (and so again after a load from the database, below)
        String help = main.getString(R.string.user_manual_name);
        assertTrue(position(list, help) < position(list, name));
        int pos = position(list, name);
        // An unbought row shows its title and the 查看 label.
        assertEquals(name + "\n查看\n", row(list, pos));
        // its row, reused for a book without a cover, shows no earlier cover
        View reused = list.getChildAt(pos - list.getFirstVisiblePosition());
        ImageView cover = reused.findViewById(R.id.book_shelf_book_pic);
        // A loaded cover is awaited first, so that the rebind below really has an earlier picture
        // to clear.
        assertTrue(pumpUntil(() -> cover.getDrawable() != null, 30000));
        FlipBookBean book = (FlipBookBean) list.getAdapter().getItem(pos);
        String url = book.getImg_url();
        book.setImg_url("");
        // The row view is rebound in place with an empty image URL. The cover must be cleared
        // rather than keep the earlier picture. The URL is restored afterwards for the later
        // steps.
        list.getAdapter().getView(pos, reused, list);
        assertNull(cover.getDrawable());
        book.setImg_url(url);
        // the first tap only resets the state shown, the second queues the download
        shadowOf(list).performItemClick(pos);
        // pos is reassigned later, so a final copy is needed for the lambda.
        final int at = pos;
        assertTrue(pumpUntil(() -> row(list, at).equals(name + "\n下载\n"), 30000));
        shadowOf(list).performItemClick(pos);
        File root = new File(FileHelper.getNotBookRootPath(bookId));
        // done once its check file is written: the row's button hides already while it unzips
        assertTrue(pumpUntil(() -> row(list, position(list, name)).equals(name + "\n")
                && new File(NotBookFileUtils.getNotBookCheckFilePath(bookId)).exists(), 30000));
        // A file from inside the archive shows it was unpacked under the book's root.
        assertTrue(new File(root, "common/media/silence.wav").exists());

        // pulled down: a delivered list closes the indicator (else a 10 s timeout does)
        pull(ptr);
        assertTrue(ptr.isRefreshing());
        // 9 s is shorter than the 10 s timeout, so the indicator closing within it must come from
        // the delivered list.
        assertTrue(pumpUntil(() -> !ptr.isRefreshing(), 9000));
        pos = position(list, name);
        assertEquals(name + "\n", row(list, pos));

        shadowOf(list).performItemClick(pos);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChapterActivity.class.getName(), next.getComponent().getClassName());
        // The chapter screen is handed this shelf's book through the flipBookBean extra.
        assertEquals(bookId, ((FlipBookBean) next.getSerializableExtra("flipBookBean")).getBook_id());

        // The listener must report the long press as consumed. The positive button of the dialog
        // it opens confirms the deletion.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, pos, pos));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(pumpUntil(() -> row(list, position(list, name)).equals(name + "\n下载\n"), 30000));
        // Deleting removes the whole book directory, not just the row's state.
        assertFalse(root.exists());

        Object shown = list.getAdapter().getItem(position(list, name));
        ctl.pause().resume();   // the shelf reloads from the database
        // Waiting for a different object at the same name shows the adapter was refilled from the
        // database. Just checking the name would already pass before any reload.
        assertTrue(pumpUntil(() -> list.getAdapter().getItem(position(list, name)) != shown, 30000));
        assertTrue(position(list, help) < position(list, name));
    }

    @Test
    public void chaptersShowPriceRefusePaidOnesAndDownloadOpenAndDeleteAFreeOne() throws Exception {
        // the book as the shelf hands it on after loading the list from the server
        final AtomicReference<List<FlipBookBean>> loaded = new AtomicReference<>();
        // Page 1 is loaded and its first book is used; the assertions below expect it to be book
        // 101.
        ContextMgr.getService(IFlipbookMgr.class).getFlipBookListDataFromNet(1, loaded::set);
        assertTrue(pumpUntil(() -> loaded.get() != null, 30000));
        Activity chapters = Robolectric.buildActivity(ChapterActivity.class,
                new Intent().putExtra("flipBookBean", loaded.get().get(0))).setup().get();
        final ListView list = chapters.findViewById(R.id.catalog_list);
        assertTrue(pumpUntil(() -> texts(list).contains("第二章 合同"), 30000));
        String screen = texts(chapters.getWindow().getDecorView());
        // The whole window is checked in order: book name, price, buy button, then each chapter
        // with its download label.
        assertTrue(screen, screen.contains("民法精讲\n￥9.9\n购买\n第一章 民法总则\n下载\n第二章 合同\n下载\n"));

        shadowOf(list).performItemClick(1);
        assertEquals(chapters.getString(R.string.not_book_down_no_free_chapter), ShadowToast.getTextOfLatestToast());
        // The refused tap creates no directory for the paid chapter.
        assertFalse(new File(FileHelper.getChapterRootDir("101", "1012")).exists());

        shadowOf(list).performItemClick(0);
        // Row 0 is the free chapter; it is done once its row drops the label and its check file
        // exists.
        assertTrue(pumpUntil(() -> row(list, 0).equals("第一章 民法总则\n")
                && new File(NotBookFileUtils.getNotBookChapterCheckFile("101", "1011")).exists(), 30000));
        // A second tap on the downloaded chapter opens its groups instead of downloading again.
        shadowOf(list).performItemClick(0);
        Activity groups = AppHarness.launchNext();
        assertTrue(groups instanceof GroupActivity);
        assertEquals("返回\n第一章 民法总则\n第一节 自然人与法律行为\n练习\n", texts(groups.getWindow().getDecorView()));

        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After deletion the row offers the download again and the chapter directory is gone.
        assertTrue(pumpUntil(() -> row(list, 0).equals("第一章 民法总则\n下载\n"), 30000));
        assertFalse(new File(FileHelper.getChapterRootDir("101", "1011")).exists());
    }

    @Test
    public void aDownloadThatCannotBeUnpackedFailsAndCanBeAskedForAgain() throws Exception {
        IDownloadMgr downloads = ContextMgr.getService(IDownloadMgr.class);
        final List<Integer> states = new ArrayList<>();
        // Records each state the manager reports, so the final state of a run can be checked.
        downloads.setDownloadListener(info -> states.add(info.getState()));
        // first a file that is not a zip; then the book's zip, with a folder left where its sound file goes
        new File(FileHelper.getNotBookRootPath("101"), "common/media/silence.wav/old").mkdirs();
        // Two runs share one key: first a picture, which is no zip at all, then the book's zip.
        // Both must end the same way.
        for (String file : new String[] {"cover/101.png", "book/101.zip"}) {
            DownloadInfo info = new DownloadInfo();
            info.setKey("101");
            info.setDownloadUrl("http://127.0.0.1:" + LocalServer.DEFAULT_PORT + "/files/" + file);
            info.setZipfilePath(NotBookFileUtils.getNotBookZipFilePath("101"));
            info.setUnzipPath(FileHelper.getNotBookRootPath("101"));
            states.clear();
            downloads.addNewDownload(info);
            // The wait ends at state 5 or 6, and the last state recorded must be 6 for each file.
            assertTrue(file, pumpUntil(() -> states.contains(5) || states.contains(6), 30000));
            assertEquals(file, 6, (int) states.get(states.size() - 1));
            // The key is not left waiting, so the same book can be queued again, as the second run
            // does.
            assertFalse(downloads.checkWaitingDownload("101"));
        }
        // With neither run unpacked, no check file is ever written.
        assertFalse(new File(NotBookFileUtils.getNotBookCheckFilePath("101")).exists());
    }

    @Test
    public void timeTickStoresTheServersTimeThatTheExpiryCheckUses() throws Exception {
        Robolectric.buildService(Up366Service.class).create();
        long before = System.currentTimeMillis();
        // on the first tick only the server's answer is stored
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // The wait ends once a non-zero time is stored under "timekey".
        assertTrue(pumpUntil(() -> PreferenceUtils.getLong("timekey", 0L) != 0L, 30000));
        long stored = PreferenceUtils.getLong("timekey", 0L);
        // The stored value lies between two readings of the device clock in ms, so it is a server
        // time in the same unit close to now.
        assertTrue(stored >= before && stored <= System.currentTimeMillis());
        IFlipbookMgr books = ContextMgr.getService(IFlipbookMgr.class);
        // An end time 1 s before the stored time counts as passed (negative); one 60 s after
        // counts as still running (positive).
        assertTrue(books.JudgeOverTime(TimeUtils.getDateStringY_M_D(stored - 1000)) < 0);
        assertTrue(books.JudgeOverTime(TimeUtils.getDateStringY_M_D(stored + 60000)) > 0);
    }

    private static void login() throws Exception {
        // Login needs its address from the service list, so the test waits for that first.
        assertTrue(pumpUntil(() -> HttpMgrUtils.getServiceAddress("login") != null, 30000));
        ContextMgr.getService(IAuthMgr.class).login("13800000000", "123456", true);
        // The step is done only once the auth info reports authed.
        assertTrue(pumpUntil(() -> ContextMgr.getService(IAuthMgr.class).getAuthInfo().isAuthed(), 30000));
        AppHarness.pump(1000); // the app refuses the same service URL again within a second
    }

    private static int position(ListView list, String name) {
        // Only FlipBookBean items are matched, so the help row and separator items are skipped.
        // The first book with the name wins.
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            Object item = list.getAdapter().getItem(p);
            if (item instanceof FlipBookBean && name.equals(((FlipBookBean) item).getBook_name())) {
                return p;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static String row(ListView list, int pos) {
        // Child views exist only for laid-out rows. With first visible position 3, position 5 is
        // child 2; an off-screen position gives no child.
        return texts(list.getChildAt(pos - list.getFirstVisiblePosition()));
    }

    private static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        // Down at y = 10, then moves at y = 60, 110, … 960 (19 steps of 50), then up at y = 1000.
        // The drag is long enough to pull the list past its refresh point.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 60; y <= 1000; y += 50) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1000, 0));
    }
}
