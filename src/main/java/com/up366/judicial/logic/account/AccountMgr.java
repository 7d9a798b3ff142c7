/*
 * Fetches the current student's balance, coupons and transaction records from the server, stores
 * them, and reads the stored copies back. The balance goes to preferences as whole cents under a
 * key per student uuid, while coupons and transactions go into the database through BaseMgr's save
 * and find methods. Each web method checks the network first, parses and stores the reply in
 * hanleResponse, and hands the returned value to the caller's callback in onResponse. On request
 * errors the coupon and transaction calls fall back to the stored rows, which are the same reads
 * the local loaders perform.
 */
package com.up366.judicial.logic.account;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.db.sqlite.Selector;
import com.up366.common.http.HttpMgr;
import com.up366.common.http.request.RequestCommon;
import com.up366.common.log.Logger;
import com.up366.common.task.Task;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.NetworkStatus;
import com.up366.common.utils.TimeUtils;
import com.up366.judicial.common.http.HttpMgrUtils;
import com.up366.judicial.common.utils.PreferenceUtils;
import com.up366.judicial.db.model.mine.Coupon;
import com.up366.judicial.db.model.mine.Product;
import com.up366.judicial.db.model.mine.Transaction;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.service.BaseMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.logic.service.MgrFactory;

import java.util.List;
import java.util.Map;

public class AccountMgr extends BaseMgr implements IAccountMgr {

    /**
     * Key prefix; the student uuid is appended so each student keeps a separate balance, held as
     * an int count of cents.
     */
    private static final String USER_ACCOUNT = "user_account_";  //当前用户余额，以分为单位存储

    public AccountMgr(MgrFactory context) {
        super(context);
    }

    /**
     * Acts only when online and the getUserCurrentbalance address is configured; in the other
     * cases the callback is never called. A non-zero result code yields 0 and leaves the stored
     * balance unchanged.
     */
    @Override
    public void getMyAccountFromWeb(final IAccountResult result) {
        if (NetworkStatus.isConnected()) {
            if (null != HttpMgrUtils.getServiceAddress("getUserCurrentbalance")) {
                HttpMgr.getString("getUserCurrentbalance", new RequestCommon<Double>() {
                    @Override
                    public Double hanleResponse(String response) {
                        UrlUserCurrentbalance accountBalanceResult = JSON.parseObject(response, UrlUserCurrentbalance.class);
                        String code = accountBalanceResult.getResult().getCode();
                        Double account;
                        // The balance reply carries its code as a string, so it is compared with
                        // "0" rather than 0.
                        if (!code.equals("0")) {
                            Logger.error("code : " + code + " info : " + accountBalanceResult.getResult().getInfo());
                            account = 0d;
                        } else {
                            account = Double.valueOf(accountBalanceResult.getResult().getCurrentbalance());
                            // Converts to cents with +0.5 before truncating: 0.125 gives 12.5 +
                            // 0.5 = 13 cents, and 0.29, which multiplies to 28.999999999999996,
                            // still lands on 29 instead of 28.
                            saveMyAccountToPre((int) (account * 100 + 0.5));
                        }
                        return account;
                    }

                    @Override
                    public void onResponse(Double response) {
                        if (result != null) result.onResult(response);
                    }

                    @Override
                    public void onErrorResponse(JSONObject error) {
                        super.onErrorResponse(error);
                        // The error path passes HttpMgr.FAIL_NETWORK through the same balance
                        // callback, so callers must tell that value apart from a real balance.
                        if (result != null) result.onResult(HttpMgr.FAIL_NETWORK);
                    }
                });
            }
        } else {
            Logger.debug("NetworkStatus.isConnected() = " + NetworkStatus.isConnected());
        }
    }

    /**
     * Needs IAuthMgr to already hold student info, since the key is built from its uuid.
     */
    private void saveMyAccountToPre(int account) {
        IAuthMgr authMgr = this.getServiceFactory().getService(IAuthMgr.class);
        String uuid = authMgr.getStudentInfo().getStudentUuid();
        PreferenceUtils.putInt(USER_ACCOUNT + uuid, account);
    }

    @Override
    public double getMyAccountFromPre() {
        IAuthMgr authMgr = this.getServiceFactory().getService(IAuthMgr.class);
        String uuid = authMgr.getStudentInfo().getStudentUuid();
        // A missing key reads as 0; dividing by 100.0 turns a stored 1235 cents into 12.35.
        int account = PreferenceUtils.getInt(USER_ACCOUNT + uuid, 0);
        return account / 100.0;
    }

    /**
     * Offline, it reads the stored coupons and returns without calling the callback; online, the
     * server's list replaces the stored one.
     */
    @Override
    public void getMyVoucherFromWeb(final IAccountMgr.QueryCouponsInfoResult result) {
        if (!NetworkStatus.isConnected()) {
            loadMyVoucherFromLocal();
        } else {
            HttpMgr.getString("getMyCouponsUrl", new RequestCommon<List<Coupon>>() {
                @Override
                public List<Coupon> hanleResponse(String response) {
                    UrlMyCoupons accountCouponsResult = JSON.parseObject(response, UrlMyCoupons.class);
                    int code = accountCouponsResult.getResult().getCode();
                    if (code != 0) {
                        Logger.error("code : " + code + " info : " + accountCouponsResult.getResult().getInfo());
                    } else {
                        List<Coupon> list = accountCouponsResult.getList();
                        Logger.info("list------------" + list);
                        {
                            String uuid = ContextMgr.getService(IAuthMgr.class).getStudentInfo().getStudentUuid();
                            // Keeps the coupon count per student; list.size() relies on the list
                            // being present whenever the code is 0.
                            PreferenceUtils.putInt("my_coupons_count_" + uuid, list.size());
                        }
                        // Deleting before saving makes coupons the server no longer returns
                        // disappear from the table instead of lingering.
                        deleteAll(Coupon.class);//先将原来的传输全部换成新的
                        saveOrUpdateAll(list);
                    }
                    //保存代金券刷新时间
                    {
                        // The refresh time is written even when the code is non-zero and nothing
                        // was replaced.
                        String uuid = ContextMgr.getService(IAuthMgr.class).getStudentInfo().getStudentUuid();
                        PreferenceUtils.putInt("voucher_list_refresh_time_" + uuid, TimeUtils.getCurrentTimeInSeconds());
                    }
                    // Returns the table as stored, so a non-zero code hands back the previous
                    // coupons.
                    return findAll(Coupon.class);
                }

                @Override
                public void onResponse(List<Coupon> response) {
                    if (result != null) result.onResult(response);
                }

                @Override
                public void onErrorResponse(JSONObject error) {
                    // A failed or repeated request hands back the stored coupons, on the main
                    // thread: a failure arrives on Volley's thread.
                    super.onErrorResponse(error);
                    TaskUtils.getMainExecutor().post(new Task() {
                        @Override
                        public void run() {
                            if (result != null) result.onResult(loadMyVoucherFromLocal());
                        }
                    });
                }
            });
        }
    }
    /**
     * stime and vetorflag are sent unchanged; offline, the stored transactions are delivered
     * synchronously to the callback.
     */
    @Override
    public void getMyOrderFromWeb(final IAccountMgr.QueryOrderDetailResult result, final long stime, final int vetorflag) {
        if (!NetworkStatus.isConnected()) {
            if (result != null) result.onResult(loadMyAccountRecoderFromLocal());
        } else {
            HttpMgr.getString("getMyTransactionUrl", new RequestCommon<List<Transaction>>() {
                @Override
                public void initParams(Map<String, String> params) {
                    params.put("stime", String.valueOf(stime));
                    params.put("vetorflag", String.valueOf(vetorflag));
                }

                @Override
                public List<Transaction> hanleResponse(String response) {
                    UrlMyTransaction accountTransactionResult = JSON.parseObject(response, UrlMyTransaction.class);
                    String code = accountTransactionResult.getCode();
                    // Unlike the other replies, the transaction code sits at the top level rather
                    // than under a result object.
                    if (!code.equals("0")) {
                        Logger.error("AAAAA - getMyOrderFromWeb error ..." + code + "\ninfo:------------" + accountTransactionResult.getInfo());
                    } else {
                        List<Transaction> orderList = accountTransactionResult.getLists();
                        saveOrUpdateAll(orderList);
                        for (Transaction order : orderList) {
                            List<Product> list = order.getProducts();
                            int m = list.size();
                            for (int i = 0; i < m; ++i) {
                                // Each product takes its order's pkid to link it back, and a pid
                                // built from create_on followed by product_name, so the same
                                // product name under orders with different create_on values gets
                                // different pids.
                                list.get(i).setPkid(order.getPkid());
                                list.get(i).setPid(order.getCreate_on() + list.get(i).getProduct_name());
                            }
                            saveOrUpdateAll(list);
                        }
                    }
                    // Whatever the code, the caller receives every stored transaction, not only
                    // those in this reply.
                    return loadMyAccountRecoderFromLocal();
                }

                @Override
                public void onResponse(List<Transaction> response) {
                    if (result != null) result.onResult(response);
                }

                @Override
                public void onErrorResponse(JSONObject error) {
                    // A failed or repeated request hands back the stored deals, on the main thread
                    // as for the coupons.
                    super.onErrorResponse(error);
                    Logger.error("getMyTransaction onErrorResponse:" + error.toString());
                    TaskUtils.getMainExecutor().post(new Task() {
                        @Override
                        public void run() {
                            if (result != null) result.onResult(loadMyAccountRecoderFromLocal());
                        }
                    });
                }
            });
        }
    }

    @Override
    public List<Transaction> loadMyAccountRecoderFromLocal() {
        // Selector.orderBy with true sorts by create_on descending.
        return findAll(Selector.from(Transaction.class).orderBy("create_on",true));

    }

    @Override
    public List<Coupon> loadMyVoucherFromLocal() {
        return findAll(Coupon.class);
    }
}
