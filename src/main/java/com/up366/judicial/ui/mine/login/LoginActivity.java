/*
 * Lets the user sign in with a username and password, and links to registration and to email or
 * phone password reset. onCreate injects the views and registers the activity on the event bus,
 * and onResume pre-fills remembered credentials. The login button runs local checks, shows a
 * progress dialog and hands the credentials to the auth service. The result comes back later as a
 * LoginSuccessEvent or LoginFailedEvent: success opens the main screen and finishes, failure
 * closes the dialog and shows a mapped reason. onDestroy unregisters from the bus and closes any
 * dialog or popup still open.
 */
package com.up366.judicial.ui.mine.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.up366.common.log.Logger;
import com.up366.common.utils.EventBusUtils;
import com.up366.common.utils.JumperUtils;
import com.up366.common.utils.NetworkStatus;
import com.up366.common.utils.StringUtils;
import com.up366.judicial.R;
import com.up366.judicial.common.bus.LoginFailedEvent;
import com.up366.judicial.common.bus.LoginSuccessEvent;
import com.up366.judicial.common.http.HttpMgrUtils;
import com.up366.judicial.db.model.flipbook.FlipBookBean;
import com.up366.judicial.logic.account.IAccountMgr;
import com.up366.judicial.logic.mine.authlogin.AuthInfo;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.logic.statistic.StatisticMgr;
import com.up366.judicial.ui.MainVKActivity;
import com.up366.judicial.ui.base.BaseActivity;
import com.up366.judicial.ui.mine.lostpwd.EmailLostPwdActivity;
import com.up366.judicial.ui.mine.lostpwd.PhoneLostPwdActivity;
import com.up366.judicial.ui.mine.register.RegisterActivity;

@ContentView(R.layout.login_activity_content)
public class LoginActivity extends BaseActivity {

    // 登录信息相关view
    private String strUserName, strPassword;
    /**
     * Always true, so every login call passes true as the remember flag to the auth service.
     */
    private final boolean isRememberPassword = true;
    @ViewInject(R.id.login_username)
    private EditText userName;
    @ViewInject(R.id.login_password)
    private EditText password;
    @ViewInject(R.id.login_button)
    private Button loginButton;
    @ViewInject(R.id.login_goto_register)
    private TextView gotoRegister;
    @ViewInject(R.id.login_title_back)
    private View titleBack;
    @ViewInject(R.id.login_goto_lost_pwd)
    private View lost_pwd;
    /**
     * Created anew by each showLostPwdDialog call, and kept so the popup listener and onDestroy
     * can dismiss it.
     */
    private PopupWindow lostPopwindow;

    // auth failed map
    private static final SparseIntArray gFailedReasonMap = new SparseIntArray();
    static {
        gFailedReasonMap.put(LoginFailedEvent.LOGIN_FAILED_WRONG_INFO, R.string.login_failed_wrong_info);
        gFailedReasonMap.put(LoginFailedEvent.LOGIN_FAILED_SERVICE_ERROR, R.string.login_failed_service_error);
    }

    private FlipBookBean bookInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registration must happen before any login call so that the success or failure event
		// reaches this activity; onDestroy undoes it.
		EventBusUtils.register(this);
        ViewUtils.inject(this);
	}

    @Override
    public void onResume() {
        super.onResume();
        IAuthMgr authMgr = ContextMgr.getService(IAuthMgr.class);
        AuthInfo authInfo = authMgr.getAuthInfo();
        // The fields are overwritten only when the stored auth info has the remember flag set;
        // otherwise whatever is already typed stays.
        if (authInfo.isRememberPassword()) {
            userName.setText(authInfo.getUserName());
            password.setText(authInfo.getPassword());
        }

        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    /**
     * Checks connectivity, then that a login service address is set, then that the trimmed
     * username and password are non-empty. The first failing check shows a toast and stops, and
     * only when all pass are the dialog shown and the asynchronous login started.
     */
    private void login() {
        strUserName = userName.getText().toString().trim();
        strPassword = password.getText().toString().trim();
        hideSoftInput();
        if (!NetworkStatus.isConnected()) {
            showToastMessage("请连网后再试...");
        } else if (StringUtils.isEmptyOrNull(HttpMgrUtils.getServiceAddress("login"))) {
            showToastMessage("获取服务器地址有误，请稍后重试...");
        } else {
            if (StringUtils.isEmptyOrNull(strUserName)) {
                showToastMessage(R.string.login_no_username);
            } else if (StringUtils.isEmptyOrNull(strPassword)) {
                showToastMessage(R.string.login_no_password);
            } else {
                String waiting = getString(R.string.waiting);
                String loggingIn = getString(R.string.login_is_signing_on);
                // This overload makes the dialog indeterminate and not cancelable, so it stays
                // until a LoginFailedEvent or onDestroy dismisses it.
                progressDialog = ProgressDialog.show(this, waiting, loggingIn, true);
                // login
                IAuthMgr auth = ContextMgr.getService(IAuthMgr.class);
                auth.login(strUserName, strPassword, isRememberPassword);
            }
        }
    }

    @Override
    protected void onDestroy() {
        EventBusUtils.unregister(this);
        // This also covers the success path, which finishes the activity without dismissing the
        // dialog itself.
        dismissProgressDilog();
        dismissPopwindow();
        super.onDestroy();
    }

    private void hideSoftInput() {
        // Any view attached to the window can supply the token; the password field is used,
        // guarded in case injection has not set it.
        if (password != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
        }
    }

    /**
     * Bound through annotation injection in onCreate; a tap on the root layout only closes the
     * keyboard.
     */
    @OnClick({R.id.login_layout, R.id.login_button, R.id.login_goto_register, R.id.login_goto_lost_pwd, R.id.login_title_back})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.login_layout:
                hideSoftInput();
                break;
            case R.id.login_title_back:
                finish();
                break;
            case R.id.login_button:
                login();
                break;
            case R.id.login_goto_register:
                // 埋点统计
                StatisticMgr.getInstance().logAppEnterInto(StatisticMgr.LOG_REGISTER, "{registerbtn:1}");
                JumperUtils.JumpTo(LoginActivity.this, RegisterActivity.class);
                break;
            case R.id.login_goto_lost_pwd:
                showLostPwdDialog();
                break;
            default:
                break;
        }
    }

    private void gotoEmailReset() {
        final Intent intent = new Intent(this, EmailLostPwdActivity.class);
        startActivity(intent);
    }

    private void gotoPhoneReset() {
        Intent intent = new Intent(this, PhoneLostPwdActivity.class);
        startActivity(intent);
    }
    private void dismissPopwindow() {
        if (lostPopwindow != null && lostPopwindow.isShowing())
            lostPopwindow.dismiss();
    }

    /**
     * Shared by all four views in the reset popup; each branch dismisses the popup before anything
     * else, so a reset screen never opens with the popup still showing.
     */
    private final View.OnClickListener popListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.pop_layout:
                    dismissPopwindow();
                    break;
                case R.id.pop_email_btn:
                    dismissPopwindow();
                    gotoEmailReset();
                    break;
                case R.id.pop_phone_btn:
                    dismissPopwindow();
                    gotoPhoneReset();
                    break;
                case R.id.pop_cancle:
                    dismissPopwindow();
                    break;
            }
        }
    };

    /**
     * Inflates a full-screen popup anchored at the bottom of the root login layout; a tap on its
     * background layout closes it, like the cancel button.
     */
    private void showLostPwdDialog() {
        View view = ((LayoutInflater) this.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.lost_pwd_pop, null);
        view.findViewById(R.id.pop_email_btn).setOnClickListener(popListener);
        view.findViewById(R.id.pop_phone_btn).setOnClickListener(popListener);
        view.findViewById(R.id.pop_cancle).setOnClickListener(popListener);
        view.findViewById(R.id.pop_layout).setOnClickListener(popListener);

        lostPopwindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lostPopwindow.setOutsideTouchable(true);
        lostPopwindow.showAtLocation((View) findViewById(R.id.login_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Joins the failure prefix with the reason text. The indexOfKey check is needed because
     * SparseIntArray.get returns 0 for a missing key, and getString(0) would throw; any key not
     * put into gFailedReasonMap yields the prefix plus the unknown-error text.
     */
    private String toErrorReasonToInfo(int errorReason) {
        final String tag = getString(R.string.login_failed_prefix);
        return tag + (gFailedReasonMap.indexOfKey(errorReason) >= 0 ? getString(gFailedReasonMap.get(errorReason)) :
                getString(R.string.login_failed_unknown_error));
    }

    /**
     * Reached through the bus registration from onCreate after a successful login. It passes
     * bookInfo to the main screen under the flipBookInfo key, asks the account service for the
     * account from the web with a null argument, then finishes so Back does not return to the
     * login form.
     */
    public void onEventMainThread(LoginSuccessEvent e) {
        final Bundle bundle = new Bundle();
        bundle.putSerializable("flipBookInfo", bookInfo);
        JumperUtils.JumpTo(LoginActivity.this, MainVKActivity.class, bundle);
        ContextMgr.getService(IAccountMgr.class).getMyAccountFromWeb(null);
        finish();
    }

    /**
     * Closes the progress dialog so the user can try again, then shows and logs the mapped reason
     * text.
     */
    public void onEventMainThread(LoginFailedEvent e) {
        dismissProgressDilog();
        final int reason = e.getAuthFailedReasonKey();
        final String reasonInfo = toErrorReasonToInfo(reason);
        showToastMessage(reasonInfo);
        Logger.info("login failed reason is " + reasonInfo);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

}
