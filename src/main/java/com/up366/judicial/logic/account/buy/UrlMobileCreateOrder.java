/*
 * fastjson target for the create-order call. The outer class only wraps a CreateOrder, which holds
 * the status code, the info text, the batchId, the total price, the account balance and the
 * product and coupon lists that are shown before payment.
 */
package com.up366.judicial.logic.account.buy;

import com.up366.judicial.db.model.mine.Coupon;
import com.up366.judicial.db.model.mine.Product;

import java.util.List;

/**
 * The getMobileCreateOrderUrl response parsed by fastjson. Its "result" holds the order: code 1
 * is a new order to confirm, 0 means the product is already bought; BuyMgr uses -100 for a
 * network failure and -101 for a missing service address.
 */
public class UrlMobileCreateOrder {

    private CreateOrder result;

    public CreateOrder getResult() {
        return result;
    }

    public void setResult(CreateOrder result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "UrlMobileCreateOrder [result=" + result + "]";
    }

    /**
     * A non-static inner class, so every instance is tied to an enclosing UrlMobileCreateOrder;
     * building one by hand needs an outer instance, as in outer.new CreateOrder(), unlike the
     * static nested result classes in the other responses.
     */
    public class CreateOrder {
        /**
         * A plain int, so a response without a code reads as 0, which is the value meaning the
         * product is already bought.
         */
        private int code;
        private String info;
        private String batchId;
        /**
         * totalprice and balance are doubles, so sums drift, for example 0.1 + 0.2 gives
         * 0.30000000000000004; round before display or before comparing the total with the
         * balance.
         */
        private double totalprice;
        private double balance;
        private List<Product> products;
        /**
         * Either list stays null when its key is missing, so check for null before iterating.
         */
        private List<Coupon> coupons;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public String getBatchId() {
            return batchId;
        }

        public void setBatchId(String batchId) {
            this.batchId = batchId;
        }

        public double getTotalprice() {
            return totalprice;
        }

        public void setTotalprice(double totalprice) {
            this.totalprice = totalprice;
        }

        public double getBalance() {
            return balance;
        }

        public void setBalance(double balance) {
            this.balance = balance;
        }

        public List<Product> getProducts() {
            return products;
        }

        public void setProducts(List<Product> products) {
            this.products = products;
        }

        public List<Coupon> getCoupons() {
            return coupons;
        }

        public void setCoupons(List<Coupon> coupons) {
            this.coupons = coupons;
        }

        @Override
        public String toString() {
            return "CreateOrder [code=" + code + ", info=" + info + ", batchId=" + batchId
                    + ", totalprice=" + totalprice + ", balance=" + balance
                    + ", products=" + products + ", coupons=" + coupons + "]";
        }
    }

}
