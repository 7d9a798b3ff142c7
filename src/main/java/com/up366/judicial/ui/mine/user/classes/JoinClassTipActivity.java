/*
 * Shows a lookup result as a full-width window at the top of the screen. The "info" extra is
 * parsed into a found flag, a school and a class, and the join button is enabled unless the flag
 * is false. Tapping join sends the invitation code to the join-class service. On its result, the
 * page shows the message, posts a JoinClassSuccessEvent with "school,class" for JoinClassActivity,
 * and closes half a second later.
 */
package com.up366.judicial.ui.mine.user.classes;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.up366.common.task.Task;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.EventBusUtils;
import com.up366.judicial.R;
import com.up366.judicial.common.bus.JoinClassSuccessEvent;
import com.up366.judicial.logic.log.UMeng;
import com.up366.judicial.logic.mine.joinclass.IJoinClassMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.ui.base.BaseActivity;

@ContentView(R.layout.join_class_info_activity)
public class JoinClassTipActivity extends BaseActivity implements View.OnClickListener {
    @ViewInject(R.id.show_class_info_school_name)
    private TextView schoolName;

    @ViewInject(R.id.show_class_info_class_name)
    private TextView className;

    @ViewInject(R.id.join_class_button)
    private Button joinButton;

    /**
     * Read from the intent in onCreate and sent to the join service as it is.
     */
    private String invitationCode;

    /**
     * Set only when the class was found, in the form "school,class" that JoinClassActivity splits.
     */
    private String orgInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        getWindow().setGravity(Gravity.TOP);
        // The window is top-aligned and full width, with its height taken from a dimension
        // resource.
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelOffset(R.dimen.buy_main_linelayout_hight));
        this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        initProgreeDialog();

        invitationCode = getIntent().getStringExtra("invitationCode");
        //info格式为：是否找到,学校名,班级名
        String info = getIntent().getStringExtra("info");
        // The padding makes sure indices 0 to 2 exist after the split. Example: "false" becomes
        // "false, , ," and splits to "false" and three single spaces; "true,SchoolA,Class1" keeps
        // SchoolA and Class1 at indices 1 and 2.
        info += ", , ,";
        String[] infos = info.split(",");
        // Only the exact text false disables the button; any other first field enables it.
        if("false".equals(infos[0])) {
            joinButton.setEnabled(false);
            joinButton.setTextColor(Color.LTGRAY);
            UMeng.newEvent("user_find_class_no");
        } else {
            joinButton.setEnabled(true);
            orgInfo = infos[1] + "," + infos[2];
            UMeng.newEvent("user_find_class_yes");
        }
        schoolName.setText(infos[1]);
        className.setText(infos[2]);

        joinButton.setOnClickListener(this);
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
        // 统计页面
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        // 统计时长
        MobclickAgent.onPause(this);
    }

    private void initProgreeDialog() {
        progressDialog = new ProgressDialog(this); // 创建进度条Dialog
        progressDialog.setMessage("操作中，请等待...");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    @OnClick({R.id.btn_close, R.id.join_class_button})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_close:
                finish();
                break;
            case R.id.join_class_button:
                if (isNetworkDisconnected()) {
                    showNoNetworkToast();
                } else {
                    // The request uses the code from the intent, not text typed on the earlier
                    // page since then.
                    ContextMgr.getService(IJoinClassMgr.class).joinClassByInvitationCode(invitationCode, new IJoinClassMgr.IJoinClassCallBack() {
                        @Override
                        public void onResult(String info) {
                            // Whatever message comes back is shown and treated as a join: the
                            // event makes JoinClassActivity display orgInfo, and this page closes
                            // 500 ms later on the main executor.
                            showToastMessage(info);
                            EventBusUtils.post(new JoinClassSuccessEvent(orgInfo));
                            TaskUtils.getMainExecutor().postDelayed(new Task() {
                                @Override
                                public void run() throws Exception {
                                    finish();
                                }
                            }, 500);
                        }
                    });
                }
                break;
        }
    }
}
