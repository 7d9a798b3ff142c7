/*
 * Serializable amount-and-batch holder that RechargeActivity fills and passes to
 * WebRechargeActivity under the extra key "rechargeInfo".
 */
package com.up366.judicial.ui.account.recharge;

import java.io.Serializable;

/*
充值信息Bean
 */
public class RechargeInfo implements Serializable {
    private static final long serialVersionUID = -7580400460935069282L;
    //充值金额
    private double money;
    private String batchid;

    public RechargeInfo() {
    }

    public RechargeInfo(double money, String batchid) {
        this.money = money;
        this.batchid = batchid;
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public String getBatchid() {
        return batchid;
    }

    public void setBatchid(String batchid) {
        this.batchid = batchid;
    }

    /**
     * Rounds up before truncating, so 0.01 gives 1 and 5.0 stays 5; both activities show, log or
     * send this value.
     */
    public int getMoneyUp() {
        return (int) Math.ceil(money);
    }

}
