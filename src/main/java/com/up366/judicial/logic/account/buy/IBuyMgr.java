package com.up366.judicial.logic.account.buy;

import com.up366.judicial.db.model.mine.Product;

public interface IBuyMgr {
    //add product net
    public void addProductToOrder(Product product, OrderResult result);

    //add product net
    public void addProductToOrder(String batchId, OrderResult result);

    /**
     * coupons goes out as the coupons parameter. Code -100 means there is no address or the request
     * failed.
     */
    public void payProduct(String batchId,String coupons,PayResult payResult);

    public interface OrderResult {
        void onResult(UrlMobileCreateOrder.CreateOrder result);
    }

    public interface PayResult{
        void onResult(UrlMobilePayOrder.PayOrder result);

    }
}
