/*
 * Shows the student's name and current class on a first panel, with a second panel for entering a
 * class invitation code. A code lookup goes to the join-class service, and its result string opens
 * JoinClassTipActivity together with the code. When a JoinClassSuccessEvent arrives, the page
 * returns to the first panel, shows the new school and class, and passes them to the auth service.
 * The back button leaves the code panel first and closes the page only from the first panel.
 */
package com.up366.judicial.ui.mine.user.classes;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.up366.common.log.Logger;
import com.up366.common.utils.EventBusUtils;
import com.up366.common.utils.StringUtils;
import com.up366.judicial.R;
import com.up366.judicial.common.bus.JoinClassSuccessEvent;
import com.up366.judicial.common.bus.LogoutEvent;
import com.up366.judicial.logic.log.UMeng;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.mine.joinclass.ClassNameUtil;
import com.up366.judicial.logic.mine.joinclass.IJoinClassMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.ui.base.BaseActivity;

@ContentView(R.layout.join_class_activity_content)
public class JoinClassActivity extends BaseActivity {
    /**
     * view1 is the details panel and view2 the code panel; every handler below shows one of them
     * and hides the other.
     */
    @ViewInject(R.id.join_class_view1)
    private View view1;
    @ViewInject(R.id.join_class_view2)
    private View view2;
    @ViewInject(R.id.join_class_username)
    private TextView userName;
    @ViewInject(R.id.join_class_user_org_info)
    private TextView userOrg;
    @ViewInject(R.id.join_class_invitation_editbox)
    private EditText invitationCode;
    /**
     * This instance's flag. The find-class callback checks it, so a result arriving after the page
     * is destroyed starts nothing.
     */
    private boolean isCreate = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBusUtils.register(this);
        ViewUtils.inject(this);
        // These are filled once at creation; a later class change updates userOrg through
        // JoinClassSuccessEvent.
        userName.setText(ContextMgr.getService(IAuthMgr.class).getStudentInfo().getStudentName());
        userOrg.setText(ClassNameUtil.getUserClassName());

        isCreate = true;
    }

    @Override
    protected void onDestroy() {
        EventBusUtils.unregister(this);
        super.onDestroy();
        isCreate = false;
    }

    @OnClick({R.id.join_class_change_btn, R.id.join_class_find_btn, R.id.join_class_title_back})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.join_class_title_back:
                // Back on the code panel returns to the details panel; back on the details panel
                // closes the page.
                if (view1.getVisibility() == View.VISIBLE) {
                    finish();
                } else {
                    view1.setVisibility(View.VISIBLE);
                    view2.setVisibility(View.GONE);
                }
                break;
            case R.id.join_class_change_btn:
                if (isNetworkDisconnected()) {
                    showNoNetworkToast();
                } else {
                    view1.setVisibility(View.GONE);
                    view2.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.join_class_find_btn:
                // The tap is counted before the network check, so taps made offline are counted
                // too.
                UMeng.newEvent("user_find_class");
                if (isNetworkDisconnected()) {
                    showNoNetworkToast();
                } else {
                    findClass();
                }
                break;
        }
    }

    private void findClass() {
        // An empty box only shows a prompt and sends nothing.
        if (StringUtils.isEmptyOrNull(invitationCode.getText().toString())) {
            showToastMessage("请输入班级邀请码");
        } else {
            final String code = invitationCode.getText().toString();
            // The result string is passed on unparsed; JoinClassTipActivity splits it into
            // comma-separated fields.
            ContextMgr.getService(IJoinClassMgr.class).findClassByInvitationCode(code, new IJoinClassMgr.IFindClassCallBack() {
                @Override
                public void onResult(String info) {
                    if (!isCreate) {
                        Logger.debug("JoinClassActivity isCreate == false");
                        return;
                    }
                    Intent intent = new Intent(JoinClassActivity.this, JoinClassTipActivity.class);
                    intent.putExtra("info", info);
                    // The code searched, even if the box was edited meanwhile.
                    intent.putExtra("invitationCode", code);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * JoinClassTipActivity posts this after a join; this handler returns to the details panel and
     * shows the new class.
     */
    public void onEventMainThread(JoinClassSuccessEvent e) {
        view1.setVisibility(View.VISIBLE);
        view2.setVisibility(View.GONE);
        // orgInfo needs at least two comma-separated parts. For example "School,Class" gives
        // school "School" and class "Class", shown as "School Class".
        String[] orgInfos = e.getOrgInfo().split(",");
        String schoolName = orgInfos[0];
        String className = orgInfos[1];
        userOrg.setText(schoolName + " " + className);
        ContextMgr.getService(IAuthMgr.class).changeClass(schoolName, className);
    }

    /**
     * Closes this page when the user logs out.
     */
    public void onEventMainThread(LogoutEvent e) {
        finish();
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
}
