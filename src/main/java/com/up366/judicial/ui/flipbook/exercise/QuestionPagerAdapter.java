/*
 * Pages through a paper's questions, with one WebView per question plus a final end page. The
 * constructor reads the paper's question list JSON from the chapter's local files and keeps every
 * parsed question. It also keeps a second list of only those questions whose question.html exists
 * on disk, and pages are built from that second list. Each question page loads its local HTML,
 * exposes a QuestionJSInterface as jsObj, and pairs a check button with a tab that slides it in or
 * out. Answer events reach the host through QuestionLogCallback. The end page either closes the
 * host activity, or closes it and posts NextUnitEvent.
 */
package com.up366.judicial.ui.flipbook.exercise;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.up366.common.log.Logger;
import com.up366.common.utils.EventBusUtils;
import com.up366.judicial.R;
import com.up366.judicial.common.bus.NextUnitEvent;
import com.up366.judicial.common.utils.file.FileHelper;
import com.up366.judicial.db.model.flipbook.ChaptersBean;
import com.up366.judicial.db.model.flipbook.PaperInfo;
import com.up366.judicial.logic.log.UMeng;
import com.up366.judicial.model.QuestionInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class QuestionPagerAdapter extends PagerAdapter implements View.OnClickListener {

	private final Context context;
	
	/**
	 * The same host object as context; receives check and answer notifications from every page.
	 */
	private final QuestionLogCallback questionLogCallback;

	private final LayoutInflater lf;

	private final String bookId;
	
	private final String chapterId;
	
	private final ChaptersBean chapterInfo;

	/**
	 * Every question parsed from the paper list, whether or not its files are present.
	 */
	private List<QuestionInfo> questionList;
	private List<QuestionInfo> realQuestionList; // 本地有数据的题目数组
	/**
	 * Views currently attached to the pager, keyed by position, so destroyItem can remove the view
	 * that instantiateItem added.
	 */
	private final SparseArray<Object> map;

	/**
	 * obj must be both a Context and a QuestionLogCallback, or a cast here throws
	 * ClassCastException; the end page buttons also cast it to Activity.
	 */
	public QuestionPagerAdapter(Object obj, PaperInfo paperInfo) {
		map = new SparseArray<Object>();
		context = (Context) obj;
		questionLogCallback = (QuestionLogCallback) obj;
		lf = LayoutInflater.from(context);
		bookId = paperInfo.getGroupInfo().getChapterBean().getBook_id();
		chapterId = paperInfo.getGroupInfo().getChapterBean().getChapter_id();
		chapterInfo = paperInfo.getGroupInfo().getChapterBean();
		// initQuestionList must run before getCount or instantiateItem, which both read
		// realQuestionList.
		String strQuestionList = FileHelper.getChapterPaperListJson(bookId, chapterId, paperInfo.getPaperId());
		initQuestionList(strQuestionList);
	}

	private void initQuestionList(String strQuestionList) {
		questionList = new ArrayList<>();
		realQuestionList = new ArrayList<>();
		try {
			Logger.debug(strQuestionList);
			JSONArray jArr = JSON.parseArray(strQuestionList);
			for (int i = 0; i < jArr.size(); i++) {
				JSONObject obj = jArr.getJSONObject(i);
				QuestionInfo info = new QuestionInfo(obj);
				questionList.add(info);
				// Only a question whose page is on disk gets a page; the order stays the same.
				if (new File(FileHelper.getQuestionRootDir(bookId, chapterId, info.getQuestionId()), "question.html").exists()) {
					realQuestionList.add(info);
				}
			}
		} catch (Exception e) {
			// A malformed list deletes the whole chapter directory and calls createGBCheckFile.
			// The lists keep only the questions added before the failure, so with none added the
			// pager shows only the end page.
			File file = new File(FileHelper.getChapterRootDir(bookId, chapterId));
			FileHelper.deleteDir(file.getPath());
			FileHelper.createGBCheckFile();
			Logger.error("paperList format error : " + e.getMessage(), e);
		}
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the page view itself as the key object, so an identity
		// comparison is enough.
		return arg0 == arg1;
	}

	@Override
	public int getCount() {
		// One extra page for the end screen. For example, 3 questions on disk give 4 pages:
		// positions 0 to 2 are questions and 3 is the end page. An empty list still gives 1 page.
		return realQuestionList.size() + 1;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Looks the view up by position instead of using object; both refer to the view that
		// instantiateItem stored.
		container.removeView((View) map.get(position));
		map.delete(position);
	}

	@Override
	public int getItemPosition(Object object) {
		// The default reports every item as unchanged, so notifyDataSetChanged does not rebuild
		// pages that already exist.
		return super.getItemPosition(object);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = null;
		// The last position is the end page; every other position indexes realQuestionList
		// directly.
		if (position == getCount() - 1) {
			view = lf.inflate(R.layout.game_over_activity_content, null);
			view.findViewById(R.id.game_over_back_catalog).setOnClickListener(this);
			view.findViewById(R.id.game_over_next_unit).setOnClickListener(this);
		} else {
			view = lf.inflate(R.layout.exercise_question_content, null);
			final WebView wb = (WebView) view.findViewById(R.id.exercise_question_webview);
			final View checkButton = view.findViewById(R.id.exercise_question_view_answer_button);
			final View preCheckButton = view.findViewById(R.id.exercise_question_view_answer_button_pre);
			final TextView checkButtonText = (TextView) view.findViewById(R.id.exercise_show_answer_textview);
			initWebView(checkButton, wb, position);
			initCheckButton(preCheckButton, checkButtonText, checkButton, wb);
		}
		container.addView(view);
		map.append(position, view);
		return view;
	}

	/**
	 * Each page starts with the check button hidden and the tab showing. Tapping the tab slides
	 * the button in. Tapping the button runs the page's checkAnswer(), slides the button out,
	 * brings the tab back, flips the label and reports onCheckOprator to the host.
	 */
	private void initCheckButton(final View preCheckButton, final TextView checkButtonText, final View checkButton, final WebView webView) {
		checkButton.setVisibility(View.INVISIBLE);
		preCheckButton.setVisibility(View.VISIBLE);
		checkButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				UMeng.newEvent("view_answer");
				webView.loadUrl("javascript:checkAnswer()");
				checkButton.setVisibility(View.INVISIBLE);
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.exercise_check_button_out_to_right);
				checkButton.startAnimation(animation);
				preCheckButton.setVisibility(View.VISIBLE);
				preCheckButton.setEnabled(true);
				checkButton.setEnabled(false);
				// Each tap flips the label: the show-answer text becomes hide-answer, and any
				// other text becomes show-answer.
				if (((String) checkButtonText.getText()).equalsIgnoreCase("查看答案")) {
					checkButtonText.setText("隐藏答案");
				} else {
					checkButtonText.setText("查看答案");
				}
				questionLogCallback.onCheckOprator();
			}
		});
		preCheckButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.exercise_check_button_in_from_right);
				checkButton.startAnimation(animation);
				preCheckButton.setVisibility(View.INVISIBLE);
				preCheckButton.setEnabled(false);
				checkButton.setVisibility(View.VISIBLE);
				checkButton.setEnabled(true);
			}
		});
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView(final View checkButton, final WebView webView, final int position) {
		// position indexes realQuestionList directly, because instantiateItem never calls this for
		// the end page.
		QuestionInfo questionInfo = realQuestionList.get(position);
		// The page's showCheckButton reveals this page's check button. The page's onCheckOprator
		// reaches the host as onClickCheckButton, while a tap on the check button itself reaches
		// the host as onCheckOprator.
		QuestionJSInterface jsInterface = new QuestionJSInterface(chapterInfo, context, questionInfo.getQuestionId(),
				new QuestionJSInterface.ShowAnswerCallBack() {
			
				@Override
				public void showCheckButton() {
					checkButton.setVisibility(View.VISIBLE);
				}
				
				@Override
				public void onCheckOprator() {
					questionLogCallback.onClickCheckButton();
				}
			});
		// The page script sees the bridge as the global object jsObj.
		webView.addJavascriptInterface(jsInterface, "jsObj");
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Logger.debug("from JS: " + message);
				// Alerts are only logged and confirmed at once, so the script continues and no
				// dialog appears.
				result.confirm();
				return true;
			}
		});
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Logger.debug(".QuestionPagerAdapter.initWebView.onPageStarted positon : " + position);
				super.onPageStarted(view, url, favicon);
			}
			@Override
			public void onPageFinished(WebView view, String url) {
				Logger.debug(".QuestionPagerAdapter.initWebView.onPageFinished positon : " + position);
				super.onPageFinished(view, url);
				Animation animation = AnimationUtils.loadAnimation(context, R.anim.fade_in_text);
				webView.startAnimation(animation);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Logger.debug(".QuestionPagerAdapter.initWebView.shouldOverrideUrlLoading positon : " + position);
				// Every link opens inside the same WebView instead of an external browser.
				view.loadUrl(url);
				return true;
			}
		});
		WebSettings s = webView.getSettings();
		s.setDefaultTextEncodingName("UTF-8");
		s.setJavaScriptEnabled(true);
		String questionPath = FileHelper.getQuestionRootDir(bookId, chapterId, questionInfo.getQuestionId());

		// Loads the same question.html whose existence initQuestionList checked.
		String fileUrl = "file:///" + questionPath + "/question.html";
		webView.setBackgroundColor(0xfff0f0f0);
		webView.loadUrl(fileUrl);
	}

	public List<QuestionInfo> getRealQuestionList() { // 获取当前有数据的试题集合
		return realQuestionList;
	}

	public QuestionInfo getQuestion(int location) {
		// Covers only questions on disk; the end page's position equals the list size and throws
		// here.
		return realQuestionList.get(location);
	}

	public List<QuestionInfo> getQuestionList() {
		// Includes questions without local files, so its size can be larger than getCount() minus
		// one.
		return questionList;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.game_over_back_catalog:
			UMeng.newEvent("click_back_catalog");
			((Activity) context).finish();
			break;
		case R.id.game_over_next_unit:
			((Activity) context).finish();
			EventBusUtils.post(new NextUnitEvent());
			UMeng.newEvent("click_next_chapter");
			break;
		}
	}
	
	/**
	 * Implemented by the host object passed to the constructor.
	 */
	public interface QuestionLogCallback {
		public void onClickCheckButton();
		public void onCheckOprator();
	}
}
