/*
 * Maps a product to the products table, storing only its key pid and the pkid, appid,
 * product_price and product_name columns. The other fields are marked Transient, so they live only
 * in memory; they hold order values such as payment amount, balance and batch, which Transaction
 * stores in same-named columns. Transaction loads its products by matching this pkid column
 * against its own pkid, so pkid links a product row to one order row.
 */
package com.up366.judicial.db.model.mine;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;

import java.io.Serializable;

/**
 * 产品信息实体类
 *
 */
@Table(name = "products")
public class Product implements Serializable {

    /**
     * Fixed serialization id, so saved objects are read back as long as later changes stay
     * compatible.
     */
    private static final long serialVersionUID = -2768503166349466112L;

    /**
     * Service-provider ids are kept as strings, so spid must be compared with equals, and the
     * leading zeros of DEFAULT_SPID are part of the value.
     */
    public static final String DEFAULT_SPID = "0001";
    public static final String FLIPBOOK_SPID = "9";
    public static final String VCOURSE_SPID = "10";

    /**
     * Primary key set by the app; with NoAutoIncrement nothing assigns it on save.
     */
    @Id(column = "pid")
    @NoAutoIncrement
    private String pid;
    /**
     * Not unique here: several products can share one pkid, which is how one transaction gathers a
     * list of them.
     */
    @Column(column = "pkid")
    private int pkid;
    @Column(column = "appid")
    private int appid;
    @Column(column = "product_price")
    private double product_price;
    @Column(column = "product_name")
    private String product_name;// 产品名称
    @Transient
    private String create_on;// 开通时间
    @Transient
    private double money_amount;// 支付金额
    @Transient
    private String money_type;
    @Transient
    private int types;
    @Transient
    private String order_batch;// 批次
    @Transient
    private double balance;// 余额
    @Transient
    private int productId;// 产品id
    @Transient
    private String spid;
    /**
     * Has no annotation, unlike product_name, which is a separate field that also holds a name;
     * setProductName and setProduct_name do not affect each other.
     */
    private String productName;
    /**
     * A Boolean object, not a primitive: it starts as false, but setTime_label(null) makes
     * getTime_label return null, so callers that unbox it need a null check.
     */
    @Transient
    private Boolean time_label = false;

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getCreate_on() {
        return create_on;
    }

    public void setCreate_on(String create_on) {
        this.create_on = create_on;
    }

    public double getMoney_amount() {
        return money_amount;
    }

    public void setMoney_amount(double money_amount) {
        this.money_amount = money_amount;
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

    public double getBalance() {
        return balance;
    }

    public void setBalance(double balance) {
        this.balance = balance;
    }

    public Boolean getTime_label() {
        return time_label;
    }

    public void setTime_label(Boolean time_label) {
        this.time_label = time_label;
    }

    public int getPkid() {
        return pkid;
    }

    public void setPkid(int pkid) {
        this.pkid = pkid;
    }

    public int getAppid() {
        return appid;
    }

    public void setAppid(int appid) {
        this.appid = appid;
    }

    public double getProduct_price() {
        return product_price;
    }

    public void setProduct_price(double product_price) {
        this.product_price = product_price;
    }

    public String getProduct_name() {
        return product_name;
    }

    public void setProduct_name(String product_name) {
        this.product_name = product_name;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public String getSpid() {
        return spid;
    }

    public void setSpid(String spid) {
        this.spid = spid;
    }

    @Override
    public String toString() {
        // Prints both name fields, product_name and productName, along with the transient fields.
        return "Product [pid=" + pid + ", pkid=" + pkid + ", appid=" + appid
                + ", product_price=" + product_price + ", product_name="
                + product_name + ", create_on=" + create_on
                + ", money_amount=" + money_amount + ", money_type="
                + money_type + ", types=" + types + ", order_batch="
                + order_batch + ", balance=" + balance + ", productId="
                + productId + ", spid=" + spid + ", productName="
                + productName + ", time_label=" + time_label + "]";
    }

}
