/*
 * Shows the account's transaction history in a pull-to-refresh list. On creation a DbTask reads
 * the stored transactions in the background and hands them to initOrderData. That method flattens
 * each transaction into one date header row plus one row per purchased product, each with a
 * running balance, and puts them in the products list that the adapter displays. Pulling down or
 * up asks IAccountMgr for orders from the web, using the time of the first or last row, and both
 * paths end in initOrderData, which also stops the refresh animation. The time of the last
 * pull-down is kept per student in preferences and shown as the refresh label.
 */
package com.up366.judicial.ui.mine.user.dealhistory;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;
import com.up366.common.log.Logger;
import com.up366.common.task.DbTask;
import com.up366.common.utils.TimeUtils;
import com.up366.judicial.R;
import com.up366.judicial.common.utils.PreferenceUtils;
import com.up366.judicial.db.model.mine.Product;
import com.up366.judicial.db.model.mine.Transaction;
import com.up366.judicial.logic.account.IAccountMgr;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.ui.base.BaseActivity;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * 账户中的消费记录展示
 */
@ContentView(R.layout.deal_local_activity)
public class DealLocalHistoryActivity extends BaseActivity {

    /**
     * Filled by ViewUtils.inject in onCreate, so it is null until that call has run.
     */
    @ViewInject(R.id.pull_refresh_list)
    private PullToRefreshListView refreshListView;
    /**
     * After the first initOrderData it holds a reference to the products list below, so both
     * objects read the same rows.
     */
    private DealLocalHistoryAdapter adapters;

    /**
     * Header rows (time label set) mixed with product rows. The list is cleared and rebuilt on
     * every local load and every web result.
     */
    private final List<Product> products = new ArrayList<Product>();

    /**
     * The local load is started under this name and cancelled by it in onDestroy.
     */
    private final String DB_LOAD_ORDER_LIST = "loadorderlist";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before refreshListView is used below, because the field only gets its view
        // through this injection.
        ViewUtils.inject(this);
        getWindow().setGravity(Gravity.FILL_VERTICAL);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);


        // Attached before any data exists; the adapter starts with an empty list, so no rows show
        // until initOrderData runs.
        adapters = new DealLocalHistoryAdapter(this);
        refreshListView.setAdapter(adapters);
        initRefreshListView();

        // The stored transactions are read in doInBackground and only turned into rows in
        // onPostExecute, through the same initOrderData used for web results.
        DbTask.handle(
                new DbTask.DBNoParamHandler<List<Transaction>>(DB_LOAD_ORDER_LIST) {
                    @Override
                    protected List<Transaction> doInBackground(Void... params) {
                        return ContextMgr.getService(IAccountMgr.class).loadMyAccountRecoderFromLocal();
                    }

                    @Override
                    protected void onPostExecute(List<Transaction> result) {
                        super.onPostExecute(result);
                        initOrderData(result);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the local load by the same name it was started under in onCreate.
        DbTask.cancleDBHandleByName(DB_LOAD_ORDER_LIST);
    }

    /**
     * 初始化刷新列表
     */
    private void initRefreshListView() {
        // BOTH enables pull-down and pull-up; scrolling is blocked while a refresh is running.
        refreshListView.setMode(PullToRefreshBase.Mode.BOTH);
        refreshListView.setScrollingWhileRefreshingEnabled(false);

        // The preference key includes the student uuid, so each account on the device keeps its
        // own refresh time.
        final String uuid = ContextMgr.getService(IAuthMgr.class).getStudentInfo().getStudentUuid();

        // Stored in seconds and 0 when nothing is saved. It is read only once: the listener keeps
        // this captured value, so a refresh made later on this screen does not change which branch
        // onPullDownToRefresh takes.
        final int lastRefreshTime = PreferenceUtils.getInt(
                "deal_history_refresh_time_" + uuid, 0);

        String label = "上次刷新时间  : "
                + TimeUtils.getDateTimeStringInSeconds(lastRefreshTime);

        if (lastRefreshTime == 0) {
            label = "上次刷新时间 : 从未刷新过!";
        }

        refreshListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

        refreshListView
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                        long time = 0;
                        int isPull = 0;

                        // The first row is always a header carrying the first order's create time,
                        // so that time is sent with isPull 0. If it fails to parse, time stays 0.
                        // With no earlier refresh or no rows, the current time is sent with isPull
                        // 1.
                        if (lastRefreshTime != 0
                                && products != null
                                && products.size() >= 1) {
                            try {
                                time = TimeUtils.getTimeInSecondsAccount(products.get(0).getCreate_on());
                                isPull = 0;
                            } catch (ParseException ignored) {
                            }
                        } else {
                            time = TimeUtils.getCurrentTimeInMillSeconds();
                            isPull = 1;
                        }
                        ContextMgr.getService(IAccountMgr.class)
                                .getMyOrderFromWeb(
                                        new IAccountMgr.QueryOrderDetailResult() {

                                            @Override
                                            public void onResult(
                                                    List<Transaction> user) {
                                                // The rows are rebuilt first; then the current time
                                                // is saved as the new last refresh and read back to
                                                // update the label.
                                                queryOrderResult
                                                        .onResult(user);
                                                PreferenceUtils
                                                        .putInt("deal_history_refresh_time_" + uuid,
                                                                TimeUtils.getCurrentTimeInSeconds());

                                                // This local time hides the outer request time and
                                                // holds the value that was just stored.
                                                int time = PreferenceUtils
                                                        .getInt("deal_history_refresh_time_" + uuid, 0);
                                                String label = "上次刷新时间  : "
                                                        + TimeUtils
                                                        .getDateTimeStringInSeconds(time);
                                                refreshListView.getLoadingLayoutProxy()
                                                        .setLastUpdatedLabel(label);
                                            }
                                        },
                                        time, isPull
                                );
                    }

                    @Override
                    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

                        int isPull = 1;// 没有本地数据时，以当前时间从服务器拉取
                        // If products is empty, get(-1) throws IndexOutOfBoundsException, the
                        // general catch takes it, and this current time is sent.
                        long time = TimeUtils.getCurrentTimeInMillSeconds();
                        try {
                            // The last row is always a product row of the last order that had
                            // products, and it carries that order's create time.
                            time = TimeUtils.getTimeInSecondsAccount(products
                                    .get(products.size() - 1).getCreate_on());
                        } catch (ParseException e) {
                            Logger.error("order create time format error : " + products.get(products.size() - 1).getCreate_on());
                        } catch (Exception e) {
                        }
                        // Pull-up shows no last-updated text.
                        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel("");
                        ContextMgr
                                .getService(IAccountMgr.class)
                                .getMyOrderFromWeb(queryOrderResult, time, isPull);
                    }
                });
    }

    /**
     * Pull-up passes this callback directly; pull-down wraps it so the refresh time is saved after
     * the rows are rebuilt.
     */
    private final IAccountMgr.QueryOrderDetailResult queryOrderResult = new IAccountMgr.QueryOrderDetailResult() {



        @Override
        public void onResult(List<Transaction> user) {
            initOrderData(user);
        }
    };

    /**
     * 关闭自己
     */
    @OnClick(R.id.deal_title_back)
    public void onClick(View v) {
        // Only the back button is bound here; it closes the screen.
        switch (v.getId()) {
            case R.id.deal_title_back:
                finish();
                break;
        }
    }

    /**
     * Example: an order of type 5 with money 30, balance 100 and products priced 10 and 20 gives a
     * header row, then rows with balance 100+(30-10)=120 and 100+(20-20)=100.
     */
    private void initOrderData(List<Transaction> orderdetails) {
        final LinkedList<String> mListItems = new LinkedList<String>();
        // Cleared before the null check, so a null or empty result leaves the list empty and the
        // adapter is told to redraw it.
        products.clear();
        // 订单列表
        List<Transaction> orders_en = orderdetails;

        // 处理订单数据，转成Product列表
        if (orders_en != null && orders_en.size() != 0) {

            for (Transaction order : orders_en) {

                List<Product> temp_products = order.getProducts();

                // 生成时间标签
                if (temp_products != null && temp_products.size() > 0) {
                    // Only orders with at least one product get a header. Orders without products
                    // add no rows at all.
                    Product product = new Product();
                    product.setTime_label(true);
                    product.setCreate_on(order.getCreate_on());
                    products.add(product);
                }

                // Type 10 is the case the adapter labels as incoming; its amount starts negated.
                // Example: amount 50 and one product of 50 gives -50+50=0, so that row shows the
                // order balance.
                double accounts = order.getMoney_amount();

                if (order.getTypes() == 10) {
                    accounts = -accounts;
                }

                // 生成购买项目
                for (int i = 0; temp_products != null && i < temp_products.size(); i++) {
                    Product product = new Product();
                    product.setAppid(temp_products.get(i).getAppid());
                    product.setCreate_on(order.getCreate_on());
                    product.setMoney_amount(order.getMoney_amount());
                    product.setMoney_type(order.getMoney_type());
                    product.setOrder_batch(order.getOrder_batch());
                    product.setPkid(order.getPkid());
                    product.setProduct_name(temp_products.get(i).getProduct_name());
                    product.setProduct_price(temp_products.get(i).getProduct_price());

                    if (order.getTypes() == 10) {
                        accounts += order.getProducts().get(i).getProduct_price();
                    } else if (order.getProducts().get(i).getProduct_price() > order.getMoney_amount()) {
                        accounts -= order.getMoney_amount();
                    } else {
                        accounts -= order.getProducts().get(i).getProduct_price();
                    }
                    // The running value carries over from product to product within the order and
                    // restarts with the next order.
                    product.setBalance(order.getBalance() + accounts);

                    product.setTypes(order.getTypes());
                    products.add(product);
                }

                // 得到订单批次号列表
                mListItems.add(order.getOrder_batch());
            }
        }
        if (products != null && products.size() != 0) {
            // Only hidden here, never shown again from this method.
            findViewById(R.id.deal_no_record).setVisibility(View.GONE);
        }

        // This passes the same list object the adapter may already hold, and the adapter redraws.
        adapters.setOrderDetails(products);
        // Called after every load, so either pull's animation ends once its result arrives.
        refreshListView.onRefreshComplete();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Page statistics are keyed by the simple class name and paired with onPageEnd in onPause.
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
