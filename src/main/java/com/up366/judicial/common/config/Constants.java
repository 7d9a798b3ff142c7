/*
 * Holds shared fixed codes: string result codes 0, 1 and 2, negative int failure codes, results
 * where 1 means success and 2 failure, and recharge target types 1, 2 and 6.
 */
package com.up366.judicial.common.config;

public class Constants {

    public static final String SUCCSE_CODE = "0";
    public static final String ERROR_CALL_CODE = "1";// 调用失败
    public static final String ERROR_PARAM_CODE = "2";// 参数失败


    public static final String CHECK_FILE = "checkFile";//校验码


    public static final int FAIL_ONERRORINTHREAD = -100;
    public static final int FAIL_GET_SERVICENAME = -101;
    public static final int FAIL_NETWORK = -201;


    public static final int RECHARGE_RESULT_SUCCESS = 1;//充值结果
    public static final int RECHARGE_RESULT_FAIL = 2;
    public static final int BUY_RESULT_SUCCESS = 1;//购买结果
    public static final int BUY_RESULT_FAIL = 2;

    public static final int RECHARGE_FLIPBOOK = 1;// 充值电子书
    public static final int RECHARGE_VCOURSE = 2;// 充值微课
    public static final int RECHARGE_USERINFO = 6;// 充值个人账户


}
