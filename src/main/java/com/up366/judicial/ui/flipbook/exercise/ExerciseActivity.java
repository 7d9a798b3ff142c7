/*
 * Shows a paper's exercise questions in a ViewPager, with a header that lists page numbers, and
 * plays each question's audio through two audio managers. onCreate reads the paper from the
 * intent, looks up the managers, registers a big-audio callback and then builds the pager, header,
 * first question and check record, in that order. Each page change redraws the header after a
 * delay and, except on the adapter's last page, points the small player at that question's file
 * and starts a fresh QuestionLog. Check-button callbacks from the adapter mark the question in
 * checkRecorder, and onDestroy awards an integral if every question was checked. When a big-audio
 * clip finishes, the next one is loaded, wrapping to the first at the end.
 */
package com.up366.judicial.ui.flipbook.exercise;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;
import com.up366.common.log.Logger;
import com.up366.common.task.Task;
import com.up366.common.task.TaskExecutor;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.TimeUtils;
import com.up366.judicial.R;
import com.up366.judicial.common.utils.PreferenceUtils;
import com.up366.judicial.common.utils.file.FileHelper;
import com.up366.judicial.db.model.flipbook.ChaptersBean;
import com.up366.judicial.db.model.flipbook.PaperInfo;
import com.up366.judicial.logic.flipbook.exercise.IAudioMgr;
import com.up366.judicial.logic.flipbook.exercise.IBigAudioCallback;
import com.up366.judicial.logic.flipbook.exercise.IBigAudioMgr;
import com.up366.judicial.logic.log.PlayLog;
import com.up366.judicial.logic.log.QuestionLog;
import com.up366.judicial.logic.log.UMeng;
import com.up366.judicial.logic.mine.interal.IIntegralRuleMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.model.QuestionInfo;
import com.up366.judicial.ui.base.BaseActivity;
import com.up366.judicial.ui.flipbook.exercise.QuestionPagerAdapter.QuestionLogCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@ContentView(R.layout.exercise_activity_content)
public class ExerciseActivity extends BaseActivity implements OnClickListener, QuestionLogCallback{
	
	/**
	 * Taken from paperInfo in onCreate; its book and chapter ids build every audio path and tag
	 * both logs.
	 */
	private ChaptersBean chapterInfo = null;
	
	private PaperInfo paperInfo = null;
	
	private QuestionPagerAdapter cPagerAdapter = null;
	/** 所有的题目*/
	private List<QuestionInfo> questionList;
	
	/** 大音频音频播放管理*/
	private IBigAudioMgr  bigAudioMgr;
	/** 小音频播放管理*/
	private IAudioMgr audioMgr;
	
	/**
	 * Index into questionList of the clip loaded on the big-audio player; pSetAudioFile clamps it
	 * into range.
	 */
	private int pCurrentBigAudioIndex = 0;
	
	/** 所有真实的题目编号*/
	private List<Integer> realQuestions;
	
	/**
	 * These injected views are looked up again with findViewById in initPagerView and
	 * initChildPageView.
	 */
	@ViewInject(R.id.exercise_content_viewpager)
	private ViewPager cViewPager;
	
	@ViewInject(R.id.exercise_head_circle_layout)
	private LinearLayout headCircleLayout;
	
	@ViewInject(R.id.exercise_title_text)
	private TextView pExerciseTitle;
		
	private TaskExecutor executor;
	/**
	 * Holds the big-audio play session; pAutoPlayNext reads its next count and marks it finished.
	 */
	private PlayLog playLog = null;
	/**
	 * Log of the question shown now; cSetAudioFile replaces it, and the two adapter callbacks at
	 * the end write into it.
	 */
	private QuestionLog questionLog = null;
	
	public ExerciseActivity() {
		super();
	}
	
	/**
	 * The question whose audio the small player holds; cSetAudioFile reads it.
	 */
	private QuestionInfo questionInfo;
	/**
	 * Adapter position of the question shown now, used as the checkRecorder slot.
	 */
	private int currentQuestion = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewUtils.inject(this);
		
		//设置常亮不锁屏
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// The intent must carry a serializable "paperInfo" extra; without it the next line throws
		// NullPointerException.
		paperInfo = (PaperInfo) getIntent().getSerializableExtra("paperInfo");
		chapterInfo = paperInfo.getGroupInfo().getChapterBean();
		audioMgr = ContextMgr.getService(IAudioMgr.class);
		bigAudioMgr = ContextMgr.getService(IBigAudioMgr.class);
		// Paired with the removal in onDestroy, so the big-audio manager stops calling into this
		// activity once it is gone.
		bigAudioMgr.getCallbackMgr().addCallback(bigAudioCallback);
		executor = TaskUtils.createSerialExecutor("ExerciseActivityExecutor");
		
		initMethod();
	}
	
	/**
	 * Order matters: initPagerView creates cPagerAdapter, which the header, first question and
	 * check record all read.
	 */
	private void initMethod(){
		initPagerView();
		initCircleLayout(0);
		initChildPageView();
		initExerciseIntegral();
	}
	
	private void initExerciseIntegral(){
		currentQuestion = 0;
		// One slot per real question, 0 meaning unchecked; onClickCheckButton sets a slot to 1 and
		// saveIntegral reads them.
		checkRecorder = new int[cPagerAdapter.getRealQuestionList().size()];
		Arrays.fill(checkRecorder, 0);
	}
	
	private int[] checkRecorder;
	
	private void initChapterAudio(){
		executor.post(new Task() {
			
			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				questionList = cPagerAdapter.getQuestionList();
				int totalDuration = 0;
				// durationReads counts reads of the current question's duration and is reset once a value
				// is accepted.
				int durationReads = 0;
				for(int i = 0; i < questionList.size(); i++){
					durationReads ++;
					final QuestionInfo info = questionList.get(i);
					String mp3;
					if(info.getFlag() == QuestionInfo.FAULT_QUESTION)
						mp3 = FileHelper.getNotBookRootPath(chapterInfo.getBook_id()) + "/common/media/" + info.getMp3();
					else
						mp3 = FileHelper.getNotBookRootPath(chapterInfo.getBook_id()) + "/" + info.getMp3();
					int duration = audioMgr.getAudioDuration(mp3);
					int delayTime = (int) TimeUtils.getTimeInMillSeconds(info.getDelay());
					duration += delayTime;
					// 时长异常时重试当前题目，连续30次后按0处理
					if(duration < 0 || (duration > 1000 * 60 * 60 && durationReads < 30)){
						i--;
						Logger.debug("get mp3:\"" + mp3 + "\" duration error ... duration = " + duration);
						continue;
					}
					if(durationReads > 29){
						Logger.error("get mp3:\"" + mp3 + "\" duration error ... duration = " + duration);
						duration = 0;
					}
					durationReads = 0;
					totalDuration += duration;
					Logger.debug("duration----" + (duration / 1000) + "s " + "mm:" + duration + "ms delayTime:" + delayTime);
										
					Logger.debug("duration----" + mp3);
					info.setDuration(duration);
				}	
				realQuestions = new ArrayList<Integer>();
				for(int i = 0; i < questionList.size(); i++){
					if(questionList.get(i).getDisplay() == 1) //display为1，为真实题目
						realQuestions.add(i - 1);
				}
			}
		});
	}
	
	private void initChildPageView(){
		pExerciseTitle = (TextView) findViewById(R.id.exercise_title_text);
		findViewById(R.id.exercise_title_back).setOnClickListener(this);
		pExerciseTitle.setText(paperInfo.getPaperName());
		
		// With no adapter or no real questions, the activity shows a toast and closes instead of
		// loading audio.
		if(cPagerAdapter == null || cPagerAdapter.getRealQuestionList() == null || cPagerAdapter.getRealQuestionList().size() == 0){
			showToastMessage("试题不存在..., 请重新下载后再试");
			finish();
		}else{
			// The first real question is loaded into the small player before any page change
			// fires.
			questionInfo = cPagerAdapter.getRealQuestionList().get(0);
			cSetAudioFile();
		}
	}
		
	@SuppressWarnings("deprecation")
	private void initParentPageView(){
		TaskUtils.getMainExecutor().postDelayed(new Task() {
			@SuppressLint("InflateParams")
			@Override
			public void run() {
			}
		}, 300);
	}
	
	/**
	 * Rebuilds the whole header from scratch on each call: big-audio icon, one HTML text line of
	 * page labels, then the end icon.
	 */
	private void initCircleLayout(int page_){
		int pageCount = cPagerAdapter.getRealQuestionList().size();
		headCircleLayout.removeAllViews();
		
		// Tapping this icon returns the pager to page 0 (see onClick).
		ImageView bigAudio = new ImageView(this);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				getResources().getDimensionPixelSize(R.dimen.exercise_activity_head_audio_icon_height),
				getResources().getDimensionPixelSize(R.dimen.exercise_activity_head_audio_icon_height));
		bigAudio.setLayoutParams(params);
		bigAudio.setId(BIG_AUDIO_ICON_ID);
		bigAudio.setOnClickListener(this);
		headCircleLayout.addView(bigAudio);
		
		params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		StringBuilder builder = new StringBuilder();
		// Labels are 1-based, so adapter position 0 is page 1.
		int page = page_ + 1;
		
		// Up to 11 pages are all listed.
		if(pageCount < 12){
			for(int i = 0; i < pageCount; i++)
				addTextPage(String.valueOf(i + 1), page == i + 1, builder);
		}
		
		if(pageCount > 11){
			addTextPage(String.valueOf(1), page == 1, builder);
			
			int start, end;
			// From 12 pages on, page 1 and the last page stay visible around a window of up to
			// eight labels. With 20 pages and page 10, start is 6 and end 13, giving "1 … 7 8 9 10
			// 11 12 13 … 20"; page 3 gives "1 2 … 8 … 20"; page 18 gives start 12, so "1 … 13 …
			// 20" with no trailing ellipsis.
			if(page < 7){
				start = 1;
				end = 8;
			}else if(page > 6 && page < pageCount - 4){
				start = page - 4;
				end = page + 3;
			}else{
				start = pageCount - 8;
				end = pageCount;
			}
			
			if(start != 1)
				addTextPage("…", false, builder);
			
			for(int i = start; i < end; i++)
				addTextPage(String.valueOf(i + 1), page == i + 1, builder);
			
			if(end != pageCount){
				addTextPage("…", false, builder);
				addTextPage(String.valueOf(pageCount), page == pageCount, builder);
			}
		}
		
		TextView text = new TextView(this);
		text.setText(Html.fromHtml(builder.toString()));
		text.setLayoutParams(params);
		text.setTextSize(12);
		headCircleLayout.addView(text);
		
		ImageView gameOver = new ImageView(this);
		gameOver.setBackgroundResource(R.drawable.yzb);
		// The end icon is highlighted when the position is one past the last real question, e.g.
		// position 8 with 8 real questions.
		if(page == pageCount + 1)
			gameOver.setBackgroundResource(R.drawable.yzb_sel);
		
		params = new LinearLayout.LayoutParams( 
				getResources().getDimensionPixelSize(R.dimen.exercise_activity_end_icon_height),
				getResources().getDimensionPixelSize(R.dimen.exercise_activity_end_icon_height));
		gameOver.setLayoutParams(params);
		
		headCircleLayout.addView(gameOver);
	}
	
	/**
	 * One HTML font span padded with &nbsp;: blue when selected, gray otherwise.
	 */
	private void addTextPage(String page, boolean sel, StringBuilder builder){
		// For example, addTextPage("3", true, b) appends &nbsp;<font
		// color="#2b95e6">3</font>&nbsp;.
		builder.append("&nbsp;<font color=\"");
		if(sel)
			builder.append("#2b95e6");
		else
			builder.append("#c4c4c4");
		builder.append("\">");
		builder.append(page);
		builder.append("</font>&nbsp;");
	}
	
	@SuppressLint("InflateParams")
	private void initPagerView(){
		// The adapter loads the questions from paperInfo; the header and the check record take
		// their counts from its real-question list.
		cPagerAdapter = new QuestionPagerAdapter(this, paperInfo);
		if(cPagerAdapter.getQuestionList().size() == 0){
			Logger.error("Question list is null ...................................");
			finish();
		}
		
		cViewPager = (ViewPager) findViewById(R.id.exercise_content_viewpager);
		headCircleLayout = (LinearLayout) findViewById(R.id.exercise_head_circle_layout);
			
		cViewPager.setAdapter(cPagerAdapter);
		// cPageChangeListener drives the header and small-audio updates on every page switch.
		cViewPager.setOnPageChangeListener(cPageChangeListener);
		
		cViewPager.setCurrentItem(0);
		// ViewPager keeps up to five pages alive on each side of the current one.
		cViewPager.setOffscreenPageLimit(5);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onPageStart and onPageEnd must use the same page name, so both use the class's simple
		// name.
		MobclickAgent.onPageStart(getClass().getSimpleName()); 
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(getClass().getSimpleName());
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onDestroy() {
		// The callback is removed before saveIntegral so no big-audio event reaches the activity
		// while it is being torn down.
		bigAudioMgr.getCallbackMgr().removeCallback(bigAudioCallback);
		saveIntegral();
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.exercise_title_back:
			finish();
		// Matches the id given to the big-audio header icon in initCircleLayout.
		case BIG_AUDIO_ICON_ID:
			cViewPager.setCurrentItem(0);
			break;
		default:
			break;
		}
	}
	
	/** 大音频播放回调*/
	private final IBigAudioCallback bigAudioCallback = new IBigAudioCallback() {
		@Override
		public void setDuration(int duration) {
			// The big-audio manager must never report a duration here; doing so throws
			// IllegalStateException.
			throw new IllegalStateException("don't call this method ...");
		}
		
		@Override
		public void onPlayFinished() {
			// Each finished clip advances to the next one, so a chapter plays through without user
			// input.
			pAutoPlayNext();
		}
		
		@Override
		public void setCurrentPosition(int position) {
			// frontTime sums the durations of all questions before pCurrentBigAudioIndex: with
			// index 2 and durations 3000 and 4000 ms it is 7000 ms.
			int frontTime = 0;
			for(int i = 0; i < questionList.size(); i++){
				if(pCurrentBigAudioIndex > i)
					frontTime += questionList.get(i).getDuration();
				else break;
			}
			int temp_position = position;
			// Positions below 0 or above one hour (3600000 ms) are treated as 0.
			if(position < 0 || position > 3600000)
				temp_position = 0;
			Logger.debug("AAAAA - frontTime:" + frontTime + " temp_position:" + temp_position);
		}
	};
	
	private void pPlayNext(){
		if(playLog == null){
			playLog = new PlayLog();
		}
		if(realQuestions != null){
			playLog.setNextCount(playLog.getNextCount() + 1);
			for(int i = 0; i < realQuestions.size(); i++){
				if(realQuestions.get(i) > pCurrentBigAudioIndex){
					pCurrentBigAudioIndex = realQuestions.get(i);
					showToastMessage("下一题");
					break;
				}else if(i == realQuestions.size() - 1){
					showToastMessage("已经是最后一题了");
					return;
				}
			}
			if(!pSetAudioFile())
				showToastMessage("已经是最后一题了");
		}else{
			Logger.error("EEEEE - realQuestions is null ...");
			finish();
		}
	}
	
	private void pAutoPlayNext(){//最后依旧响应
		// Running past the last clip makes pSetAudioFile clamp the index and return false, which
		// marks the end of the chapter.
		pCurrentBigAudioIndex++;
		if(!pSetAudioFile()){
			//这里是最后一题了,但还是给完积分
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			
			showToastMessage("本章已经播完了");
			
			// The "010002" integral is saved only when the session never used the next-question
			// action.
			if(playLog.getNextCount() == 0){
				IIntegralRuleMgr ruleMgr = ContextMgr.getService(IIntegralRuleMgr.class);
				ruleMgr.saveIntegralLog("010002");
			}
			
			playLog.setIsfinish(true);
			// After the end the player is reset to the first clip, so playback starts over.
			pCurrentBigAudioIndex = 0;
			pSetAudioFile();
		}
	}
	
	private void pPlayLast(){
		if(realQuestions != null){
			playLog.setLastCount(playLog.getLastCount() + 1);
			for(int i = realQuestions.size() - 1; i > -1; i--){
				if(realQuestions.get(i) < pCurrentBigAudioIndex){
					pCurrentBigAudioIndex = realQuestions.get(i);
					showToastMessage("上一题");
					break;
				}else if(i == 0){
					showToastMessage("已经是第一题了");
					return;
				}
			}
			if(!pSetAudioFile())
				showToastMessage("已经是第一题了");
		}else{
			Logger.error("EEEEE - realQuestions is null ...");
			finish();
		}
	}
	
	/** 大音频播放器切换音频文件，索引越界时修正索引并返回false*/
	private boolean pSetAudioFile(){
		boolean isSet = false;
		// Out-of-range indexes are clamped and nothing is loaded: with 5 questions, index 5
		// becomes 4 and the method returns false; only an in-range index loads a file and returns
		// true.
		if(pCurrentBigAudioIndex < 0)
			pCurrentBigAudioIndex = 0;
		else if(pCurrentBigAudioIndex > questionList.size() - 1)
			pCurrentBigAudioIndex = questionList.size() - 1;
		else{
			final QuestionInfo info = questionList.get(pCurrentBigAudioIndex);
			String mp3;
			if(info.getFlag() == QuestionInfo.FAULT_QUESTION)
				mp3 = FileHelper.getNotBookRootPath(chapterInfo.getBook_id()) + "/common/media/" + info.getMp3();
			else
				mp3 = FileHelper.getNotBookRootPath(chapterInfo.getBook_id()) + "/" + info.getMp3();
			
			int delayTime = (int) TimeUtils.getTimeInMillSeconds(info.getDelay());
			
			// The current clip is stopped before the new file and its delay are handed to the
			// player.
			bigAudioMgr.stopPlay();
			bigAudioMgr.setAudioFile(mp3, delayTime);
			isSet = true;
		}
		return isSet;
	}
	
	/** 结束上一题的日志，开始记录当前题目的日志*/
	private void cSetAudioFile(){
		// With no question set, nothing changes and the previous log stays open.
		if(questionInfo != null){
			String bookId = chapterInfo.getBook_id();
			// The same path initChapterAudio builds: common media for flag 0, else the book root.
			String root = FileHelper.getNotBookRootPath(bookId);
			audioMgr.setAudioFile(questionInfo.getFlag() == QuestionInfo.FAULT_QUESTION ? root + "/common/media/" + questionInfo.getMp3()
					: root + "/" + questionInfo.getMp3());
					
			if(questionLog != null)
			{
				// The previous log gets its end time before being dropped, so each question's log
				// spans from its selection to the next one.
				questionLog.setEndTime(TimeUtils.getCurrentTimeInSeconds());
				questionLog = null;
			}
			
			questionLog = new QuestionLog();
			questionLog.setBookId(bookId);
			questionLog.setChapterId(chapterInfo.getChapter_id());
			questionLog.setStartTime(TimeUtils.getCurrentTimeInSeconds());
		}
	}
	
	/**
	 * Awards "010006" only when the paper has questions and every slot is 1.
	 */
	private void saveIntegral() {
		// An empty check record would otherwise pass the loop and award the integral.
		if (checkRecorder.length == 0) return;
		for (int i = 0; i < checkRecorder.length; i++) {
			if (checkRecorder[i] == 0) {
				return;
			}
		}
		
		IIntegralRuleMgr ruleMgr = ContextMgr.getService(IIntegralRuleMgr.class);
		ruleMgr.saveIntegralLog("010006");
	}
	
	/**
	 * A fixed numeric id set on the header icon at runtime, so onClick can tell it apart from
	 * layout views.
	 */
	private static final int BIG_AUDIO_ICON_ID = 123456789;
	
	private boolean isBigAudioPage = false;
	
	/** 大section页面切换监听*/
	private final OnPageChangeListener pPageChangeListener = new OnPageChangeListener() {
		
		@Override
		public void onPageSelected(int position) {
			if(position == 0){
				UMeng.newEvent("big_audio");
				TaskUtils.getMainExecutor().postDelayed(new Task() {
					@Override
					public void run() {
						isBigAudioPage = true;
						pCurrentBigAudioIndex = 0;
						pSetAudioFile();
						
						playLog = new PlayLog();
						playLog.setBookId(chapterInfo.getBook_id());
						playLog.setChapterId(chapterInfo.getChapter_id());
						playLog.setStarttime(TimeUtils.getCurrentTimeInSeconds());
						
						PreferenceUtils.putInt("exercise_pull_to_big_audio", 1);
					} 
				}, 300);
			}else{
				UMeng.newEvent("small_audio");
				isBigAudioPage = false;
				cSetAudioFile();
				if(playLog != null){	
					playLog.setEndtime(TimeUtils.getCurrentTimeInSeconds());
					playLog = null;
				}
			}
		}
		
		@Override
		public void onPageScrolled(int position, float px, int py) {
			
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
		}
	};
	
	/** 题目页面切换监听*/
	private final OnPageChangeListener cPageChangeListener = new OnPageChangeListener() {
		
		@Override
		public void onPageSelected(final int position) {
			Logger.debug("EEEEE - cPageChangeListener onPageSelected begin");
			// The header and audio switch run 400 ms later on the main executor; position is
			// captured, so each delayed task uses its own page.
			TaskUtils.getMainExecutor().postDelayed(new Task() {
				@Override
				public void run() {
					PreferenceUtils.putInt("exercise_next_question", 1);
					initCircleLayout(position);
					// The adapter's last page is not treated as a question: the header is redrawn
					// but questionInfo and the audio stay as they were.
					if(position != cPagerAdapter.getCount() - 1){
						questionInfo = cPagerAdapter.getQuestion(position);
						currentQuestion = position;
						cSetAudioFile();
					}
				}
			}, 400);
			Logger.debug("EEEEE - cPageChangeListener onPageSelected end");
		}
		
		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}
		
		@Override 
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	@Override
	public void onClickCheckButton() {
		// Marks the current question's log as checked and sets its slot to 1, which saveIntegral
		// requires for every slot.
		questionLog.setIsClickCheck(QuestionLog.CLICK_YES);
		checkRecorder[currentQuestion] = 1;
	}

	@Override
	public void onCheckOprator() {
		// Counts each check operation on the current question's log.
		questionLog.setClickCount(questionLog.getClickCount() + 1);
	}
	
}
