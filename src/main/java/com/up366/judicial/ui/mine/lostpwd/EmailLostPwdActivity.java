/*
 * Lets the user request a password reset link by email. A tap on the send button hides the
 * keyboard and checks the network and the typed address. Only when all checks pass does it call
 * resetPasswordStepOne on the IRegisterMgr service, behind a blocking progress dialog. The
 * callback closes the dialog, then reveals check_layout on code 0 or shows the server's message as
 * a toast on any other code. Page timing is reported to analytics from onResume and onPause.
 */
package com.up366.judicial.ui.mine.lostpwd;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.up366.common.log.Logger;
import com.up366.common.utils.StringUtils;
import com.up366.common.utils.ValidatorUtils;
import com.up366.judicial.R;
import com.up366.judicial.logic.mine.register.IRegisterMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.ui.base.BaseActivity;

@ContentView(R.layout.activity_email_lost_pwd)
public class EmailLostPwdActivity extends BaseActivity {


    @ViewInject(R.id.lost_email)
    private EditText lost_email;

    @ViewInject(R.id.send_reset_code)
    private View send_reset_code;

    @ViewInject(R.id.check_layout)
    private View check_layout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fills the @ViewInject fields and binds onClick to the annotated ids; the view fields
        // stay null until this has run.
        ViewUtils.inject(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Start and end are paired across onResume and onPause under the same simple class name,
        // so each visit to the screen is timed as one page view.
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @OnClick({R.id.reset_title_back, R.id.send_reset_code})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reset_title_back:
                finish();
                break;
            case R.id.send_reset_code:
                // The keyboard is hidden before the checks run, so it closes whether or not the
                // request is then sent.
                hideSoftInput();
                getCheckCodeFromServer();

                break;


        }
    }

    /**
     * Checks run in a fixed order (network, then empty, then mail format), and only the first
     * failing one shows its toast; StringUtils.isEmptyOrNull treats an empty field the same as
     * null.
     */
    private void getCheckCodeFromServer() {
        if (isNetworkDisconnected())
            showNoNetworkToast();
        else {
            String email = lost_email.getText().toString();
            if (StringUtils.isEmptyOrNull(email))
                showToastMessage("请先输入邮箱地址！！！");
            else if (!ValidatorUtils.isMail(email))
                showToastMessage("邮箱地址非法，请重新输入！！！");
            else {
                showGetProgressDialog();

                ContextMgr.getService(IRegisterMgr.class).resetPasswordStepOne("1", email, new IRegisterMgr.ResetResult() {
                    @Override
                    public void onResult(int code, String message) {
                        // The dialog is dismissed before the code is examined, so it closes on
                        // success and failure alike.
                        dismissProgressDilog();
                        Logger.info("resetpassword-----code" + code);
                        switch (code) {
                            case 0:
                                // Only a sent request removes the button's handler, so a corrected
                                // address can be sent after a refusal. While a request is out, the
                                // non-cancelable progress dialog takes the taps.
                                send_reset_code.setOnClickListener(null);
                                showSuccessView();
                                break;
                            default:
                                showToastMessage(message);
                                break;
                        }
                    }
                });
            }
        }
    }

    private void showGetProgressDialog() {
        // A fresh dialog replaces the inherited progressDialog on every send, and it can be closed
        // neither by back nor by an outside touch, so the screen stays blocked until
        // dismissProgressDilog runs in the callback.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在向您的邮箱发送修改链接.....");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        showProgressDialog();
    }

    private void showSuccessView() {
        // Nothing in this class hides check_layout again once it has been shown.
        check_layout.setVisibility(View.VISIBLE);
    }

    private void hideSoftInput() {
        if (lost_email != null) {
            // The email field's window token tells the input manager which window's keyboard to
            // close; flag 0 requests no special hide behaviour.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(lost_email.getWindowToken(), 0); //强制隐藏键盘
        }
    }
}
