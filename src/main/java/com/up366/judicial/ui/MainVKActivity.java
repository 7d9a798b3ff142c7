/*
 * Hosts three tab fragments in one container and switches between them through initPage. initPage
 * creates each fragment on first use and adds it once. Later switches only hide every created
 * fragment and show the chosen one, so each fragment keeps its state. The activity listens on the
 * event bus between onCreate and onDestroy. Its handlers react to login, logout, new points, a
 * found upgrade and a finished download. When a network is up at start, it starts auto-login and
 * schedules an upgrade check 1.5 s later.
 */
package com.up366.judicial.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.up366.common.task.Task;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.EventBusUtils;
import com.up366.common.utils.FileUtils;
import com.up366.common.utils.NetworkStatus;
import com.up366.judicial.R;
import com.up366.judicial.common.bus.HaveNewIntegralEvent;
import com.up366.judicial.common.bus.LoginSuccessEvent;
import com.up366.judicial.common.bus.LogoutEvent;
import com.up366.judicial.common.bus.UpgradeDownloadOver;
import com.up366.judicial.common.bus.UpgradeNewVersionFound;
import com.up366.judicial.logic.account.IAccountMgr;
import com.up366.judicial.logic.flipbook.IFlipbookMgr;
import com.up366.judicial.logic.log.UMeng;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.mine.interal.IIntegralRuleMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.logic.versionupgrade.IVersionUpgradeMgr;
import com.up366.judicial.ui.base.BaseFragmentActivity;
import com.up366.judicial.ui.flipbook.MainFlipBookFragment;
import com.up366.judicial.ui.mine.UserInfoFragment;
import com.up366.judicial.ui.mine.login.LoginPreference;
import com.up366.judicial.ui.postgraduate.PostgraduateFragment;
import com.up366.judicial.ui.widget.MessageNotificationUtil;

import java.io.File;

@ContentView(R.layout.activity_main_vk_content)
public class MainVKActivity extends BaseFragmentActivity implements IVKFragmentCallBack {

    public static final String CHANGE_VCOURSE_MENU_TAB = "change_vcourse_menu_tab";

    @ViewInject(R.id.bottom_menu_layout_flipbook_img)
    private ImageView flipbookImg;
    @ViewInject(R.id.bottom_menu_layout_postgraduate_img)
    private ImageView postgraduateIV;
    @ViewInject(R.id.bottom_menu_layout_me_img)
    private ImageView meImg;
    @ViewInject(R.id.bottom_menu_layout_flipbook)
    private LinearLayout ll_flipbook;
    @ViewInject(R.id.bottom_menu_layout_postgraduate)
    private LinearLayout ll_postgraduate;
    @ViewInject(R.id.bottom_menu_layout_me)
    private LinearLayout ll_me;

    /**
     * Starts on the textbook tab, which onCreate opens through initPage.
     */
    private int page = FLIPBOOK_INDEX;
    /**
     * Starts at 0, which matches no tab index, so the first initPage(1) call is not skipped by its
     * equality check.
     */
    private int currTab = 0;

    private UserInfoFragment userInfoFragment;
    private MainFlipBookFragment flipBookFragment;
    private PostgraduateFragment postgraduateFragment;
    private Fragment currFragment;
    /**
     * The three valid tab indices; initPage throws for any other value.
     */
    private static final int FLIPBOOK_INDEX = 1;         //我的教材
    private static final int POSTGRADUATE_INDEX = 2;     //公共课
    private static final int USER_INFO_INDEX = 3;        //个人信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection must run before initPage, which touches the injected tab views and would hit
        // null fields otherwise.
        ViewUtils.inject(this);
        // Registers the onEventMainThread handlers below; the matching unregister is in onDestroy.
        EventBusUtils.register(this);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        initPage(page);
        checkAppNewVersion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }


    private void initPage(int page) {

        // Selecting the tab that is already current does nothing, so repeated taps or a logout on
        // the textbook tab build no transaction.
        if (currTab == page){
            return;
        }

        currTab = page;
        // Resets every tab button to its idle look first; the matching case below then marks only
        // the chosen tab.
        initBottomButtons();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Hides all fragments created so far; only currFragment is shown again at the end, so
        // exactly one tab is visible.
        hideAllFragment(ft);
        switch (page) {
            case FLIPBOOK_INDEX:
                if (flipBookFragment == null){
                    flipBookFragment = new MainFlipBookFragment();
                }
                currFragment = flipBookFragment;
                // A fragment is added and given a fade transition only once; after that the switch
                // uses hide and show alone.
                if(!currFragment.isAdded()){
                    ft.add(R.id.main_layout_fragment_content, currFragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                }

                // Disabling the current tab's layout stops further clicks on it until another tab
                // is chosen and initBottomButtons enables it again.
                ll_flipbook.setEnabled(false);
                flipbookImg.setImageResource(R.drawable.f_nor);
                break;
            case POSTGRADUATE_INDEX:
                if (postgraduateFragment == null) {
                    postgraduateFragment = new PostgraduateFragment();
                }
                currFragment = postgraduateFragment;
                if(!currFragment.isAdded()){
                    ft.add(R.id.main_layout_fragment_content, currFragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                }
                postgraduateIV.setImageResource(R.drawable.postgraduate_nor);
                ll_postgraduate.setEnabled(false);
                break;
            case USER_INFO_INDEX:
                if (userInfoFragment == null){
                    userInfoFragment = new UserInfoFragment();
                }
                currFragment = userInfoFragment;
                if(!currFragment.isAdded()){
                    ft.add(R.id.main_layout_fragment_content, currFragment);
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                }

                meImg.setImageResource(R.drawable.w_nor);
                ll_me.setEnabled(false);
                break;
            default:
                throw new IllegalArgumentException("page ∈ [1,2,3] but page = " +page );
        }

        ft.show(currFragment);
        // Unlike commit, this does not throw when state was already saved, for example if a
        // LogoutEvent arrives after onSaveInstanceState; the change can then be lost on restore.
        ft.commitAllowingStateLoss();
    }

    /**
     * 隐藏全部Fragment
     *
     * @param ft
     */
    private void hideAllFragment(FragmentTransaction ft) {
        // Each check is needed because fragments are created lazily and can still be null here.
        if (flipBookFragment != null){
            ft.hide(flipBookFragment);
        }
        if (postgraduateFragment != null) {
            ft.hide(postgraduateFragment);
        }
        if (userInfoFragment != null){
            ft.hide(userInfoFragment);
        }
    }

    /**
     * 界面底栏点击事件监听函数
     * @param v
     */
    @OnClick({R.id.bottom_menu_layout_flipbook, R.id.bottom_menu_layout_postgraduate,R.id.bottom_menu_layout_me})
    public void onClick(View v) {
        // Maps the clicked layout id to a tab index. The textbook and public-course tabs both log
        // the same "book" event.
        switch (v.getId()) {
            case R.id.bottom_menu_layout_flipbook:
                UMeng.newEvent("book");
                initPage(FLIPBOOK_INDEX);
                break;
            case R.id.bottom_menu_layout_postgraduate:
                UMeng.newEvent("book");
                initPage(POSTGRADUATE_INDEX);
                break;
            case R.id.bottom_menu_layout_me:
                UMeng.newEvent("user_info");
                initPage(USER_INFO_INDEX);
                break;
            default:
                break;
        }
    }

    /**
     * 恢复底栏按钮/LableButton状态 ()
     */
    private void initBottomButtons() {
        // Gives every tab its idle image and makes every tab clickable; initPage then overrides
        // the chosen tab.
        flipbookImg.setImageResource(R.drawable.f_sel);
        postgraduateIV.setImageResource(R.drawable.postgraduate_sel);
        meImg.setImageResource(R.drawable.w_sel);

        ll_flipbook.setEnabled(true);
        ll_postgraduate.setEnabled(true);
        ll_me.setEnabled(true);

    }

    @Override
    public int getCurrentTab() {
        // Returns 1, 2 or 3 once onCreate has run initPage.
        return this.currTab;
    }


    private void checkAppNewVersion() {
        // Nothing runs offline, and this method is only called from onCreate.
        if (NetworkStatus.isConnected()) {
            ContextMgr.getService(IAuthMgr.class).autoLogin();
            // The version check runs 1500 ms after auto-login is started, on the main executor.
            TaskUtils.getMainExecutor().postDelayed(new Task() {
                @Override
                public void run() throws Exception {
                    ContextMgr.getService(IVersionUpgradeMgr.class).checkNewVersion();
                }
            }, 1500);
        }
    }

    /**
     * After a login it starts message refresh, loads the points rules, records the login points,
     * then uploads points and the exercise log and refreshes the account from the web.
     */
    public void onEventMainThread(LoginSuccessEvent e) {
        MessageNotificationUtil.startRefreshMesage();
        IIntegralRuleMgr ruleMgr = ContextMgr.getService(IIntegralRuleMgr.class);
        ruleMgr.loadRuleFromWeb();
        LoginPreference.getInstance().statisticLoginIntergral();
        ruleMgr.uploadIntegral();
        ContextMgr.getService(IFlipbookMgr.class).uploadExerlog();
        ContextMgr.getService(IAccountMgr.class).getMyAccountFromWeb(null);
    }

    /**
     * A logout returns to the textbook tab and stops and clears message notifications.
     */
    public void onEventMainThread(LogoutEvent e) {
        initPage(FLIPBOOK_INDEX);
        MessageNotificationUtil.cancel();
        MessageNotificationUtil.clearNotification();
    }

    public void onEventMainThread(HaveNewIntegralEvent e) {
        showIntergrelMsg(e);
    }

    /**
     * 检查到新版本推送事件
     * @param e
     */
    public void onEventMainThread(final UpgradeNewVersionFound e) {
        String description = e.getDescription() + "\n请进行更新...";
        // If storage is not writable, the activity closes instead of offering the download.
        if (!FileUtils.storageIsWritable()) {
            finish();
        } else {
            DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    showToastMessage(R.string.turn_background);
                    IVersionUpgradeMgr mgr = ContextMgr.getService(IVersionUpgradeMgr.class);
                    // The download is saved under a fixed file name, using the URL carried by the
                    // event.
                    mgr.downloadNewVersion("up366mobile.apk", e.getDownUrl());
                    UMeng.newEvent("update_download");
                }
            };
            AlertDialog.Builder builder = createDialog(description, yesListener);
            builder.create().show();
            UMeng.newEvent("update_tip");
        }
    }

    /**
     * 下载新版本完毕事件
     * @param e
     */
    public void onEventMainThread(final UpgradeDownloadOver e) {
        // A failed download only shows a toast; a success asks for confirmation before installing.
        if (!e.isDownloadSuccess()){
            showToastMessage(R.string.downloading_failed);
        } else {
            DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    UMeng.newEvent("update_click");
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    String localApkPath = e.getApkPath();
                    File file = new File(localApkPath);
                    // Opens the downloaded file with the APK MIME type, so the system package
                    // installer handles it.
                    intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                    startActivity(intent);
                }
            };

            AlertDialog.Builder builder = createDialog(getString(R.string.install_confirm), yesListener);
            builder.create().show();
            UMeng.newEvent("update_tip");
        }
    }

}
