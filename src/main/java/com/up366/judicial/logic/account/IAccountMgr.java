/*
 * Declares the account operations and three callback types: the web calls deliver balance, coupons
 * and transactions through the callbacks, while the local methods return stored balance,
 * transactions or coupons directly.
 */
package com.up366.judicial.logic.account;

import com.up366.judicial.db.model.mine.Coupon;
import com.up366.judicial.db.model.mine.Transaction;

import java.util.List;

public interface IAccountMgr {
    //net

    void getMyAccountFromWeb(IAccountResult result);

    void getMyVoucherFromWeb(QueryCouponsInfoResult result);

    void getMyOrderFromWeb(QueryOrderDetailResult result ,long stime,int vetorflag);

    double getMyAccountFromPre();

    List<Transaction> loadMyAccountRecoderFromLocal();

    List<Coupon> loadMyVoucherFromLocal();

    public interface QueryOrderDetailResult {
        void onResult(List<Transaction> orderList);
    }

    public interface IAccountResult {
        void onResult(double  currentBalance);
    }

    //查询代金卷信息的接口
    public interface QueryCouponsInfoResult {
        void onResult(List<Coupon> couponList);
    }
}
