/*
 * Maps one coupon row of the coupons table to a plain object through xUtils annotations, with a
 * getter and setter per column and a toString that prints every column. The coupon number is the
 * primary key and is set by the app rather than generated. The class also holds record-type codes
 * and a shared code-to-name map, which is filled once when the class loads; no method in this
 * class reads them.
 */
package com.up366.judicial.db.model.mine;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;

import java.util.HashMap;
import java.util.Map;

/**
 * 优惠券实体类
 *
 */
@Table(name = "coupons")
public class Coupon {

    public static int NO_USE = 0;
    public static int HAS_USE = 1;
    public static int HAS_PERIOD = 2;

    /**
     * Splits the record-type codes below into two ranges: codes 1 through 6 lie under it, and 1001
     * and 1002 lie above it.
     */
    public static final int RECORDER_DIVIDING_LINE = 1000;

    public static final int RECORDER_TYPE_LOGIN = 3;
    public static final int RECORDER_TYPE_LOGOUT = 4;
    public static final int RECORDER_TYPE_DOWNLOAD_CHAPTER = 5;
    public static final int RECORDER_TYPE_OPEN_BOOK = 6;
    public static final int RECORDER_TYPE_ENTER_BOOKSHELF = 1;
    public static final int RECORDER_TYPE_OPEN_EXERCISE = 2;

    public static final int RECORDER_TYPE_ACCOUNT_BUY = 1001;
    public static final int VOUCHER = 1002;

    /**
     * Shared by every caller and filled only by the static block below; HashMap.get returns null
     * for any code the map lacks.
     */
    public static final Map<Integer, String> RECORDER_NAME = new HashMap<Integer, String>();

    /**
     * Primary key column; with NoAutoIncrement the database does not assign it, so the caller must
     * set couponid before saving.
     */
    @Id(column = "couponid")
    @NoAutoIncrement
    private String couponid;// 优惠券号
    @Column(column = "money")
    private double money;// 优惠券面值
    @Column(column = "validtime")
    private long validtime;// 生效时间
    /**
     * Validity bounds and use time are stored as long values and stay 0 when their setter is never
     * called.
     */
    @Column(column = "invalidtime")
    private long invalidtime;// 失效时间
    @Column(column = "usetime")
    private long usetime;// 使用时间
    @Column(column = "useordernum")
    private String useordernum;// 使用订单号
    @Column(column = "useprice")
    private double useprice;// 使用价格
    @Column(column = "usestatus")
    private int usestatus; // 优惠券使用状态
    @Column(column = "usespname")
    private String usespname;// 使用SP名称
    @Column(column = "useproductname")
    private String useproductname;// 使用产品名称

    static {
        /** 记录类型对应的名称 */
        RECORDER_NAME.put(RECORDER_TYPE_LOGIN, "登录");
        // Only five of the eight record types get a name: OPEN_BOOK (6), ACCOUNT_BUY (1001) and
        // VOUCHER (1002) are left out, so RECORDER_NAME.get(6) returns null.
        RECORDER_NAME.put(RECORDER_TYPE_LOGOUT, "注销");
        RECORDER_NAME.put(RECORDER_TYPE_OPEN_EXERCISE, "打开练习");
        RECORDER_NAME.put(RECORDER_TYPE_DOWNLOAD_CHAPTER, "下载试卷");
        RECORDER_NAME.put(RECORDER_TYPE_ENTER_BOOKSHELF, "进入书架");
    }

    public double getMoney() {
        return money;
    }

    public void setMoney(double money) {
        this.money = money;
    }

    public String getCouponid() {
        return couponid;
    }

    public void setCouponid(String couponid) {
        this.couponid = couponid;
    }

    public long getValidtime() {
        return validtime;
    }

    public void setValidtime(long validtime) {
        this.validtime = validtime;
    }

    public long getInvalidtime() {
        return invalidtime;
    }

    public void setInvalidtime(long invalidtime) {
        this.invalidtime = invalidtime;
    }

    public long getUsetime() {
        return usetime;
    }

    public void setUsetime(long usetime) {
        this.usetime = usetime;
    }

    public String getUseordernum() {
        return useordernum;
    }

    public void setUseordernum(String useordernum) {
        this.useordernum = useordernum;
    }

    public double getUseprice() {
        return useprice;
    }

    public void setUseprice(double useprice) {
        this.useprice = useprice;
    }

    public int getUsestatus() {
        return usestatus;
    }

    public void setUsestatus(int usestatus) {
        this.usestatus = usestatus;
    }

    public String getUsespname() {
        return usespname;
    }

    public void setUsespname(String usespname) {
        this.usespname = usespname;
    }

    public String getUseproductname() {
        return useproductname;
    }

    public void setUseproductname(String useproductname) {
        this.useproductname = useproductname;
    }

    @Override
    public String toString() {
        // Labels the output Coupons and lists money before couponid, unlike the field order;
        // doubles print in Java's default form, so 12.5 shows as 12.5 and 10 as 10.0.
        return "Coupons [money=" + money + ", couponid=" + couponid
                + ", validtime=" + validtime + ", invalidtime=" + invalidtime
                + ", usetime=" + usetime + ", useordernum=" + useordernum
                + ", useprice=" + useprice + ", usestatus=" + usestatus
                + ", usespname=" + usespname + ", useproductname="
                + useproductname + "]";
    }
}
