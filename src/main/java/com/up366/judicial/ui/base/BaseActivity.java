/*
 * Gives screens built on it shared user feedback helpers: a confirm dialog builder, one reused
 * toast for plain messages, a lazily created progress dialog, network checks and a toast for
 * earned points. A points event goes through showIntergrelMsg, which filters it, turns its rule ID
 * into text via getTipStringByRuleId and stores the event's send time in a static field, so a
 * repeated event is announced once.
 */
package com.up366.judicial.ui.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.up366.common.utils.NetworkStatus;
import com.up366.common.utils.StringUtils;
import com.up366.judicial.R;
import com.up366.judicial.common.bus.HaveNewIntegralEvent;

public abstract class BaseActivity extends Activity {

    /**
     * Created on the first showProgressDialog call and kept; a subclass may assign its own dialog
     * here, and the show and dismiss helpers then use that one.
     */
    protected ProgressDialog progressDialog = null;
    /**
     * Send time of the last announced points event, shared by all instances of this class and its
     * subclasses.
     */
    private static long sendtime;

    /**
     * Reused so repeated messages, text or resource, change one toast's text instead of making a
     * new toast each call.
     */
    private Toast t = null;

    /**
     * Returns the builder unshown and non-cancelable, with only a positive button; the caller must
     * still show it.
     */
    protected AlertDialog.Builder createDialog(String msg,
                                               DialogInterface.OnClickListener yesListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(R.string.alert_yes, yesListener);

        return builder;
    }

    protected void showToastMessage(String msg) {
        showMes(msg);
    }

    private void showMes(String msg) {
        if (t == null) {
            t = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT);
        }
        t.setText(msg);
        t.show();
    }

    private void showMes(int resId) {
        if (t == null) {
            t = Toast.makeText(getBaseContext(), resId, Toast.LENGTH_SHORT);
        }
        t.setText(resId);
        t.show();
    }

    /**
     * 页面统一显示提示消息用此方法
     */
    protected void showToastMessage(int resId) {
        showMes(resId);
    }

    protected String getStrFromRes(int id) {
        return getResources().getString(id);
    }

    /**
     * 显示提示积分比分
     */
    public void showIntergrelMsg(HaveNewIntegralEvent event) {
        String ruleId = event.getRuleId();
        int score = event.getScore();
        long sendtime = event.getSendtime();
        // Drops events with no rule ID, a zero score or an already announced send time; two events
        // with send time 1000 in a row give one toast.
        if (ruleId != null && score != 0 && sendtime != BaseActivity.sendtime) {
            String tip = getTipStringByRuleId(ruleId, score);
            if (!StringUtils.isEmptyOrNull(tip)) {
                // Recorded only once a tip exists, so an event with an unlisted rule ID does not
                // block a later one with the same time.
                BaseActivity.sendtime = sendtime;
                Toast.makeText(BaseActivity.this, tip, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * 通过ruleid获取字符串
     *
     * @param ruleId 规则id
     * @param score  获取积分
     */
    private String getTipStringByRuleId(String ruleId, int score) {
        // Stays empty for any rule ID not listed below, which makes the caller show nothing.
        String tip = "";
        if ("010001".equals(ruleId)) {
            tip = getResources().getString(R.string.integral_by_login);
        } else if ("010004".equals(ruleId)) {
            tip = getResources().getString(R.string.integral_by_three_login);
        } else if ("010002".equals(ruleId)) {
            tip = getResources().getString(R.string.integral_by_big_redio);
        } else if ("010003".equals(ruleId)) {
            tip = getResources().getString(R.string.integral_by_small_redio);
        } else if ("010006".equals(ruleId)) {
            tip = getResources().getString(R.string.integral_by_question_exercise);
        }
        if (!"".equals(tip)) {
            // Every capital N in the resource text becomes the score, e.g. score 5 turns each N
            // into 5.
            tip = tip.replace("N", score + "");
        }
        return tip;
    }

    /**
     * 消除dialog
     */
    protected void dismissProgressDilog() {
        dismissMyDialog();
    }

    /**
     * 消除dialog
     */
    private void dismissMyDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * 显示dialog
     */
    protected void showProgressDialog() {
        showMyDialog();
    }

    /**
     * 显示dialog，必要时先创建并设置message
     */
    protected void showMyDialog() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(BaseActivity.this);
            progressDialog.setMessage("请等待...");
        }
        // Skips show() while already visible, so repeated calls do not stack dialogs.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void showNoNetworkToast() {
        showToastMessage(R.string.no_network_prompt);
    }

    protected void showNoLoginToast() {
        showToastMessage(R.string.no_login_tip);
    }

    protected void showNoConnetToast() {
        showToastMessage(R.string.no_connect_server);
    }

    protected void showNoGetServiceNameToast() {
        showToastMessage(R.string.no_get_service_name);
    }

    protected void showBuyBeforeLoginToast() {
        showToastMessage(R.string.buy_before_login);
    }

    protected boolean isNetworkDisconnected() {
        return !NetworkStatus.isConnected();
    }

}
