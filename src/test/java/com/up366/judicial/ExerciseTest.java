package com.up366.judicial;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.up366.common.utils.TimeUtils;
import com.up366.judicial.common.utils.file.FileHelper;
import com.up366.judicial.db.model.flipbook.ChaptersBean;
import com.up366.judicial.db.model.flipbook.GroupInfo;
import com.up366.judicial.logic.flipbook.IFlipbookMgr;
import com.up366.judicial.logic.flipbook.exercise.IAudioMgr;
import com.up366.judicial.logic.flipbook.exercise.IBigAudioCallback;
import com.up366.judicial.logic.flipbook.exercise.IBigAudioMgr;
import com.up366.judicial.logic.log.ExerciseLog;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.mine.interal.IIntegralRuleMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.ui.MainVKActivity;
import com.up366.judicial.ui.flipbook.chapter.group.GroupActivity;
import com.up366.judicial.ui.flipbook.chapter.papers.PapersActivity;
import com.up366.judicial.ui.flipbook.exercise.ExerciseActivity;
import com.up366.judicial.ui.flipbook.exercise.QuestionJSInterface;
import com.up366.judicial.ui.flipbook.exercise.ViewTextJSInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import localserver.LocalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9-11 of issue 10: groups and papers, the exercise with its bridge and audio, the analysis page. */
@RunWith(RobolectricTestRunner.class)
public class ExerciseTest {

    private LocalServer server;
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = AppHarness.startServer();
        AppHarness.freshProcess(false);
        // book 101 and its free chapter 1011, where the app's own download unzips them
        unzip("book/101.zip", FileHelper.getNotBookRootPath("101"));
        unzip("chapter/1011.zip", FileHelper.getChapterRootDir("101", "1011"));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : opened) {
            if (!c.get().isDestroyed()) {
                c.destroy(); // unregisters the screens from the event bus, which outlives a test
            }
        }
        LocalServer.stop();
    }

    @Test
    public void groupOpensItsPapersAndAPaperItsExercise() throws Exception {
        Activity groups = open(new Intent(app(), GroupActivity.class).putExtra("chapterBean", chapter()));
        AppHarness.pump(200);
        assertEquals("返回\n第一章 民法总则\n第一节 自然人与法律行为\n练习\n", screen(groups));
        ListView list = (ListView) groups.findViewById(R.id.group_list);
        list.performItemClick(null, 0, 0); // a section label opens nothing
        assertNull(shadowOf(app()).getNextStartedActivity());
        list.performItemClick(null, 1, 1);
        Activity papers = next();
        assertEquals("返回\n练习\n随堂练习\n", screen(papers));
        ((ListView) papers.findViewById(R.id.paper_list)).performItemClick(null, 0, 0);
        Activity exercise = next();
        AppHarness.pump(200);
        assertTrue(screen(exercise).replace('\u00a0', ' ').startsWith("返回\n随堂练习\n 1  2 \n"));
    }

    @Test
    public void answerReachesTheServerAudioPlaysAndNextUnitOpensTheNextPaper() throws Exception {
        String uuid = login();
        File info = new File(FileHelper.getChapterRootDir("101", "1011"), "info.xml"); // a second paper in the group
        String xml = new String(Files.readAllBytes(info.toPath()), "UTF-8");
        Files.write(info.toPath(), xml.replace("随堂练习\"/>", "随堂练习\"/><paper id=\"p10111\" paper_name=\"第二单元\"/>").getBytes("UTF-8"));
        GroupInfo group = chapter().getGroupList().get(1);
        open(new Intent(app(), PapersActivity.class).putExtra("groupInfo", group));
        Activity exercise = open(new Intent(app(), ExerciseActivity.class).putExtra("paperInfo", group.getPaperList().get(0)));
        AppHarness.pump(200);

        WebView web = question(exercise, "q101101");
        View check = ((View) web.getParent()).findViewById(R.id.exercise_question_view_answer_button);
        QuestionJSInterface page = (QuestionJSInterface) shadowOf(web).getJavascriptInterface("jsObj");
        page.showCheckButton(); // the page, when an option is chosen
        assertEquals(View.VISIBLE, check.getVisibility());
        check.performClick();
        assertEquals("javascript:checkAnswer()", shadowOf(web).getLastLoadedUrl());
        assertEquals("隐藏答案", ((TextView) check.findViewById(R.id.exercise_show_answer_textview)).getText().toString());
        page.doExamnation("p10111", "q101101", "B", "1"); // the page's checkAnswer
        assertTrue(AppHarness.pumpUntil(() -> !server.backend().exerciseLogs().isEmpty(), 30000));
        Map<String, String> log = server.backend().exerciseLogs().get(0);
        assertEquals(uuid + " 101 1011 p10111 q101101 B 1", log.get("student_uuid") + " " + log.get("book_id") + " "
                + log.get("chapter_id") + " " + log.get("paper_id") + " " + log.get("question_id") + " " + log.get("answer")
                + " " + log.get("result"));
        page.doExamnation("p10111", "q101102", "2", "甲", "0"); // a fill-in's blanks, both forms
        page.doExamnation("p10111", "q101102", "乙", 1, 3);
        assertTrue(AppHarness.pumpUntil(() -> server.backend().exerciseLogs().size() == 3, 30000));

        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(FileHelper.getNotBookRootPath("101") + "/common/media/silence.wav"), player.getDataSource());
        page.toPlay(0);
        assertTrue(AppHarness.pumpUntil(() -> player.getState() == ShadowMediaPlayer.State.STARTED, 30000));
        page.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        page.resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());

        ((ViewPager) exercise.findViewById(R.id.exercise_content_viewpager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));   // the page's change settles 400 ms on
        exercise.findViewById(R.id.game_over_next_unit).performClick();
        assertTrue(exercise.isFinishing());
        assertTrue(screen(next()).startsWith("返回\n第二单元\n"));
    }

    @Test
    public void questionOpensItsAnalysisWithAnAudioBridge() throws Exception {
        Activity exercise = exercise("p10111");
        QuestionJSInterface page = (QuestionJSInterface) shadowOf(question(exercise, "q101102")).getJavascriptInterface("jsObj");
        page.openQuestionText();
        AppHarness.pump(100);
        Activity text = next();
        WebView web = (WebView) text.findViewById(R.id.question_text_activity_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/up366/books/101/1011/questions/q101102/analysis.html"));
        assertTrue(new File(url.substring("file:///".length())).isFile());
        ViewTextJSInterface bridge = (ViewTextJSInterface) shadowOf(web).getJavascriptInterface("jsObj");
        ShadowMediaPlayer player = players.get(players.size() - 1);
        bridge.start();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        bridge.pause();
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        assertTrue(bridge.isFristStartQuesDetail()); // the page's hint shows on the first open only
        assertFalse(bridge.isFristStartQuesDetail());
    }

    @Test
    public void bigAudioEndsAfterItsDelayEachTimeItPlaysAndDurationsLeaveNoPlayerOpen() throws Exception {
        String wav = FileHelper.getNotBookRootPath("101") + "/common/media/silence.wav";
        IBigAudioMgr big = ContextMgr.getService(IBigAudioMgr.class);
        assertEquals(1000, ContextMgr.getService(IAudioMgr.class).getAudioDuration(wav));
        assertEquals(1000, big.getAudioDuration(wav));
        assertEquals(2, players.size());
        for (ShadowMediaPlayer player : players) {
            assertEquals(ShadowMediaPlayer.State.END, player.getState());
        }
        final List<String> heard = new ArrayList<String>(); // positions past the audio's end (its delay), and its ends
        big.getCallbackMgr().addCallback(new IBigAudioCallback() {
            public void setDuration(int duration) {
            }
            public void setCurrentPosition(int position) {
                heard.add(position > 1000 ? "delay" : "audio");
            }
            public void onPlayFinished() {
                heard.add("end");
            }
        });
        big.setAudioFile(wav, 0);
        big.resumePlaying();
        assertTrue(AppHarness.pumpUntil(() -> heard.contains("end"), 30000));
        assertFalse(big.isPlaying());
        big.stopPlay();
        big.setAudioFile(wav, 500);
        for (int play = 0; play < 2; play++) { // played through, then again
            heard.clear();
            big.resumePlaying();
            assertTrue(AppHarness.pumpUntil(() -> heard.contains("end"), 30000));
            assertTrue(heard.contains("delay"));
        }
    }

    @Test
    public void answersKeptOfflineAreSentOnceAtTheNextLogin() throws Exception {
        open(new Intent(app(), MainVKActivity.class));
        String uuid = login();
        for (String question : new String[] {"q101101", "q101102"}) { // answered offline, kept
            ExerciseLog kept = new ExerciseLog();
            kept.setGuid(question + uuid);
            kept.setStudId(uuid);
            kept.setPaperId("p10111");
            kept.setQuestionId(question);
            kept.setResult(1);
            kept.setAddTime(TimeUtils.getCurrentTimeInSeconds());
            ContextMgr.getDbUtils().save(kept);
        }
        ContextMgr.getService(IAuthMgr.class).logout();
        AppHarness.pump(1000); // the next login is another request
        login();
        assertTrue(AppHarness.pumpUntil(() -> ContextMgr.getDbUtils().findAll(ExerciseLog.class).isEmpty(), 30000));
        AppHarness.pump(300);
        assertEquals(2, server.backend().exerciseLogs().size());
    }

    @Test
    public void aGuestsAnswerIsNeitherSentNorKept() throws Exception {
        QuestionJSInterface page = (QuestionJSInterface) shadowOf(question(exercise("p10111"), "q101101")).getJavascriptInterface("jsObj");
        Callable<Integer> kept = () -> { // what the app sends or keeps to send; the database outlives a test
            List<?> logs = ContextMgr.getDbUtils().findAll(ExerciseLog.class);
            return logs == null ? 0 : logs.size();
        };
        int before = kept.call();
        page.doExamnation("p10111", "q101101", "B", "1");
        assertEquals(before, (int) kept.call());
    }

    @Test
    public void aPaperWithoutQuestionsShowsItsToastClosesAndEarnsNothing() throws Exception {
        IIntegralRuleMgr points = ContextMgr.getService(IIntegralRuleMgr.class);
        points.loadRuleFromWeb();
        assertTrue(AppHarness.pumpUntil(() -> points.getScoreByRuleType("010006") > 0, 30000));
        Activity exercise = exercise("p10119");
        assertEquals("试题不存在..., 请重新下载后再试", ShadowToast.getTextOfLatestToast());
        assertTrue(exercise.isFinishing());
        assertFalse(new File(FileHelper.getChapterRootDir("101", "1011")).exists()); // to be downloaded again
        opened.get(0).destroy();
        assertEquals(0, points.getMyIntegralFromPre());
        int[] listening = {0}; // the closed screen no longer hears the big audio player
        ContextMgr.getService(IBigAudioMgr.class).getCallbackMgr().invokeCallback(callback -> listening[0]++);
        assertEquals(0, listening[0]);
    }

    @Test
    public void aQuestionNotOnDiskGetsNoPage() throws Exception {
        FileHelper.deleteDir(FileHelper.getQuestionRootDir("101", "1011", "q101101"));
        Activity exercise = exercise("p10111");
        assertTrue(screen(exercise).replace('\u00a0', ' ').startsWith("返回\n随堂练习\n 1 \n"));
        question(exercise, "q101102");
    }

    @Test
    public void theEndPageOfTheLastPaper() throws Exception {
        GroupInfo group = chapter().getGroupList().get(1);
        open(new Intent(app(), PapersActivity.class).putExtra("groupInfo", group));
        Intent paper = new Intent(app(), ExerciseActivity.class).putExtra("paperInfo", group.getPaperList().get(0));
        int[] buttons = {R.id.game_over_back_catalog, R.id.game_over_next_unit};
        String[] toasts = {null, "没有下一单元了"};
        for (int i = 0; i < buttons.length; i++) {
            Activity exercise = open(paper);
            ((ViewPager) exercise.findViewById(R.id.exercise_content_viewpager)).setCurrentItem(2, false);
            exercise.findViewById(buttons[i]).performClick();
            assertTrue(exercise.isFinishing());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app()).getNextStartedActivity());
        }
    }

    private Activity exercise(String paperId) throws Exception {
        GroupInfo group = chapter().getGroupList().get(1);
        group.getPaperList().get(0).setPaperId(paperId);
        Activity exercise = open(new Intent(app(), ExerciseActivity.class).putExtra("paperInfo", group.getPaperList().get(0)));
        AppHarness.pump(200);
        return exercise;
    }

    /** The page of a question in the exercise's pager. */
    private static WebView question(Activity exercise, String questionId) {
        ViewGroup pager = (ViewGroup) exercise.findViewById(R.id.exercise_content_viewpager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            WebView web = (WebView) pager.getChildAt(i).findViewById(R.id.exercise_question_webview);
            if (web != null && shadowOf(web).getLastLoadedUrl().endsWith("/questions/" + questionId + "/question.html")) {
                return web;
            }
        }
        throw new AssertionError("no page of " + questionId);
    }

    private String login() throws Exception {
        ContextMgr.getService(IAuthMgr.class).login("13800000000", "123456", true);
        String uuid = server.backend().account("13800000000").uuid;
        assertTrue(AppHarness.pumpUntil(() -> uuid.equals(ContextMgr.getService(IAuthMgr.class).getStudentInfo().getStudentUuid()), 30000));
        return uuid;
    }

    private static String screen(Activity activity) {
        return AppHarness.texts(activity.getWindow().getDecorView());
    }

    private ChaptersBean chapter() {
        ChaptersBean chapter = new ChaptersBean();
        chapter.setBook_id("101");
        chapter.setChapter_id("1011");
        chapter.setChapter_name("第一章 民法总则");
        return ContextMgr.getService(IFlipbookMgr.class).parseGroupAndPaperInfo(chapter);
    }

    private Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<Activity> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c.get();
    }

    /** The screen the app asked for last, launched. */
    private Activity next() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertTrue("no screen started", intent != null);
        return open(intent);
    }

    private static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private void unzip(String file, String dir) throws Exception {
        try (ZipInputStream zip = new ZipInputStream(new URL("http://127.0.0.1:" + server.port() + "/files/" + file).openStream())) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                File out = new File(dir, e.getName());
                out.getParentFile().mkdirs();
                Files.copy(zip, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
