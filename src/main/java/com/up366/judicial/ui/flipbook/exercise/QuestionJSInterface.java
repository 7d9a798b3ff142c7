/*
 * Bridges a question page's JavaScript to native code: the page drives audio playback, reports
 * each answer and asks to open the question's text. Each reported answer becomes an ExerciseLog
 * holding a fresh 32-character id, the signed-in student, the chapter's book and chapter ids and
 * the current time in seconds. The log is handed to the flipbook service only while the auth info
 * reports authed; otherwise it is dropped. UI work goes back through ShowAnswerCallBack or is
 * posted to the main executor.
 */
package com.up366.judicial.ui.flipbook.exercise;

import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.up366.common.log.Logger;
import com.up366.common.task.Task;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.TimeUtils;
import com.up366.judicial.db.model.flipbook.ChaptersBean;
import com.up366.judicial.logic.flipbook.IFlipbookMgr;
import com.up366.judicial.logic.flipbook.exercise.IAudioMgr;
import com.up366.judicial.logic.log.ExerciseLog;
import com.up366.judicial.logic.log.UMeng;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.service.ContextMgr;

import java.util.UUID;

public class QuestionJSInterface {
	private Context context;
	private IAudioMgr audioMgr;
	private ChaptersBean chapterInfo;
	private String questionId;
	private ShowAnswerCallBack answerCallBack;

	/**
	 * Supplied by the page's owner. showCheckButton is forwarded from the page as is, and
	 * onCheckOprator fires on each four-string doExamnation before the log is built.
	 */
	public static interface ShowAnswerCallBack {
		public void showCheckButton();
		public void onCheckOprator();
	}

	public QuestionJSInterface(ChaptersBean chapterInfo, Context context, String questionId, ShowAnswerCallBack answerCallBack) {
		this.context = context;
		this.chapterInfo = chapterInfo;
		this.questionId = questionId;
		this.answerCallBack = answerCallBack;
		// The audio service is looked up once here, and each playback method below delegates to it
		// with no further checks.
		audioMgr = ContextMgr.getService(IAudioMgr.class);
	}

	// 课文播放，从哪个位置播放
	@JavascriptInterface
	public void toPlay(int beginTime) {

		audioMgr.toPlay(beginTime);
	}

	// 停止播放
	@JavascriptInterface
	public void stopPlay() {

		audioMgr.stopPlay();
	}

	// 暂停播放
	@JavascriptInterface
	public void pause() {
		audioMgr.pausePlay();
	}

	// 继续播放
	@JavascriptInterface
	public void resume() {
		audioMgr.resumePlaying();
	}

	// 获得当前时间位置
	@JavascriptInterface
	public int getCurrentTime() {

		return audioMgr.getCurrentTime();
	}

	// 答完题后
	@JavascriptInterface
	public void doExamnation(String thisExamId, String questionId, String answer, String result) {
		// Single-answer report: records an analytics event and notifies the host first, then
		// builds the log with fragenummer fixed to "1".
		UMeng.newEvent("do_answer");
		answerCallBack.onCheckOprator();
		Logger.debug("AAAAA-" + thisExamId + " " + questionId + " " + answer + " " + result);
		ExerciseLog e = new ExerciseLog();
		// A random UUID has 36 characters; dropping its four dashes leaves a 32-character hex id.
		e.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
		e.setStudId(ContextMgr.getService(IAuthMgr.class).getStudentInfo().getStudentUuid());
		e.setFragenummer("1");
		e.setAnswer(answer);
		e.setBookId(chapterInfo.getBook_id());
		e.setChapterId(chapterInfo.getChapter_id());
		e.setQuestionId(questionId);
		e.setPaperId(thisExamId);
		// result arrives as text, so a non-numeric value such as "yes" makes parseInt throw and no
		// log is submitted.
		e.setResult(Integer.parseInt(result));
		e.setAddTime(TimeUtils.getCurrentTimeInSeconds());
		Logger.debug("exercise-----------------" + e.toString());
		// Logs for an unauthenticated user are built but never submitted.
		if (ContextMgr.getService(IAuthMgr.class).getAuthInfo().isAuthed()) {
			ContextMgr.getService(IFlipbookMgr.class).submitExerlogToServer(e);
		}
	}

	/**
	 * Same as the four-string form, but the page supplies the fragenummer, and no analytics event
	 * or host callback fires.
	 */
	@JavascriptInterface
	public void doExamnation(String thisExamId, String questionId, String fragenummer, String answer, String result) {
		ExerciseLog e = new ExerciseLog();
		e.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
		e.setStudId(String.valueOf(ContextMgr.getService(IAuthMgr.class).getStudentInfo().getStudentUuid()));
		e.setFragenummer(fragenummer);
		e.setAnswer(answer);
		e.setBookId(chapterInfo.getBook_id());
		e.setChapterId(chapterInfo.getChapter_id());
		e.setQuestionId(questionId);
		e.setResult(Integer.parseInt(result));
		e.setAddTime(TimeUtils.getCurrentTimeInSeconds());
		e.setPaperId(thisExamId);
		Logger.debug("exercise-----------------" + e.toString());

		if (ContextMgr.getService(IAuthMgr.class).getAuthInfo().isAuthed()) {
			ContextMgr.getService(IFlipbookMgr.class).submitExerlogToServer(e);
		}
	}

	/**
	 * Variant with the result already an int, so no parsing can fail; fragenummer is "1", answerNo
	 * is stored on the log, and the host is not notified.
	 */
	@JavascriptInterface
	public void doExamnation(String thisExamId, String questionId, String answer, int rusult, int answerNo) {
		UMeng.newEvent("do_blank_answer");
		ExerciseLog e = new ExerciseLog();
		e.setGuid(UUID.randomUUID().toString().replaceAll("-", ""));
		e.setStudId(String.valueOf(ContextMgr.getService(IAuthMgr.class).getStudentInfo().getStudentUuid()));
		e.setFragenummer("1");
		e.setAnswer(answer);
		e.setBookId(chapterInfo.getBook_id());
		e.setChapterId(chapterInfo.getChapter_id());
		e.setQuestionId(questionId);
		e.setResult(rusult);
		e.setPaperId(thisExamId);
		e.setAnswerNo(answerNo);
		e.setAddTime(TimeUtils.getCurrentTimeInSeconds());
		if (ContextMgr.getService(IAuthMgr.class).getAuthInfo().isAuthed()) {
			ContextMgr.getService(IFlipbookMgr.class).submitExerlogToServer(e);
		}
	}

	@JavascriptInterface
	public void showCheckButton() {
		answerCallBack.showCheckButton();
	}

	@JavascriptInterface
	public void openQuestionText() {
		UMeng.newEvent("view_text");
		// Methods marked @JavascriptInterface run on a WebView background thread, so starting the
		// activity is posted to the main executor.
		TaskUtils.getMainExecutor().post(new Task() {
			@Override
			public void run() {
				Intent intent = new Intent(context, ViewTextActivity.class);
				// These extra keys are the ones ViewTextActivity reads in onCreate.
				intent.putExtra("bookId", chapterInfo.getBook_id());
				intent.putExtra("chapterId", chapterInfo.getChapter_id());
				intent.putExtra("questionId", questionId);
				context.startActivity(intent);
			}
		});

	}
}
