/*
 * Shows the platform agreement, loaded from an HTML page bundled in the app's assets, in a WebView
 * under a title bar. The back button closes the page, and onResume and onPause report the page to
 * MobclickAgent.
 */
package com.up366.judicial.ui.mine.register;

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
import com.up366.judicial.ui.base.BaseActivity;

/**
 * 平台协议页面, 由注册页面的协议链接打开
 */
@ContentView(R.layout.register_real_activity)
public class RealActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * The agreement page shipped in the app's assets.
	 */
	private static final String AGREEMENT_URL = "file:///android_asset/agreement.html";

	@ViewInject(R.id.real_title_text)
	TextView title;
	@ViewInject(R.id.real_webView)
	WebView web;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Injection must run before any view is used; title and web are null until it fills them.
		ViewUtils.inject(this);

		title.setText(R.string.regidit_deal);
		WebSettings browserSettings = web.getSettings();
		// The WebView uses this encoding only when the page declares none of its own.
		browserSettings.setDefaultTextEncodingName("UTF-8");
		// Zoom and its controls are both turned off, so the agreement keeps a fixed text size.
		browserSettings.setSupportZoom(false);
		browserSettings.setBuiltInZoomControls(false);
		web.loadUrl(AGREEMENT_URL);
	}

	@Override
	public void onResume() {
		super.onResume();

		// onPageEnd in onPause uses the same simple class name, so the start and end events pair
		// up.
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();

		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
		MobclickAgent.onPause(this);
	}

	@Override
	@OnClick({ R.id.real_title_back })
	public void onClick(View v) {
		// Only the back button is bound through @OnClick, so every other id falls through to the
		// default branch and does nothing.
		switch (v.getId()) {
			case R.id.real_title_back:
				finish();
				break;
			default:
				break;
		}
	}
}
