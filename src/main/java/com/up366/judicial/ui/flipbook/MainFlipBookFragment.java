/*
 * Shows the bookshelf of judicial flip books, switching between a logged-in shelf and a panel of
 * login and register buttons. On resume it reads the book list from the local database in the
 * background and falls back to the network when nothing is stored, while a pull-to-refresh always
 * goes to the network. Both sources end in initFlipBookData, which adds a help entry, sorts by
 * weight and hands the list to the adapter; the click handlers then map rows back into
 * flipBookList. A tap queues a download or opens the chapter screen for a downloaded book, and a
 * long press deletes a downloaded book's files. Login and logout events reload the account id,
 * header, data and download listener.
 */
package com.up366.judicial.ui.flipbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.lidroid.xutils.view.annotation.event.OnItemLongClick;
import com.umeng.analytics.MobclickAgent;
import com.up366.common.task.DbTask;
import com.up366.common.task.Task;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.EventBusUtils;
import com.up366.common.utils.JumperUtils;
import com.up366.common.utils.NetworkStatus;
import com.up366.common.utils.TimeUtils;
import com.up366.judicial.R;
import com.up366.judicial.Up366Application;
import com.up366.judicial.common.bus.LoginSuccessEvent;
import com.up366.judicial.common.bus.LogoutEvent;
import com.up366.judicial.common.utils.PreferenceUtils;
import com.up366.judicial.common.utils.ShareUtils;
import com.up366.judicial.common.utils.file.FileHelper;
import com.up366.judicial.db.model.flipbook.FlipBookBean;
import com.up366.judicial.logic.download.IDownloadMgr;
import com.up366.judicial.logic.flipbook.IFlipbookMgr;
import com.up366.judicial.logic.log.UMeng;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.logic.statistic.StatisticMgr;
import com.up366.judicial.ui.base.BaseFragment;
import com.up366.judicial.ui.flipbook.bookshelf.BookShelfAdapter;
import com.up366.judicial.ui.flipbook.chapter.ChapterActivity;
import com.up366.judicial.ui.mine.login.LoginActivity;
import com.up366.judicial.ui.mine.register.RegisterActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class MainFlipBookFragment extends BaseFragment {

    /**
     * Shown only when authed; noLogin below is its exact opposite, set together in initPageHead.
     */
    @ViewInject(R.id.main_book_shelf_has_login)
    private LinearLayout hasLogin;
    @ViewInject(R.id.main_book_shelf_no_login)
    private LinearLayout noLogin;
    @ViewInject(R.id.main_book_shelf_login)
    private Button login;
    @ViewInject(R.id.main_book_shelf_register)
    private Button register;
    @ViewInject(R.id.book_shelf_tip)
    private ImageView helpTip;
    private View view;
    private BookShelfAdapter bookShelfAdapter = null;
    /**
     * Sorted list including the help entry, the same list given to the adapter, so click positions
     * index into it.
     */
    private List<FlipBookBean> flipBookList = null;
    @ViewInject(R.id.pull_refresh_list1)
    private PullToRefreshListView pullToRefreshListView;
    /**
     * Set to false when a network refresh starts and to true when its ten-second timer fires.
     */
    boolean refreshFailedState = false;
    /**
     * Read when the fragment is created and again at each login or logout event, so the
     * refresh-time key follows the current account.
     */
    private String uuid = ContextMgr.getService(IAuthMgr.class).getStudentInfo().getStudentUuid();
    @ViewInject(R.id.main_filpbook_nobook_tip)
    private View noBookTip;
    /**
     * Shared task name so onDestroyView can cancel the pending database load started by initData.
     */
    private final String DB_LOAD_FLIP_LIST = "loadfliplist";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept across view recreation; an Android view can have only one
        // parent, so it is detached from the old container before being returned again.
        if (view == null) {
            view = inflater.inflate(R.layout.main_book_shelf_activity_content, null);
        } else {
            ((ViewGroup)view.getParent()).removeView(view);
        }
        // Injection must run before initPageHead and initView, which use the injected fields.
        ViewUtils.inject(this, view);
        initPageHead();
        initView();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        EventBusUtils.register(this);
        super.onCreate(savedInstanceState);
        ShareUtils.checkShareIcon();
    }

    @Override
    public void onResume() {
        super.onResume();
        initData();
        //绑定回调
        bindDownloadListener();
        MobclickAgent.onPageStart(getClass().getSimpleName());
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        bindDownloadListener();
    }

    /** The download manager reports to one listener, and a login makes a new manager: the shelf showing takes it. */
    private void bindDownloadListener() {
        if (!isHidden()) {
            ContextMgr.getService(IDownloadMgr.class).setDownloadListener(bookShelfAdapter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    private void initPageHead() {
        boolean isLogin = ContextMgr.getService(IAuthMgr.class).getAuthInfo().isAuthed();
        hasLogin.setVisibility(isLogin ? View.VISIBLE : View.GONE);
        noLogin.setVisibility(!isLogin ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs the database query off the main thread; onPostExecute then takes the network path only
     * when no stored books exist, so a non-empty local list is shown without any network request.
     */
    private void initData() {
        DbTask.handle(new DbTask.DBNoParamHandler<List<FlipBookBean>>(DB_LOAD_FLIP_LIST) {
            @Override
            protected List<FlipBookBean> doInBackground(Void... params) {
                return ContextMgr.getService(IFlipbookMgr.class).getFlipBookListDataFromDB(FlipBookBean.BOOK_TYPE_JUDICIAL);
            }
            @Override
            protected void onPostExecute(List<FlipBookBean> result) {
                if(result == null || result.size() == 0) {
                    loadDataFromWeb();
                } else {
                    initFlipBookData(result);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling by name stops the database result from reaching views that no longer exist.
        DbTask.cancleDBHandleByName(DB_LOAD_FLIP_LIST);
    }

    private void initView() {
        bookShelfAdapter = new BookShelfAdapter(getActivity());
        pullToRefreshListView.setAdapter(bookShelfAdapter);
        initRefreshListView();
    }

    /**
     * 上次刷新时间保存key值：flip_book_refresh_time_ + uuid
     */
    private void initRefreshListView() {
        // The help image stays visible until the first pull, which stores the flag as 1 and hides
        // it for good.
        if(PreferenceUtils.getInt("main_filp_book_pull_refresh_tip", 0) ==0) {
            helpTip.setVisibility(View.VISIBLE);
            helpTip.setImageResource(R.drawable.shuaxin);
        }
        pullToRefreshListView.setScrollingWhileRefreshingEnabled(false);
        pullToRefreshListView.onRefreshComplete();
        // Stored in seconds; 0 is the default when nothing is saved and is shown as never
        // refreshed instead of a formatted date.
        int lastRefreshTime = PreferenceUtils.getInt("flip_book_refresh_time_"+uuid, 0);
        String label = "上次刷新时间  : " + TimeUtils.getDateTimeStringInSeconds(lastRefreshTime);
        if (lastRefreshTime == 0) {
            label = "上次刷新时间 : 从未刷新过!";
        }
        pullToRefreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        pullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            //刷新
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                PreferenceUtils.putInt("main_filp_book_pull_refresh_tip", 1);
                helpTip.setVisibility(View.GONE);
                // Reread on each pull so the label reflects the current uuid, which login and
                // logout events replace.
                int lastRefreshTime = PreferenceUtils.getInt("flip_book_refresh_time_"+uuid, 0);
                String label = "上次刷新时间  : " + TimeUtils.getDateTimeStringInSeconds(lastRefreshTime);
                if (lastRefreshTime == 0) {
                    label = "上次刷新时间 : 从未刷新过!";
                }
                refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                // Offline, the indicator is closed at once so the list is not left stuck in the
                // refreshing state.
                if(isNetworkDisconnected()){
                    showToastMessage("请连网...");
                    pullToRefreshListView.onRefreshComplete();
                }else {
                    refreshFailedState = false;
                    loadDataFromWeb();
                    // Closes the indicator after ten seconds even if the network result never
                    // arrives, since loadDataFromWeb ignores empty or null results and would
                    // otherwise leave it open.
                    TaskUtils.getMainExecutor().postDelayed(new Task() {
                        @Override
                        public void run()throws Exception {
                            pullToRefreshListView.onRefreshComplete();
                            refreshFailedState = true;
                        }
                    },10 * 1000L);
                }
            }
        });

        // After five seconds the empty-shelf tip changes to a pull-to-refresh hint; it only
        // matters while noBookTip is still visible.
        TaskUtils.getMainExecutor().postDelayed(new Task(){
            @Override
            public void run() throws Exception {
                ((TextView)noBookTip).setText("下拉刷新...");
            }
        }, 5000L);
    }

    //初始化书籍数据
    private void initFlipBookData(List<FlipBookBean> list) {
        // Ends any running pull first, so an empty list still stops the indicator while leaving
        // the current shelf and tip as they were.
        pullToRefreshListView.onRefreshComplete();
        if (list != null && list.size() > 0) {
            noBookTip.setVisibility(View.GONE);
            flipBookList = sortAndInsertHelpItem(list);
            bookShelfAdapter.setNotbookList(flipBookList);
        }
    }

    /**
     * Builds a new list rather than changing the caller's. Weights come from initWeight and are
     * sorted in descending order: for weights 3 and 1, compare returns 1 - 3 = -2, so the weight-3
     * book comes first. Collections.sort is stable, so the help entry, added first, stays ahead of
     * books with the same weight.
     */
    private List<FlipBookBean> sortAndInsertHelpItem(List<FlipBookBean> list) {
        FlipBookBean infoHelp = new FlipBookBean();
        // The HELP_TITLE id marks this entry; both click handlers check it to ignore the row.
        infoHelp.setBook_id("HELP_TITLE");
        infoHelp.setBook_name(Up366Application.getGlobalContext().getString(R.string.user_manual_name));
            infoHelp.setImg_url("HELP_TITLE");

        List<FlipBookBean> bookList = new ArrayList<FlipBookBean>();
        bookList.add(infoHelp);
        bookList.addAll(list);
        initListFlag(bookList);
        Collections.sort(bookList, new Comparator<FlipBookBean>() {
            @Override
            public int compare(FlipBookBean book1, FlipBookBean book2) {
                return book2.getWeight() - book1.getWeight();
            }
        });
        return bookList;
    }

    private void initListFlag(List<FlipBookBean> list) {
        for(FlipBookBean bean : list) {
            bean.initWeight();
        }
    }

    @OnClick({R.id.main_book_shelf_login, R.id.main_book_shelf_register, R.id.title_share_button, R.id.title_share_button_login})
    public void onClick(View view){
        // Both share buttons, one per header state, open the same share action.
        switch (view.getId()) {
            case R.id.title_share_button:
            case R.id.title_share_button_login:
                ShareUtils.showShare();
                break;
            case R.id.main_book_shelf_login: // 登录
                // Each button logs a statistic entry, opens its screen, then records an analytics
                // event.
                StatisticMgr.getInstance().logAppEnterInto(StatisticMgr.LOG_LOGIN_MANUALLY, "{enterbtn:1}");
                JumperUtils.JumpTo(getActivity(), LoginActivity.class);
                UMeng.newEvent("login_book");
                break;
            case R.id.main_book_shelf_register: // 注册
                StatisticMgr.getInstance().logAppEnterInto(StatisticMgr.LOG_REGISTER, "{registerbtn:1}");
                JumperUtils.JumpTo(getActivity(), RegisterActivity.class);
                UMeng.newEvent("register_book");
                break;
        }
    }

    @OnItemLongClick(R.id.pull_refresh_list1)
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Position is reduced by one on the assumption that the list puts one header row before
        // the books, so position 1 maps to index 0.
        final FlipBookBean flipBookinfo = flipBookList.get(position - 1);
        // Returning false leaves the long press unconsumed; only downloaded books, status 5, reach
        // the delete dialog.
        if("HELP_TITLE".equals(flipBookinfo.getBook_id())) {
            return false;
        }
        if(flipBookinfo.getFlipBookDownStatus() != 5) {
            return false;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle("提示!")
                .setMessage("确定删除吗?")
                .setPositiveButton("删除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Deletes the files, resets the status to 0, saves it through the manager,
                        // then redraws the shelf from the same list.
                        FileHelper.deleteDir(FileHelper.getNotBookRootPath(flipBookinfo.getBook_id()));
                        flipBookinfo.setFlipBookDownStatus(0);
                        ContextMgr.getService(IFlipbookMgr.class).update(flipBookinfo);
                        bookShelfAdapter.setNotbookList(flipBookList);
                    }
                })
                .setNegativeButton("取消", null).show();
        return true;
    }

    @OnItemClick(R.id.pull_refresh_list1)
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        FlipBookBean flipBookBean = flipBookList.get(position - 1);
        if("HELP_TITLE".equals(flipBookBean.getBook_id())) {
            return;
        }
        // Analytics record the state the book had at the moment of the tap.
        HashMap<String, String> hashMap = new HashMap<String, String>();
        hashMap.put("bookId", flipBookBean.getBook_id());
        hashMap.put("bookName", flipBookBean.getBook_name());
        hashMap.put("bookDownState", String.valueOf(flipBookBean.getFlipBookDownStatus()));
        UMeng.newEvent("click_book", hashMap);
        int status = flipBookBean.getFlipBookDownStatus();
        // A book in state -1 is only reset to 0 and shown again; no download starts on this tap.
        if(status == -1) {
            flipBookBean.setFlipBookDownStatus(0);
            bookShelfAdapter.setNotbookList(flipBookList);
            return;
        }
        // Offline the book stays not downloaded; online it shows as waiting and is queued below.
        if(status == 0 && NetworkStatus.isConnected()) { //这本书处于“未下载”状态，则先设置进度条显示，再添加到下载列表
            flipBookBean.setFlipBookDownStatus(1);
            bookShelfAdapter.setNotbookList(flipBookList);
        }
        //判断是否在本地有下载过该书籍资源
        if(status == 5) { //5代表“已下载”
            jumpChapterActivity(flipBookBean);
        } else if(status != 5){
            if(!NetworkStatus.isConnected()) {
                showToastMessage(R.string.no_network_prompt);
                return;
            }
            //添加到下载队列之前，检查章节列表是否为空
            if(flipBookBean.getChapters() == null || flipBookBean.getChapters().size() < 1) {
                ContextMgr.getService(IFlipbookMgr.class).noChaptersLoadChaptersFromNet(flipBookBean, false, null);
            }
            //添加到下载队列
            ContextMgr.getService(IDownloadMgr.class).addNewDownload(flipBookBean.getDownloadInfo());
        }
    }


    private void jumpChapterActivity(FlipBookBean flipbook) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("flipBookBean", flipbook);
        JumperUtils.JumpTo(getActivity(), ChapterActivity.class, bundle);
    }


    /**
     * Logout and login run the same steps: the uuid is replaced first so later refresh labels use
     * the new account, then the header, list and download listener are rebuilt.
     */
    public void onEventMainThread(LogoutEvent logoutEvent) {
        uuid = ContextMgr.getService(IAuthMgr.class).getStudentInfo().getStudentUuid();
        initPageHead();
        initData();
        bindDownloadListener();
    }

    public void onEventMainThread(LoginSuccessEvent loginSuccessEvent) {
        uuid = ContextMgr.getService(IAuthMgr.class).getStudentInfo().getStudentUuid();
        initPageHead();
        initData();
        bindDownloadListener();
    }

    /**
     * A null or empty network result changes nothing, so the current shelf and any open refresh
     * indicator stay as they were.
     */
    private void loadDataFromWeb() {
        ContextMgr.getService(IFlipbookMgr.class).getFlipBookListDataFromNet(FlipBookBean.BOOK_TYPE_JUDICIAL, new IFlipbookMgr.flipBookListResult() {
            @Override
            public void onResult(List<FlipBookBean> booklist) {
                if(booklist != null && booklist.size() != 0){
                    initFlipBookData(booklist);
                }
             }
        });
    }
}
