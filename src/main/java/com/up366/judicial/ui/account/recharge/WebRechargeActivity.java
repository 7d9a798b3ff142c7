/*
 * Runs the payment in a WebView, loading a server-provided recharge URL with the request headers
 * from RequestCommon and the rounded-up amount as a parameter. The page reports its outcome
 * through the JavaScript object "jobj". Success fetches the new balance and shows a dialog, while
 * failure shows a dialog with the page's message. Dismissing either dialog sets
 * RECHARGE_RESULT_SUCCESS or RECHARGE_RESULT_FAIL and finishes, and RechargeActivity reacts to
 * those codes. A progress dialog is shown as pages start, and loadUrl tracks whether it must be
 * held until the cashier login page appears.
 */
package com.up366.judicial.ui.account.recharge;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.MobclickAgent;
import com.up366.common.http.request.RequestCommon;
import com.up366.common.log.Logger;
import com.up366.common.task.Task;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.NetworkStatus;
import com.up366.common.utils.StringUtils;
import com.up366.judicial.R;
import com.up366.judicial.common.config.Constants;
import com.up366.judicial.logic.account.IAccountMgr;
import com.up366.judicial.logic.log.UMeng;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.ui.base.BaseActivity;
import com.up366.judicial.ui.widget.CustomDialog;

import java.util.HashMap;
import java.util.Map;

@ContentView(R.layout.recharge_web_activity)
public class WebRechargeActivity extends BaseActivity {

    @ViewInject(R.id.recharge_webview)
    private WebView recharge_webview;
    private RechargeInfo rechargeInfo;
    private int comeFrom;

    /**
     * Holds the recharge URL until the cashier login page finishes, then a marker; after a load
     * error it holds the error asset path.
     */
    private String loadUrl = "";
    /**
     * Built once in initWebView; onPageFinished compares loadUrl against it.
     */
    private String rechargeUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        getWindow().setGravity(Gravity.FILL_VERTICAL);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        initViewData();
        initWebView();
    }

    private void initViewData() {
        rechargeInfo = (RechargeInfo) getIntent().getSerializableExtra("rechargeInfo");
        comeFrom = getIntent().getIntExtra("comefrom", Constants.RECHARGE_USERINFO);
    }

    private void initWebView() {
        recharge_webview.setVisibility(View.VISIBLE);
        setWebSetting(recharge_webview);
        // Page scripts reach BuyJavaScript as window.jobj, and only its @JavascriptInterface
        // methods are callable.
        recharge_webview.addJavascriptInterface(new BuyJavaScript(), "jobj");
        RequestCommon<String> common = new RequestCommon<String>() {
            @Override
            public void initParams(Map<String, String> params) {
                // Sends the rounded-up amount, so 12.3 is requested as "12.3" → "13".
                params.put("money", String.valueOf(rechargeInfo.getMoneyUp()));
            }

            @Override
            public String hanleResponse(String json) {
                // Here the object is used only for getUrl and getHeaders, so no response is
                // parsed.
                return null;
            }
        };
        this.rechargeUrl = common.getUrl("getClientRechargeUrl");
        Map<String, String> header = common.getHeaders();
        // An empty URL goes straight to the bundled error page instead of loading.
        if (StringUtils.isEmptyOrNull(this.rechargeUrl)) {
            loadErrorPage();
        } else {
            loadUrl = this.rechargeUrl;
            // The first load carries the same headers the request object builds.
            recharge_webview.loadUrl(this.rechargeUrl, header);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebSetting(WebView web) {
        WebSettings webSettings = web.getSettings();
        webSettings.setJavaScriptEnabled(true); // 1，设置和js相互调用
        webSettings.setUseWideViewPort(false);
        webSettings.setDomStorageEnabled(true); // 2 dom存储api
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8"); // 4，默认编码
        web.setWebViewClient(new MyWebclient());
        web.setWebChromeClient(new WebChromeClient());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Refreshes the cached balance on every exit when online, with no callback to handle.
        if (NetworkStatus.isConnected()) {
            ContextMgr.getService(IAccountMgr.class).getMyAccountFromWeb(null);
        }
    }

    private void gotoSuccess() {
        HashMap<String, String> map = new HashMap<>();
        // Uses the same label mapping as RechargeActivity.gotoRechargeByWeb.
        map.put("comeFrom", (comeFrom == Constants.RECHARGE_FLIPBOOK) ? "RECHARGE_FLIPBOOK" : ((comeFrom == Constants.RECHARGE_USERINFO) ? "RECHARGE_USERINFO" : "RECHARGE_VCOURSE"));
        UMeng.newEventValue("recharge_success", map, rechargeInfo.getMoneyUp());
        // The balance request finishes later, so the callback checks isDestroyed before building a
        // dialog.
        ContextMgr.getService(IAccountMgr.class).getMyAccountFromWeb(new IAccountMgr.IAccountResult() {
            @Override
            public void onResult(double account) {
                if (!isDestroyed()) {
                    String mes = getString(R.string.recharge_success_msg);
                    // FAIL_NETWORK marks a failed fetch and selects the network-failure variant of
                    // the message; otherwise "MM" in the text is replaced by the balance, so 12.5
                    // becomes "12.5".
                    if (account == Constants.FAIL_NETWORK) {
                        mes = getString(R.string.recharge_success_net_msg);
                    } else {
                        mes = mes.replace("MM", account + "");
                    }
                    CustomDialog dialog = new CustomDialog(WebRechargeActivity.this)
                            .setTitleText(R.string.recharge_success)
                            .setMsgText(mes)
                            .setHideLeftButton()
                            .setRightButtonText(R.string.queding);
                    // The result is set only when the user dismisses the dialog, so the caller
                    // closes after the dialog.
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Intent intent = new Intent();
                            setResult(Constants.RECHARGE_RESULT_SUCCESS, intent);
                            finish();
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    private void gotoFail(final String mes) {
        // @JavascriptInterface methods are called off the UI thread, so the dialog is posted to
        // the main executor, here after 200 ms.
        TaskUtils.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                if (!isDestroyed()) {
                    CustomDialog dialog = new CustomDialog(WebRechargeActivity.this)
                            .setTitleText(R.string.recharge_fail)
                            .setMsgText(mes)
                            .setHideLeftButton()
                            .setRightButtonText(R.string.queding);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            Intent intent = new Intent();
                            setResult(Constants.RECHARGE_RESULT_FAIL, intent);
                            finish();
                        }
                    });
                    dialog.show();
                }
            }
        }, 200);
    }

    /**
     * The two methods that the payment page calls to report success, or failure with a message.
     */
    public class BuyJavaScript {
        @JavascriptInterface
        public void phoneRechargeSuccess() {
            gotoSuccess();
        }

        @JavascriptInterface
        public void phoneRechargeFail(String mes) {
            gotoFail(mes);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    class MyWebclient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Logger.error("errorCode : " + errorCode + " description : " + description + "failingUrl:" + failingUrl);
            loadErrorPage();
            dismissProgressDilog();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link is loaded inside this same WebView; returning true tells it the
            // navigation was handled here.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Creates the shared progress dialog on first use and reuses it for later pages.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(WebRechargeActivity.this);
                progressDialog.setMessage("正在加载页面，请稍后...");
            }
            // Skips showing while finishing, and any exception from show() is only logged.
            if (progressDialog != null && !progressDialog.isShowing() && !isFinishing()) {
                try {
                    progressDialog.show();
                } catch (Exception e) {
                    Logger.error("Recharge onPageStarted error" + e.getMessage());
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // While the first load is still in progress, intermediate pages keep the dialog open.
            // Once a URL containing wapcashier_login or wapcashier_confirm_login finishes, loadUrl
            // is switched to a marker so later pages dismiss straight away. An empty URL also
            // falls through to dismissal.
            if (!StringUtils.isEmptyOrNull(loadUrl) && loadUrl.equals(rechargeUrl)) {
                // keep the progress dialog until the cashier login page has loaded
                if (!StringUtils.isEmptyOrNull(url) && !url.contains("wapcashier_confirm_login") &&
                        !url.contains("wapcashier_login")) {
                    return;
                }
                loadUrl = "wapcashier_confirm_login";
            }
            dismissProgressDilog();
        }
    }

    /**
     * Used when the recharge URL is empty and on any load error; the asset load fires
     * onPageStarted again, showing the dialog until it finishes.
     */
    private void loadErrorPage() {
        // no longer the recharge page, so its finish dismisses the progress dialog
        loadUrl = "file:///android_asset/error.html";
        recharge_webview.loadUrl(loadUrl);
    }
}
