/*
 * Fragment counterpart of the activity helpers: confirm dialog builder, one reused toast, progress
 * dialog show and dismiss, network checks and points toasts. showIntergrelMsg filters an event,
 * maps its rule ID to text through getTipStringByRuleId and keeps the send time in a static field
 * so the same event is announced once. Unlike the activity version, the progress dialog is never
 * created here.
 */
package com.up366.judicial.ui.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.up366.common.utils.NetworkStatus;
import com.up366.common.utils.StringUtils;
import com.up366.judicial.R;
import com.up366.judicial.common.bus.HaveNewIntegralEvent;

public class BaseFragment extends Fragment {

    /**
     * Must be assigned by the subclass; while null, showProgressDialog and dismissProgressDilog do
     * nothing.
     */
    protected ProgressDialog progressDialog = null;
    /**
     * Last announced send time, shared by all instances of this class and its subclasses.
     */
    private static long sendtime;

    /**
     * Created from getActivity(), so the first toast needs the fragment attached; later calls only
     * change its text.
     */
    private Toast t = null;

    protected AlertDialog.Builder createDialog(String msg,
                                               DialogInterface.OnClickListener yesListener) {
        // Uses the hosting activity as context, so the fragment must be attached when this runs.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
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
            t = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
        }
        t.setText(msg);
        t.show();
    }

    private void showMes(int resId) {
        if (t == null) {
            t = Toast.makeText(getActivity(), resId, Toast.LENGTH_SHORT);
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
        // A null rule ID, zero score or repeated send time ends here; negative scores still pass.
        if (ruleId != null && score != 0 && sendtime != BaseFragment.sendtime) {
            String tip = getTipStringByRuleId(ruleId, score);
            if (!StringUtils.isEmptyOrNull(tip)) {
                // Set only after a non-empty tip, so unlisted rule IDs leave the stored time
                // unchanged.
                BaseFragment.sendtime = sendtime;
                Toast.makeText(getActivity(), tip, Toast.LENGTH_SHORT).show();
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
        // Unlisted rule IDs keep this empty and produce no toast.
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
            // Each capital N in the template is replaced, e.g. score 3 turns every N into 3.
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
     * 显示已存在的dialog
     */
    private void showMyDialog() {
        // Only shows a dialog the subclass has already put in progressDialog.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    protected void showNoNetworkToast() {
        showToastMessage(R.string.no_network_prompt);
    }


    protected void showNoConnetToast() {
        showToastMessage(R.string.no_connect_server);
    }

    protected void showBuyBeforeLoginToast() {
        showToastMessage(R.string.buy_before_login);
    }

    protected boolean isNetworkDisconnected() {
        return !NetworkStatus.isConnected();
    }

}
