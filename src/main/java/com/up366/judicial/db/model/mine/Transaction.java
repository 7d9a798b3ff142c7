/*
 * Maps one order of the accounttransactioninfo table, keyed by an app-assigned int pkid, with
 * columns for amount, balance, creation time, money type, order type and batch. Its products list
 * is not a column: xUtils fills it when the order is read, with the Product rows whose pkid column
 * equals this order's pkid.
 */
package com.up366.judicial.db.model.mine;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Finder;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;

import java.util.List;

/**
 * 
 * 订单实体类
 * 
 */
@Table(name = "accounttransactioninfo")
public class Transaction {

    /**
     * The only named order-type value in this class; no other value of types has a constant here.
     */
    public final static int ORDER_TYPE_IN = 10;

    @Id(column = "pkid")
    @NoAutoIncrement
    private int pkid;
    @Column(column = "money_amount")
    private double money_amount;// 支付金额
    @Column(column = "balance")
    private double balance;// 余额
    @Column(column = "create_on")
    private String create_on;// 订单创建时间
    @Column(column = "money_type")
    private String money_type;
    @Column(column = "types")
    private int types;// 订单类型
    @Column(column = "order_batch")
    private String order_batch;// 批次
    /**
     * targetColumn names the Product column and valueColumn names this table's column, so the list
     * holds every Product row whose pkid equals this order's pkid.
     */
    @Finder(targetColumn = "pkid", valueColumn = "pkid")
    private List<Product> products;

    public double getMoney_amount() {
        return money_amount;
    }

    public void setMoney_amount(double money_amount) {
        this.money_amount = money_amount;
    }

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public int getPkid() {
        return pkid;
    }

    public void setPkid(int pkid) {
        this.pkid = pkid;
    }

    public String getCreate_on() {
        return create_on;
    }

    public void setCreate_on(String create_on) {
        this.create_on = create_on;
    }

    public String getMoney_type() {
        return money_type;
    }

    public void setMoney_type(String money_type) {
        this.money_type = money_type;
    }

    public int getTypes() {
        return types;
    }

    public void setTypes(int types) {
        this.types = types;
    }

    public String getOrder_batch() {
        return order_batch;
    }

    public void setOrder_batch(String order_batch) {
        this.order_batch = order_batch;
    }

    public List<Product> getProducts() {
        return products;
    }

    public void setProducts(List<Product> products) {
        this.products = products;
    }

    @Override
    public String toString() {
        // Labels the output OrderDetail and prints the list through each Product's toString, so
        // printing an order also prints every product in full.
        return "OrderDetail [create_on=" + create_on + ", money_amount="
                + money_amount + ", money_type=" + money_type + ", types="
                + types + ", order_batch=" + order_batch + ", balance="
                + balance + ", pkid=" + pkid + ", products=" + products
                + ", time_label=" + "]";
    }
}
