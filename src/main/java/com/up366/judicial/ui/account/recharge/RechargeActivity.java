/*
 * Lets the user pick a recharge amount and hands it to WebRechargeActivity for payment. The amount
 * is either one of three presets (50, 100, 200) or a typed value capped at 50000. The shared
 * rechargeInfo is set by onCheckedChanged when a preset is picked, and by gotoRechargeByWeb from
 * the text field when radio_any is checked. An overlay view covers the input while a preset is
 * active, and tapping it switches back to typed entry. Submitting needs a network and a logged-in
 * user, and the child page's success or failure result closes this page too.
 */
package com.up366.judicial.ui.account.recharge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnRadioGroupCheckedChange;
import com.umeng.analytics.MobclickAgent;
import com.up366.common.log.Logger;
import com.up366.common.task.Task;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.StringUtils;
import com.up366.judicial.R;
import com.up366.judicial.common.config.Constants;
import com.up366.judicial.logic.log.UMeng;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.ui.base.BaseActivity;

import java.util.HashMap;

/*
充值Activity
*/
@ContentView(R.layout.recharge_activity)
public class RechargeActivity extends BaseActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {

    @ViewInject(R.id.recharge_input_text)
    private EditText recharge_input_text;
    @ViewInject(R.id.radio_any)
    private RadioButton radio_any;
    @ViewInject(R.id.recharge_mengban_layout)
    private View recharge_mengban_layout;
    @ViewInject(R.id.input_layout)
    private FrameLayout iFrameLayout;
    @ViewInject(R.id.radioPrice)
    private RadioGroup radioGroupPrice;

    /**
     * Amount to pay, handed on as an Intent extra; initData makes sure it is not null.
     */
    private RechargeInfo rechargeInfo;
    /**
     * Entry-point code from the intent; it is used only to label analytics events and is passed on
     * to the web page activity.
     */
    private int comefrom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        getWindow().setGravity(Gravity.FILL_VERTICAL);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // initData must run before initViewData, because initViewData reads rechargeInfo to fill
        // the text field.
        initData();
        initView();
        initViewData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initData() {
        comefrom = getIntent().getIntExtra("comefrom", Constants.RECHARGE_USERINFO);
        rechargeInfo = (RechargeInfo) getIntent().getSerializableExtra("rechargeInfo");
        // With no extra, the page starts at an amount of 1.
        if (rechargeInfo == null) {
            rechargeInfo = new RechargeInfo();
            rechargeInfo.setMoney(1);
        }
    }

    private void initView() {
        recharge_input_text.addTextChangedListener(tWatcher);
        // The overlay starts detached so the text field can be used; handleInputView inserts it
        // again once a preset is chosen.
        iFrameLayout.removeView(recharge_mengban_layout);
    }

    private void initViewData() {
        if (rechargeInfo == null) {
            recharge_input_text.setText("1");
        } else {
            // Shows the amount rounded up, so a passed-in 12.3 appears as "13".
            recharge_input_text.setText("" + rechargeInfo.getMoneyUp());
        }
        // Puts the caret after the last digit.
        recharge_input_text.setSelection(recharge_input_text.getText().toString().length());
    }

    @Override
    @OnClick({R.id.recharge_title_back, R.id.alipay_recharge_btn})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recharge_title_back:
                finish();
                break;
            case R.id.alipay_recharge_btn:
                gotoRechargeByWeb();
                break;
        }
    }

    private void gotoRechargeByWeb() {
        if (isNetworkDisconnected()) {
            showNoNetworkToast();
        } else if (!ContextMgr.getService(IAuthMgr.class).getAuthInfo().isAuthed()){
            showNoLoginToast();
        } else {
            // Only typed entry reads the field; a preset already stored its amount in
            // onCheckedChanged, so it is sent unchanged.
            if (radio_any.isChecked()) {
                String inputText = recharge_input_text.getText().toString();
                if (StringUtils.isEmptyOrNull(inputText)) {
                    showToastMessage("请输入充值的金额！！");
                    return;
                } else {
                    rechargeInfo.setMoney(Integer.parseInt(inputText));
                }
            }
            HashMap<String, String> map = new HashMap<String, String>();
            // Any comefrom value other than the flipbook and user-info codes is labelled
            // RECHARGE_VCOURSE.
            map.put("comeFrom", (comefrom == Constants.RECHARGE_FLIPBOOK) ? "RECHARGE_FLIPBOOK" : ((comefrom == Constants.RECHARGE_USERINFO) ? "RECHARGE_USERINFO" : "RECHARGE_VCOURSE"));
            UMeng.newEventValue("click_recharge_button", map, rechargeInfo.getMoneyUp());
            Intent intent = new Intent(this, WebRechargeActivity.class);
            intent.putExtra("rechargeInfo", rechargeInfo);
            intent.putExtra("comefrom", comefrom);
            // Request code 6 is not checked in onActivityResult, which switches only on the result
            // code.
            startActivityForResult(intent, 6);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug("RRRRR - requestCode:" + requestCode + " resultCode:" + resultCode);
        // Any other result code, such as leaving the web page with back, keeps this page open.
        switch (resultCode) {
            case Constants.RECHARGE_RESULT_SUCCESS:
                // Passes the success on to whichever screen started this one.
                setResult(Constants.RECHARGE_RESULT_SUCCESS);
                // falls through: close this page after a successful recharge as well
            case Constants.RECHARGE_RESULT_FAIL:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    @OnRadioGroupCheckedChange(value = R.id.radioPrice)
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Runs on every change, including the -1 sent when clearCheck is called, and locks the
        // text field.
        handleInputView();
        // A checkedId of -1 or any id not listed leaves the stored amount unchanged.
        switch (checkedId) {
            case R.id.radio_one:
                rechargeInfo.setMoney(100);
                break;
            case R.id.radio_two:
                rechargeInfo.setMoney(200);
                break;
            case R.id.radio_fif:
                rechargeInfo.setMoney(50);
                break;
        }
    }

    private void handleInputView() {
        radio_any.setChecked(false);
        recharge_input_text.setEnabled(false);
        recharge_input_text.setBackgroundResource(R.drawable.recharge_input_nor_bg);
        hideSoftInput();

        // The overlay is added only while detached, and its click listener is attached at that
        // point.
        if (recharge_mengban_layout.getParent() == null) {
            // Index 1 stacks it just above the frame's first child in drawing order.
            iFrameLayout.addView(recharge_mengban_layout, 1);
            recharge_mengban_layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The restore runs on the main executor after a 10 ms delay.
                    TaskUtils.getMainExecutor().postDelayed(new Task() {
                        @Override
                        public void run() {
                            // clearCheck fires onCheckedChanged, whose handleInputView disables
                            // the field again, so the re-enabling steps must come after it; the
                            // overlay still has a parent then, so it is not added twice.
                            radioGroupPrice.clearCheck();
                            ((ViewGroup) recharge_mengban_layout.getParent()).removeView(recharge_mengban_layout);
                            radio_any.setChecked(true);
                            recharge_input_text.setEnabled(true);
                            recharge_input_text.setBackgroundResource(R.drawable.recharge_input_sel_bg);
                        }
                    }, 10);
                }
            });
        }
    }

    private void hideSoftInput() {
        if (recharge_input_text != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(recharge_input_text.getWindowToken(), 0);
        }
    }

    /**
     * Keeps the typed amount within range while the user types.
     */
    private final TextWatcher tWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String text = recharge_input_text.getText().toString();
            // An empty field only shows a toast; the text is left empty and submitting is blocked
            // in gotoRechargeByWeb.
            if (StringUtils.isEmptyOrNull(text)) {
                showToastMessage("最少充值1元");
            } else {
                // For example, typing "60000" is replaced by "50000".
                if (Integer.parseInt(text) > 50000) {
                    showToastMessage("最多充值5万元");
                    // setText fires this watcher again, but "50000" is not above the limit, so it
                    // does not loop.
                    recharge_input_text.setText("50000");
                    // 5 is the length of "50000", which puts the caret at the end.
                    recharge_input_text.setSelection(5);
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Page timing is keyed by the class's simple name and is paired with the calls in onPause.
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }
}
