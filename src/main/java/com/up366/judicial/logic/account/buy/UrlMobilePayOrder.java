package com.up366.judicial.logic.account.buy;

/**
 * The getMobilePayOrderUrl response parsed by fastjson. Its "result" code 0 means paid, 1 asks to
 * show the order again; BuyMgr uses -100 for a failed request.
 */
public class UrlMobilePayOrder {

    private PayOrder result;

    public PayOrder getResult() {
        return result;
    }

    public void setResult(PayOrder result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "UrlMobilePayOrder [result=" + result + "]";
    }

    public class PayOrder {
        private int code;
        private String info;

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

        @Override
        public String toString() {
            return "PayOrder [code=" + code + ", info=" + info + "]";
        }
    }

}
