/*
 * Shows one message taken from the intent extra "messages": subject and send time in text views
 * and the HTML body in a WebView page, then marks it read through the message manager. onCreate
 * needs the views injected before the extra is read, and initWebView must run after messages is
 * set because it reads the body.
 */
package com.up366.judicial.ui.mine.user.message;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.up366.judicial.R;
import com.up366.judicial.db.model.mine.Messages;
import com.up366.judicial.logic.mine.messages.IMessageMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.ui.base.BaseActivity;

import java.util.ArrayList;

@SuppressLint("SetJavaScriptEnabled")
@ContentView(R.layout.message_detail_content)
public class MessageDetailActivity extends BaseActivity implements View.OnClickListener {

	@ViewInject(R.id.message_subject)
	TextView title;
	@ViewInject(R.id.message_sendtime)
	TextView date;
	@ViewInject(R.id.message_body)
	WebView web;

	private Messages messages;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ViewUtils.inject(this);

		Intent i = getIntent();
		// The extra must be present; if it is missing, messages is null and the next line throws.
		messages = (Messages) i.getSerializableExtra("messages");

		title.setText(messages.getSubject());
		date.setText(messages.getSendtime());
		initWebView();

		IMessageMgr messageMgr = ContextMgr.getService(IMessageMgr.class);
		ArrayList<Messages> messagesList = new ArrayList<Messages>();
		// The read flag is set on this instance, which is sent in a one-element list; the null
		// callback means no result is handled.
		messages.setReadflag(Messages.HAS_READ);
		messagesList.add(messages);
		messageMgr.updateMarkRead(messagesList, null);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();

		MobclickAgent.onPageStart(this.getClass().getSimpleName());
		MobclickAgent.onResume(this);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initWebView(){
		WebSettings browserSettings = web.getSettings();
		browserSettings.setDefaultTextEncodingName("UTF-8");
		// Zoom and its controls are off, so the page keeps the fixed width set by its style.
		browserSettings.setSupportZoom(false);
		browserSettings.setBuiltInZoomControls(false);
		browserSettings.setJavaScriptEnabled(true);

		String body = messages.getBody();

		// The body is wrapped in a full page whose html and body fill the view with no margin or
		// padding.
		String strWebContent = "<!DOCTYPE html><head><title>\u67e5\u770b\u6d88\u606f</title><style>html,body{width:100%;height:100%; margin:0px; padding:0px;}</style></head><body>"+body+"</body></html>";
		// The base URL is a random number turned into a string, so it differs on each load.
		web.loadDataWithBaseURL(Math.random()+"",strWebContent, "text/html", "UTF-8", null);
	}

	@Override
	@OnClick({ R.id.real_title_back })
	public void onClick(View v) {
		// Only the back view is bound through @OnClick; every other id is ignored.
		switch (v.getId()) {
			case R.id.real_title_back:
				finish();
				break;
			default:
				break;
		}
	}
}
