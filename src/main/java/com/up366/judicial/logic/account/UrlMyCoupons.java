/*
 * Plain fastjson target with a status object and a coupon list. Either field stays null when the
 * response lacks its key, so check the result before reading the list.
 */
package com.up366.judicial.logic.account;

import com.up366.judicial.db.model.mine.Coupon;
import com.up366.judicial.model.ResultInfo;

import java.util.List;

/**
 * The getMyCouponsUrl response parsed by fastjson: a "result" status and the student's coupon
 * "list".
 */
public class UrlMyCoupons {

    private ResultInfo result;
    private List<Coupon> list;

    public ResultInfo getResult() {
        return result;
    }

    public void setResult(ResultInfo result) {
        this.result = result;
    }

    public List<Coupon> getList() {
        return list;
    }

    public void setList(List<Coupon> list) {
        this.list = list;
    }

    @Override
    public String toString() {
        // Prints the list through each Coupon's own toString.
        return "UrlMyCoupons [result=" + result + ", list=" + list + "]";
    }

}
