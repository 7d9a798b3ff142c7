/*
 * Runs registration by phone or by email. Input is checked and copied into a BizRegister, which
 * goes to the register service; the results come back as bus events. A RegisterOkEvent starts an
 * automatic login, and LoginSuccessEvent then closes the page. The mode is kept as the text of
 * register_status, written by handleRegisterChange and read during validation. Requesting an SMS
 * code starts a 120-step countdown. A Timer ticks it, and each tick is posted to the main executor
 * to update the code button. The bus handlers work only between the register call in onCreate and
 * the unregister call in onDestroy.
 */
package com.up366.judicial.ui.mine.register;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.up366.common.log.Logger;
import com.up366.common.task.Task;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.EventBusUtils;
import com.up366.common.utils.NetworkStatus;
import com.up366.common.utils.StringUtils;
import com.up366.common.utils.ValidatorUtils;
import com.up366.judicial.R;
import com.up366.judicial.common.bus.LoginFailedEvent;
import com.up366.judicial.common.bus.LoginSuccessEvent;
import com.up366.judicial.common.bus.RegisterFailedEvent;
import com.up366.judicial.common.bus.RegisterOkEvent;
import com.up366.judicial.common.bus.VerificationTelRepeatedEvent;
import com.up366.judicial.common.bus.VerificationVodeErrorEvent;
import com.up366.judicial.common.bus.VerificationVodeOkEvent;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.mine.register.IRegisterMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.logic.statistic.StatisticMgr;
import com.up366.judicial.logic.utils.DataCache;
import com.up366.judicial.model.BizRegister;
import com.up366.judicial.ui.base.BaseActivity;
import com.up366.judicial.ui.mine.login.LoginActivity;
import com.up366.judicial.ui.mine.login.LoginPreference;
import com.up366.judicial.ui.widget.Span;

import java.util.Timer;
import java.util.TimerTask;

/*
 * 注册页面
 */
@ContentView(R.layout.register_activity_content)
public class RegisterActivity extends BaseActivity {
    /**
     * These view fields are filled by ViewUtils.inject in onCreate, so they are null before that
     * call.
     */
    @ViewInject(R.id.reg_text_telphone)
    private EditText eidt_telphone;// 手机号码编辑框
    @ViewInject(R.id.reg_text_pwd)
    private EditText edit_pwd;// 密码编辑框
    @ViewInject(R.id.reg_text_realname)
    private EditText edit_realname;// 真实姓名编辑框
    @ViewInject(R.id.reg_text_activecode)
    private EditText edit_activecode;// 验证码编辑框

    @ViewInject(R.id.reg_btn_getactivecode)
    private TextView reg_btn_getactivecode;// 获取验证码Option
    @ViewInject(R.id.reg_layout_active1)
    private LinearLayout reg_active_layout;// 验证码布局
    @ViewInject(R.id.regidit_text_deal)
    private TextView regidit_text_deal;// 平台协议
    @ViewInject(R.id.regidit_text_have_account)
    private TextView regidit_text_have_account;// 已有账号
    /**
     * Its text is the registration mode, EMAIL_STATUS or PHONE_STATUS, so this view holds that
     * state for handleRegisterChange and checkAndSetBizModel.
     */
    @ViewInject(R.id.register_status)
    private TextView register_status;// 切换注册方式状态
    @ViewInject(R.id.register_change)
    private TextView register_change;// 切换注册方式布局

    /**
     * Each tick shows the value and then decrements it, so the button reads (120), (119) down to
     * (1), and stopCount sets it back to 120.
     */
    private int count = 120;// 倒计时时间

    private ProgressDialog progressDialog;
    /**
     * A new Timer is made by each countDown call; stopCount and onDestroy cancel it.
     */
    private Timer time;
    /**
     * Matches only strings made entirely of characters from U+4E00 to U+9FA5, so a name with
     * spaces, digits or Latin letters fails.
     */
    private final String userMecher = "^[\u4e00-\u9fa5]+$"; // 匹配中文汉字

    public static final String EMAIL_STATUS = "1";
    public static final String PHONE_STATUS = "2";
    /**
     * Set when RegisterOkEvent starts the automatic login, so the login handlers can tell that the
     * login came from this page's registration.
     */
    private boolean register_new = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration makes the onEventMainThread handlers below receive events; onDestroy
        // unregisters.
        EventBusUtils.register(this);
        ViewUtils.inject(RegisterActivity.this);
        progressDialog = new ProgressDialog(this); // 创建进度条Dialog
        progressDialog.setMessage(getString(R.string.regidit_nowing));
        // The user cannot cancel the dialog; only the login and register-failure handlers dismiss
        // it.
        progressDialog.setCancelable(false);

        initRealDealTextView();
        initRegiditTextHaveAccount();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
        // time is still null if no code was ever requested.
        if (time != null) {
            time.cancel();
        }
    }

    // 初始化已有账号
    private void initRegiditTextHaveAccount() {
        SpannableString spStr = getSpanString(getString(R.string.regidit_a_account), new Intent(this, LoginActivity.class));
        regidit_text_have_account.append(spStr);
        // LinkMovementMethod is needed for the clickable span to receive taps.
        regidit_text_have_account.setMovementMethod(LinkMovementMethod.getInstance());
    }

    // 初始化查看平台协议的content
    private void initRealDealTextView() {
        SpannableString spStr = getSpanString(getString(R.string.regidit_a_deal), new Intent(this, RealActivity.class));
        regidit_text_deal.append(spStr);
        regidit_text_deal.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /*
     * 为SpannableString添加Span对象.点击时，启动Activity,携带的参数是intent
     */
    private SpannableString getSpanString(String content, Intent intent) {
        SpannableString spStr = new SpannableString(content);
        // The span covers the whole string, from 0 to its length, so a tap on any part starts the
        // intent.
        spStr.setSpan(new Span(this, intent), 0, content.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return spStr;
    }

    private void hideSoftInput() {
        if (eidt_telphone != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(eidt_telphone.getWindowToken(), 0);
        }
    }

    /**
     * Only the background and verification-code cases break out of the switch and reach
     * hideSoftInput; every other case returns first, so tapping the background just closes the
     * keyboard.
     */
    @OnClick({R.id.bgImageView, R.id.regidit_button, R.id.register_title_back, R.id.reg_btn_getactivecode, R.id.register_change})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bgImageView:
                break;
            case R.id.register_title_back:
                finish();// 销毁当前Activity
                return;
            case R.id.regidit_button:
                if (!NetworkStatus.isConnected()) {
                    showToastMessage(R.string.no_network_prompt);
                    return;
                }
                // 检验输入框是否为空
                BizRegister register = new BizRegister();
                String result = checkAndSetBizModel(register);
                //统计注册信息（不含密码）
                register.setPwd("");
                StatisticMgr.getInstance().logAppEnterInto(StatisticMgr.LOG_REGISTER, register.toJsonObject().toString());
                register.setPwd(edit_pwd.getText().toString());
                // checkAndSetBizModel fills the object even when it finds errors; only an empty
                // error string lets registration start.
                if (StringUtils.isEmptyOrNull(result))
                {
                    ContextMgr.getService(IRegisterMgr.class).registerUser(register);
                    showProgressDialog();
                }
                else{
                    showToastMessage(result);
                }
                return;
            case R.id.reg_btn_getactivecode:
                if (!NetworkStatus.isConnected()) {
                    showToastMessage(R.string.no_network_prompt);
                    return;
                }
                String telphone = eidt_telphone.getText().toString();
                // The number is checked here too, because this request does not go through
                // checkAndSetBizModel.
                if (StringUtils.isEmptyOrNull(telphone) || !ValidatorUtils.isMobile(telphone)) {
                    showToastMessage(R.string.regidit_tip_telphone);
                    return;
                }
                ContextMgr.getService(IRegisterMgr.class).getSmsVerificationVode(telphone);
                // The button stays disabled until stopCount runs, either when the countdown ends
                // or when the number is reported as already used.
                reg_btn_getactivecode.setEnabled(false);
                countDown();
                break;
            case R.id.register_change:
                handleRegisterChange();
                return;
            default:
                return;
        }
        hideSoftInput();
    }

    // 开始倒计时
    private void countDown() {
        time = new Timer();
        // The first tick comes after one second, then one every second; the timer thread posts
        // each tick to the main executor because views may only be changed on the main thread.
        time.schedule(new TimerTask() {
            @Override
            public void run() {
                TaskUtils.getMainExecutor().post(new Task() {
                    @Override
                    public void run() throws Exception {
                        reg_btn_getactivecode.setText("(" + count-- + ")"
                                + getString(R.string.regidit_getactivecode));
                        // Example: the tick that shows (1) leaves count at 0, so stopCount
                        // restores the button on that tick, 120 ticks after the start.
                        if (count == 0) {
                            stopCount(); // 停止计时器
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    // 切换注册方式
    private void handleRegisterChange() {
        // Any status text other than PHONE_STATUS falls to the else branch and switches to phone
        // mode.
        if(register_status.getText().toString().equals(PHONE_STATUS))
        {
            register_status.setText(EMAIL_STATUS);
            register_change.setText(R.string.regidit_with_phone);
            reg_active_layout.setVisibility(View.GONE);
            // Email mode hides the code row and lets the same field take an email address.
            eidt_telphone.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            eidt_telphone.setHint(R.string.regidit_hint_email);
        }
        else
        {
            register_status.setText(PHONE_STATUS);
            register_change.setText(R.string.regidit_with_email);
            reg_active_layout.setVisibility(View.VISIBLE);
            eidt_telphone.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
            eidt_telphone.setHint(R.string.regidit_hint_telpone);
        }
        // All four fields are cleared, so input typed for one mode is not validated under the
        // other.
        eidt_telphone.setText("");
        edit_realname.setText("");
        edit_pwd.setText("");
        edit_activecode.setText("");
    }
    /*
     * 检验编辑框输入情况，将手机号，密码，姓名，验证码填入注册对象
     * 返回拼接的错误信息，无错误时为空
     */
    private String checkAndSetBizModel(BizRegister reg) {
        // Errors are appended one per line, and the code message has no newline because it is
        // always last. Example in phone mode with phone 123, name Tom and password abc: the phone,
        // Chinese-name and length messages are joined, and the code message follows if the code
        // box is empty.
        String result = "";
        // 得到输入值
        String phone = eidt_telphone.getText().toString();
        String pwd = edit_pwd.getText().toString();
        String realname = edit_realname.getText().toString();
        String activecode = edit_activecode.getText().toString();

        //根据条件拼接错误信息
        String type = register_status.getText().toString();
        Logger.info("checkAndSetBizModel  type:" + type);
        // The same field holds a phone number or an email, and it is checked by the rule of the
        // current mode.
        if(type.equals(PHONE_STATUS))
        {
            if (!ValidatorUtils.isMobile(phone)) {
                result += getStrFromRes(R.string.regidit_telphone_error) + "\n";
            }
        }
        else
        {
            if (!ValidatorUtils.isMail(phone)) {
                result += getStrFromRes(R.string.regidit_email_error) + "\n";
            }
        }

        if (StringUtils.isEmptyOrNull(realname)) {
            result += getStrFromRes(R.string.regidit_realname_error) + '\n';
        } else if (!realname.matches(userMecher)) {
            result += getStrFromRes(R.string.regidit_realname_china) + " " + '\n';
        }

        if (StringUtils.isEmptyOrNull(pwd)) {
            result += getStrFromRes(R.string.regidit_pwd_error) + '\n';
        } else if (pwd.length() < 4) {
            result += getStrFromRes(R.string.regidit_pwd_length_error) + '\n';
        }

        // Only phone mode needs a verification code; in email mode the hidden box's content is
        // still copied into the object.
        if (type.equals(PHONE_STATUS)) {
            if (StringUtils.isEmptyOrNull(activecode)) {
                result += getStrFromRes(R.string.regidit_activecode_error);
            }
        }
        //封装信息
        reg.setType(type);
        reg.setTelphone(phone);
        reg.setPwd(pwd);
        reg.setRealname(realname);
        reg.setActivecode(activecode);
        return result;
    }

    /*
     * 停止获取验证码倒计时
     */
    private void stopCount() {
        // Resetting count lets the next countDown start again from 120.
        count = 120;
        time.cancel();
        reg_btn_getactivecode.setEnabled(true);
        reg_btn_getactivecode.setText(R.string.regidit_getactivecode);
    }

    public void onEventMainThread(LoginSuccessEvent e) {
        dismissProgressDilog();
        // The flag is true only after RegisterOkEvent. The main screen counts the login integral at
        // every login too; a second count on the same day adds nothing.
        if (register_new) {
            register_new = false;
            LoginPreference.getInstance().statisticLoginIntergral();
        }
        finish();
    }

    public void onEventMainThread(LoginFailedEvent e) {
        dismissProgressDilog();
        // Only a login started by this page's registration shows this toast.
        if (register_new) {
            showToastMessage("自动登录验证失败！！！");
        }
    }

    public void onEventMainThread(RegisterFailedEvent e) {
        dismissProgressDilog();
        // The register button is enabled again so the user can submit again.
        findViewById(R.id.regidit_button).setEnabled(true);
        showToastMessage(getStrFromRes(R.string.regidit_error_prefix) + e.getInfo());
    }

    public void onEventMainThread(RegisterOkEvent e) {
        // 注册成功后自动登录
        String username = e.getUserName();
        String pwd = e.getPassword();
        String studentName = e.getStudentName();
        register_new = true;
        // The cache is cleared before logging in as the new user.
        DataCache.clearCache();
        // The outcome comes back as LoginSuccessEvent or LoginFailedEvent, which the handlers
        // above process.
        ContextMgr.getService(IAuthMgr.class).autoLoginAfterRegister(username, pwd, studentName);
    }

    public void onEventMainThread(VerificationVodeOkEvent e) {
        showToastMessage(R.string.regidit_activecode_send);
    }

    public void onEventMainThread(VerificationVodeErrorEvent e) {
        showToastMessage(R.string.regidit_activecode_send_error);
    }

    public void onEventMainThread(VerificationTelRepeatedEvent e) {
        showToastMessage(R.string.regidit_activecode_error_repeated);
        // The countdown stops at once and the button comes back, so the user can request a code
        // for another number.
        stopCount();
    }

    @Override
    public void onResume() {
        super.onResume();
        // 统计页面
        MobclickAgent.onPageStart(getClass().getSimpleName());
        // 统计时长
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Ends the page and session timing begun in onResume, using the same page name.
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }
}
