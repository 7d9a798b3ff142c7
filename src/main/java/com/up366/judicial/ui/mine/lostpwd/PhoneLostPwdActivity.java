/*
 * Runs a phone password reset in three stages, tracked by curStatus: number entry, SMS code check,
 * and new password entry. A valid number opens a confirmation dialog, and the first code request
 * is sent only from that dialog. A successful code check stores the server's access token, which
 * the update request later sends along with the new password. After the update succeeds, the
 * success dialog's button starts an automatic login through IAuthMgr, and the activity finishes
 * when a login success or failure event arrives on the event bus. A Timer countdown, posted to the
 * main executor, tells the user how long the SMS may take and blocks leaving the code stage while
 * it runs.
 */
package com.up366.judicial.ui.mine.lostpwd;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.up366.common.task.Task;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.EventBusUtils;
import com.up366.common.utils.StringUtils;
import com.up366.common.utils.ValidatorUtils;
import com.up366.judicial.R;
import com.up366.judicial.common.bus.LoginFailedEvent;
import com.up366.judicial.common.bus.LoginSuccessEvent;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.mine.register.IRegisterMgr;
import com.up366.judicial.logic.mine.register.UrlForgetpwdCheckcode;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.ui.base.BaseActivity;
import com.up366.judicial.ui.widget.CustomDialog;

import java.util.Timer;
import java.util.TimerTask;

@ContentView(R.layout.activity_phone_lost_pwd)
public class PhoneLostPwdActivity extends BaseActivity {


    @ViewInject(R.id.lost_telphone)
    private EditText lost_telphone;
    @ViewInject(R.id.phone_num)
    private TextView reset_phone_num;
    @ViewInject(R.id.check_phone)
    private TextView check_phone_text;
    @ViewInject(R.id.get_check_code_tip)
    private TextView get_check_code_tip;


    @ViewInject(R.id.send_reset_code)
    private View send_reset_code;
    @ViewInject(R.id.phone_code)
    private EditText phoneCodeEText;
    @ViewInject(R.id.check_layout)
    private View check_layout;
    @ViewInject(R.id.check_code_layout)
    private View check_code_layout;
    @ViewInject(R.id.check_validate)
    private View check_validate;
    @ViewInject(R.id.resend_code)
    private View resend_code;
    @ViewInject(R.id.phone_reset_layout)
    private View lost_layout;
    @ViewInject(R.id.reset_layout)
    private View reset_layout;
    @ViewInject(R.id.reset_login)
    private View reset_login;
    @ViewInject(R.id.new_pwd)
    private EditText new_pwd_eText;
    @ViewInject(R.id.new_again_pwd)
    private EditText new_again_pwd_eText;

    /**
     * Assigned each time send is tapped, even if validation then fails; the send, resend, check,
     * update and auto-login calls and both number labels all read this value.
     */
    private String phoneNum;

    /**
     * A non-null timer means a countdown is running, and backHandle relies on that; downTime is
     * the number of seconds shown next and is reset to 60 on each start.
     */
    private Timer timer = null;
    private int downTime = 60;


    private CustomDialog tipDialog;
    private CustomDialog successDialog;


    /**
     * Each stage value maps to exactly one visible layout in showLayoutByStatus; the screen starts
     * at STATUS_LOST.
     */
    private static final int STATUS_LOST = 1;
    private static final int STATUS_CHECK = 2;
    private static final int STATUS_RESET = 3;
    private int curStatus = STATUS_LOST;

    /**
     * Stays empty until a code check returns 0; the update request sends whatever value it holds
     * at that point.
     */
    private String accessToken = "";
    /**
     * Copied only when the update returns 0, so the auto-login uses the password the server
     * accepted, not whatever is in the field later.
     */
    private String newPwd = "";

    /**
     * Maps login failure keys to message resources; any key not listed here falls back to the
     * unknown-error text in toErrorReasonToInfo.
     */
    private static final SparseIntArray gFailedReasonMap = new SparseIntArray();

    static {
        gFailedReasonMap.put(LoginFailedEvent.LOGIN_FAILED_WRONG_INFO, R.string.login_failed_wrong_info);
        gFailedReasonMap.put(LoginFailedEvent.LOGIN_FAILED_SERVICE_ERROR, R.string.login_failed_service_error);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration here is paired with unregistering in onDestroy; while registered, the
        // onEventMainThread methods receive login events.
        EventBusUtils.register(this);
        ViewUtils.inject(this);
        // Must follow inject because initProgressDialog touches check_code_layout.
        initProgressDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    private void initProgressDialog() {
        // One dialog object is reused for the send, check and update messages;
        // showUpdateSuccessDialog later replaces it with a new instance for the auto-login.
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        check_code_layout.setVisibility(View.VISIBLE);

    }

    @OnClick({R.id.reset_title_back, R.id.send_reset_code, R.id.resend_code, R.id.check_validate, R.id.reset_login})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reset_title_back:
                backHandle();
                break;
            case R.id.send_reset_code:
                hideSoftInput();
                // A valid number only opens the confirmation dialog here; the request itself is
                // sent from sendListener.
                checkSendPhone();
                break;
            case R.id.resend_code:
                resendCheckCodeFromServer();
                break;
            case R.id.check_validate:
                hideSoftInput();
                gotoCheckValidateCodeFromServer();
                break;
            case R.id.reset_login:
                hideSoftInput();
                gotoResetCheckFromServer();
                break;
        }
    }

    private void checkSendPhone() {
        if (isNetworkDisconnected())
            showNoNetworkToast();
        else {
            phoneNum = lost_telphone.getText().toString();
            if (StringUtils.isEmptyOrNull(phoneNum))
                showToastMessage("请先输入手机号码！！！");
            else if (!ValidatorUtils.isMobile(phoneNum))
                showToastMessage("手机号码非法，请重新输入！！！");
            else {
                //弹窗进行确认后，进入验证码 获取步骤
                createSendTipDialog();

            }
        }
    }

    private void showGetProgressDialog() {
        progressDialog.setMessage("正在发送验证码.....");
        progressDialog.show();
    }

    private void showCheckProgressDialog() {
        progressDialog.setMessage("正在进行验证码验证，请耐心等待.....");
        progressDialog.show();
    }

    private void showUpdateProgressDialog() {
        progressDialog.setMessage("正在进行密码修改，请耐心等待.....");
        progressDialog.show();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the Timer thread from scheduling further ticks against this destroyed
        // activity.
        EventBusUtils.unregister(this);
        if (timer != null)
            timer.cancel();
        super.onDestroy();
    }

    private void backHandle() {
        // From number entry, back closes the screen. From the code stage, it clears the code and
        // returns only once timer is null, which is about 61 s after the last send. From the
        // password stage, it clears both fields and goes back to the code stage without restarting
        // the countdown.
        switch (curStatus) {
            case STATUS_LOST:
                finish();
                break;
            case STATUS_CHECK:
                phoneCodeEText.setText("");
                if (timer != null) {
                    showToastMessage("发送验证码的间隔为1分钟！！请耐心等待一下..");
                } else {
                    curStatus = STATUS_LOST;
                    showLayoutByStatus(curStatus);
                }
                break;
            case STATUS_RESET:
                new_pwd_eText.setText("");
                new_again_pwd_eText.setText("");
                curStatus = STATUS_CHECK;
                showLayoutByStatus(curStatus);
                break;
        }
    }

    private void showLayoutByStatus(int status) {
        // Each call shows exactly the one layout that matches status and hides the other two.
        lost_layout.setVisibility(status == STATUS_LOST ? View.VISIBLE : View.GONE);
        check_layout.setVisibility(status == STATUS_CHECK ? View.VISIBLE : View.GONE);
        reset_layout.setVisibility(status == STATUS_RESET ? View.VISIBLE : View.GONE);
    }


    /**
     * 根据手机号码发送验证码
     */
    private void getCheckCodeFromServer() {
        // The network was already checked in checkSendPhone before the confirmation dialog opened,
        // and it is not checked again here.
        showGetProgressDialog();

        ContextMgr.getService(IRegisterMgr.class).resetPasswordStepOne("2", phoneNum, new IRegisterMgr.ResetResult() {
            @Override
            public void onResult(int code, String message) {
                dismissProgressDilog();
                switch (code) {
                    case 0:
                        showCheckCodeView();
                        break;
                    default:
                        showToastMessage(message);
                        break;
                }
            }
        });
    }

    private void showCheckCodeView() {

        // The countdown starts before the stage switches, so timer is already set when the code
        // layout appears and an early back is refused.
        startDowntime();
        curStatus = STATUS_CHECK;
        check_phone_text.setText(phoneNum);
        lost_layout.setVisibility(View.GONE);
        check_layout.setVisibility(View.VISIBLE);
    }

    private void hideSoftInput() {
        if (lost_telphone != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(lost_telphone.getWindowToken(), 0); //强制隐藏键盘
        }
    }

    /**
     * 验证验证码
     */

    private void gotoCheckValidateCodeFromServer() {
        if (isNetworkDisconnected())
            showNoNetworkToast();
        else {
            String validatecode = phoneCodeEText.getText().toString();
            if (StringUtils.isEmptyOrNull(validatecode))
                showToastMessage("请输入手机验证码！！！");
            else {
                showCheckProgressDialog();
                ContextMgr.getService(IRegisterMgr.class).resetPasswordCheckCode(phoneNum, validatecode, new IRegisterMgr.ResetResultAccess() {
                    @Override
                    public void onResult(UrlForgetpwdCheckcode bResult) {
                        dismissProgressDilog();
                        // A null result only closes the dialog and shows nothing; code 0 stores
                        // the token and moves to the password stage, and any other code shows the
                        // server's info text.
                        if (bResult != null) {
                            switch (bResult.getResult().getCode()) {
                                case 0:
                                    accessToken = bResult.getResult().getAccessToken();
                                    showResetpwdView();
                                    break;
                                default:
                                    showToastMessage(bResult.getResult().getInfo());
                                    break;
                            }
                        }
                    }
                });
            }
        }
    }

    private void gotoResetCheckFromServer() {
        if (isNetworkDisconnected())
            showNoNetworkToast();
        else {
            final String new_pwd = new_pwd_eText.getText().toString();
            String new_again_pwd = new_again_pwd_eText.getText().toString();
            // The rules apply in order: a password is required, it must be at least 4 characters,
            // the confirmation is required, and the two must match. For example "abc" fails on
            // length, while "abcd" with "abce" fails on the match.
            if (StringUtils.isEmptyOrNull(new_pwd))
                showToastMessage("请输入新密码！！！");
            else if (new_pwd.length() < 4)
                showToastMessage("密码长度最少4位！！！");
            else if (StringUtils.isEmptyOrNull(new_again_pwd))
                showToastMessage("请输入确认密码！！！");
            else if (!new_pwd.equals(new_again_pwd))
                showToastMessage("两次输入的密码不一致,请重新输入！！！");
            else {
                showUpdateProgressDialog();
                // new_pwd is final because the callback reads it after this method has returned.
                ContextMgr.getService(IRegisterMgr.class).resetPasswordUpdatePwd(phoneNum, new_pwd, accessToken, new IRegisterMgr.ResetResult() {
                    @Override
                    public void onResult(int code, String message) {
                        dismissProgressDilog();
                        switch (code) {
                            case 0:
                                newPwd = new_pwd;
                                createUpdateSuccessDialog();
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

    private void showResetpwdView() {
        curStatus = STATUS_RESET;
        showLayoutByStatus(curStatus);
        // The number label is filled from phoneNum each time this stage is entered.
        reset_phone_num.setText(phoneNum);

    }

    /**
     * 倒计时时间
     */

    private void startDowntime() {
        // Resets the counter and ticks every 1000 ms after a 1000 ms delay. The tip reads 60 at 1
        // s and 1 at 60 s. The tick at 61 s cancels the timer and hides the tip. A countdown
        // still running is cancelled first.
        downTime = 60;
        if (timer != null)
            timer.cancel();
        get_check_code_tip.setVisibility(View.VISIBLE);
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                // Timer ticks run on the Timer's own thread; posting each one to the main executor
                // keeps the view updates and the downTime changes off that thread.
                TaskUtils.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        if (downTime > 0) {
                            // The post-decrement shows the current value first and then lowers it,
                            // so the first tick shows 60.
                            get_check_code_tip.setText("接收短信大约需要" + downTime-- + "秒");
                        } else {
                            //移除计数
                            if (timer != null)
                                timer.cancel();
                            // Clearing the field is what later lets backHandle leave the code
                            // stage.
                            timer = null;
                            get_check_code_tip.setVisibility(View.GONE);
                        }
                    }
                });

            }
        }, 1000, 1000);
    }

    /**
     * The confirm button of the send tip dialog: it closes the dialog and then sends the first
     * code request.
     */
    private final View.OnClickListener sendListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissDialog();
            getCheckCodeFromServer();
        }
    };
    /**
     * The button of the success dialog: it logs in with the number and the password stored when
     * the update succeeded.
     */
    private final View.OnClickListener quedingListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismissDialog();
            resetSuccessToAutoLogin(phoneNum, newPwd);

        }
    };

    private void resetSuccessToAutoLogin(String username, String userpwd) {
        showUpdateSuccessDialog();
        // The outcome comes back as a LoginSuccessEvent or a LoginFailedEvent, which is handled
        // below.
        ContextMgr.getService(IAuthMgr.class).login(username, userpwd, true);
    }

    private void showUpdateSuccessDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在为您自动登录...");
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        showProgressDialog();
    }

    /**
     * Either login event closes the progress dialog and finishes the activity; after a failure, a
     * toast with the reason is shown first.
     */
    public void onEventMainThread(LoginSuccessEvent e) {
        dismissProgressDilog();
        finish();
    }

    public void onEventMainThread(LoginFailedEvent e) {
        dismissProgressDilog();
        final int reason = e.getAuthFailedReasonKey();
        final String reasonInfo = toErrorReasonToInfo(reason);
        showToastMessage(reasonInfo);
        finish();
    }

    private String toErrorReasonToInfo(int errorReason) {
        final String prefix = getString(R.string.login_failed_prefix);
        // For example, LOGIN_FAILED_WRONG_INFO gives the prefix followed by the wrong-info text,
        // while a key missing from gFailedReasonMap gives the prefix followed by the unknown-error
        // text.
        return gFailedReasonMap.indexOfKey(errorReason) >= 0 ? prefix + getString(gFailedReasonMap.get(errorReason)) : prefix + getString(R.string.login_failed_unknown_error);
    }


    /**
     * Sends the same request as the first send, but with no confirmation dialog; on success it
     * restarts the countdown, shows the code layout and hides the resend button.
     */
    private void resendCheckCodeFromServer() {
        if (isNetworkDisconnected())
            showNoNetworkToast();
        else {
            showGetProgressDialog();

            ContextMgr.getService(IRegisterMgr.class).resetPasswordStepOne("2", phoneNum, new IRegisterMgr.ResetResult() {
                @Override
                public void onResult(int code, String message) {
                    dismissProgressDilog();
                    switch (code) {
                        case 0:
                            startDowntime();
                            check_code_layout.setVisibility(View.VISIBLE);
                            resend_code.setVisibility(View.GONE);
                            break;
                        default:
                            showToastMessage(message);
                            break;
                    }
                }
            });
        }
    }

    private void createSendTipDialog() {
        // A new dialog is built on every valid send, and it replaces the one held in tipDialog.
        tipDialog = new CustomDialog(this);
        String mes = getResources().getString(R.string.lost_send_code_to_phone) + " " + phoneNum;
        tipDialog.disBigtitle().setMsgText(mes).setRightBtnText(R.string.lost_send).setRightBtnListener(sendListener);
        tipDialog.show();
    }

    protected void dismissDialog() {
        // Closes whichever of the two dialogs is currently showing; both button listeners call it
        // before they act.
        if (tipDialog != null && tipDialog.isShowing())
            tipDialog.dismiss();
        if (successDialog != null && successDialog.isShowing())
            successDialog.dismiss();
    }

    private void createUpdateSuccessDialog() {
        successDialog = new CustomDialog(this);
        // The left button is removed and cancelling is turned off, so the right button is the only
        // way forward, and that button starts the auto-login.
        successDialog.disBigtitle().disLeftBtn().setMsgText(R.string.lost_success).setRightBtnText(R.string.lost_queding).setRightBtnListener(quedingListener);
        successDialog.show();
        successDialog.setCancelable(false);
        successDialog.setCanceledOnTouchOutside(false);
    }

}
