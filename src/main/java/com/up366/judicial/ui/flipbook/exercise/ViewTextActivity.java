/*
 * Shows a question's text in a WebView, loaded from a local file found by the book, chapter and
 * question ids in the launching intent. A ViewTextJSInterface bound as jsObj lets the page pause
 * and resume audio through this activity, which forwards those calls to the audio service. A
 * PlayDetailLog takes its start time in milliseconds when the activity is created and its end time
 * when it is destroyed.
 */
package com.up366.judicial.ui.flipbook.exercise;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.up366.common.utils.TimeUtils;
import com.up366.judicial.R;
import com.up366.judicial.logic.flipbook.NotBookFileUtils;
import com.up366.judicial.logic.flipbook.exercise.IAudioMgr;
import com.up366.judicial.logic.log.PlayDetailLog;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.ui.base.BaseActivity;

/**
 * 查看课文
 *
 */
@ContentView(R.layout.question_text_activity_content)
public class ViewTextActivity extends BaseActivity implements ViewTextJSInterface.TextViewAudioCtrl {

	@ViewInject(R.id.question_text_activity_webview)
	private WebView mWebView;

	private ViewTextJSInterface jsObj = null;

	/**
	 * Set from the intent extras; a missing extra leaves the field null, and it is passed to the
	 * file path lookup as is.
	 */
	public String bookId;
	public String chapterId;
	public String questionId;

	private PlayDetailLog playDetailLog;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Field injection must happen here, before initWebView uses mWebView.
		ViewUtils.inject(this);

		Intent intent = getIntent();
		bookId = intent.getStringExtra("bookId");
		chapterId = intent.getStringExtra("chapterId");
		questionId = intent.getStringExtra("questionId");
		// The page load is requested before the log is created, so the start time is taken after
		// the load request.
		initWebView();

		playDetailLog = new PlayDetailLog();
		playDetailLog.setChapterId(chapterId);
		playDetailLog.setQuestionId(questionId);
		playDetailLog.setStartTime(String.valueOf(TimeUtils.getCurrentTimeInMillSeconds()));
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		WebSettings webSetting = mWebView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setDefaultTextEncodingName("UTF-8");

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Keeps navigation inside this WebView.
				mWebView.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Animation animation = AnimationUtils.loadAnimation(ViewTextActivity.this, R.anim.fade_in_text);
				mWebView.startAnimation(animation);
			}
		});

		mWebView.setWebChromeClient(new WebChromeClient());
		// Passing this activity makes its puasePlay and resumePlay the targets of the page's
		// pause, stop and start calls.
		jsObj = new ViewTextJSInterface(this);
		mWebView.addJavascriptInterface(jsObj, "jsObj");

		String url = "file:///" + NotBookFileUtils.getNotBookAnalysisPath(bookId, chapterId, questionId);
		mWebView.loadUrl(url); 

	}

	@Override
	protected void onDestroy() {
		// Ends the timing started in onCreate; both times are milliseconds stored as strings.
		playDetailLog.setEndTime(String.valueOf(TimeUtils.getCurrentTimeInMillSeconds()));
		super.onDestroy();
	}

	@Override
	public void puasePlay() {
		// The service is looked up on each call rather than cached.
		ContextMgr.getService(IAudioMgr.class).pausePlay();
	}

	@Override
	public void resumePlay() {
		ContextMgr.getService(IAudioMgr.class).resumePlaying();
	}

	@OnClick({ R.id.question_text_title_back })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.question_text_title_back:
			finish();
			break;

		default:
			break;
		}
	}

}
