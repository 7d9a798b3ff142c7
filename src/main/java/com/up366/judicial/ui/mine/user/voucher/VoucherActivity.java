/*
 * Lists the student's coupons, fed by two paths. onCreate loads the stored coupons on a named
 * DbTask. A pull from the top asks IAccountMgr for the server's list. Both paths end in
 * initVoucherData, which hands the list to the adapter, shows or hides the empty hint and stops
 * the refresh animation. The "last refreshed" label comes from a preference keyed by the student's
 * uuid, and onDestroy cancels the local load by the name it was registered under.
 */
package com.up366.judicial.ui.mine.user.voucher;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.up366.common.task.DbTask;
import com.up366.common.utils.TimeUtils;
import com.up366.judicial.R;
import com.up366.judicial.common.utils.PreferenceUtils;
import com.up366.judicial.db.model.mine.Coupon;
import com.up366.judicial.logic.account.IAccountMgr;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.ui.base.BaseActivity;

import java.util.List;

/**
 * 账户中的代金券列表
 */
@ContentView(R.layout.voucher_list_activity)
public class VoucherActivity extends BaseActivity {

    /**
     * Pulling down fetches the coupons from the server; they replace the stored ones.
     */
    @ViewInject(R.id.pull_refresh_list)
    private PullToRefreshListView refreshListView;

    /**
     * Shown while there is no coupon.
     */
    @ViewInject(R.id.deal_no_record)
    private View noRecord;

    /**
     * Created in onCreate before any data arrives, so initVoucherData can always call it.
     */
    private VoucherAdapter adapter;

    /**
     * The same name registers the local load and cancels it in onDestroy.
     */
    private final String DB_LOAD_VOUCHER_LIST = "loadvoucherlist";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);

        // The adapter must be attached before the local load can deliver results into it.
        adapter = new VoucherAdapter(this);
        refreshListView.setAdapter(adapter);
        initRefreshListView();

        // Shows the locally stored coupons first; a pull replaces them with the server's.
        DbTask.handle(
                new DbTask.DBNoParamHandler<List<Coupon>>(DB_LOAD_VOUCHER_LIST) {
                    @Override
                    protected List<Coupon> doInBackground(Void... params) {
                        // Runs off the main thread; only the result reaches the UI, through
                        // onPostExecute.
                        return ContextMgr.getService(IAccountMgr.class).loadMyVoucherFromLocal();
                    }

                    @Override
                    protected void onPostExecute(List<Coupon> result) {
                        super.onPostExecute(result);
                        // Called on the main thread. It also calls onRefreshComplete, which is
                        // harmless here because no pull is in progress.
                        initVoucherData(result);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the local load if it is still running, so its result does not arrive in a
        // destroyed activity.
        DbTask.cancleDBHandleByName(DB_LOAD_VOUCHER_LIST);
    }

    /**
     * 初始化刷新列表
     */
    private void initRefreshListView() {
        // Only pulling down from the top refreshes; there is no load-more at the bottom.
        refreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Keeps the list still while a refresh is in progress.
        refreshListView.setScrollingWhileRefreshingEnabled(false);

        // The refresh time is stored per student by IAccountMgr.getMyVoucherFromWeb.
        final String uuid = ContextMgr.getService(IAuthMgr.class).getStudentInfo().getStudentUuid();
        showLastRefreshTime(uuid);

        refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                // Offline the coupons are not fetched and no result comes back.
                if (isNetworkDisconnected()) {
                    showNoNetworkToast();
                    // Without this call the spinner would keep turning, since no result will
                    // arrive to end it.
                    refreshListView.onRefreshComplete();
                    return;
                }
                ContextMgr.getService(IAccountMgr.class).getMyVoucherFromWeb(
                        new IAccountMgr.QueryCouponsInfoResult() {
                            @Override
                            public void onResult(List<Coupon> couponList) {
                                // Replaces the whole list with the server's coupons and ends the
                                // refresh.
                                initVoucherData(couponList);
                                // Read again because the fetch stores a new time; this lets the
                                // label show it.
                                showLastRefreshTime(uuid);
                            }
                        });
            }
        });
    }

    private void showLastRefreshTime(String uuid) {
        // For example, uuid "abc" reads the key "voucher_list_refresh_time_abc". A key that was
        // never stored yields the default 0.
        int lastRefreshTime = PreferenceUtils.getInt("voucher_list_refresh_time_" + uuid, 0);
        // Built even for 0 and then overwritten just below.
        String label = "上次刷新时间  : " + TimeUtils.getDateTimeStringInSeconds(lastRefreshTime);
        // 0 is the getInt default, meaning no refresh was ever stored for this student.
        if (lastRefreshTime == 0) {
            label = "上次刷新时间 : 从未刷新过!";
        }
        // The label belongs to the pull header's loading layout, so it shows on the next pull.
        refreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
    }

    /**
     * 关闭自己
     */
    @OnClick(R.id.voucher_title_back)
    public void onClick(View v) {
        // There is no default branch; clicks from other ids are ignored.
        switch (v.getId()) {
            case R.id.voucher_title_back:
                finish();
                break;
        }
    }

    /**
     * Shows the coupons, or the empty hint when there is none, and ends the refresh animation.
     */
    private void initVoucherData(List<Coupon> coupons) {
        adapter.setCoupons(coupons);
        // Uses getCount after setCoupons, so a null list counts as 0 and the hint shows.
        noRecord.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
        // Ends the pull animation whether the data came from the server or from local storage.
        refreshListView.onRefreshComplete();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with onPageEnd in onPause under the same page name.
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
