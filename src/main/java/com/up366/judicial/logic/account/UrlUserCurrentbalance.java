/*
 * Two-level fastjson target in which the outer object only wraps a BalanceResult. Its code, info
 * and balance all arrive as strings, so success is tested by comparing strings and the balance has
 * to be parsed by the caller.
 */
package com.up366.judicial.logic.account;

/**
 * The getUserCurrentbalance response parsed by fastjson. Its "result" holds the code ("0" means
 * success), the info text and the current balance in yuan.
 */
public class UrlUserCurrentbalance {

    private BalanceResult result;

    public BalanceResult getResult() {
        return result;
    }

    public void setResult(BalanceResult result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "UrlUserCurrentbalance [result=" + result + "]";
    }

    /**
     * Static nested, so it can be created without an outer instance; a missing result key leaves
     * the outer field null.
     */
    public static class BalanceResult {
        private String code;
        private String info;
        /**
         * Kept as text in yuan, and converting it, for example "12.50" to 12.5, is left to whoever
         * reads it.
         */
        private String currentbalance;

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public String getCurrentbalance() {
            return currentbalance;
        }

        public void setCurrentbalance(String currentbalance) {
            this.currentbalance = currentbalance;
        }

        @Override
        public String toString() {
            return "BalanceResult [code=" + code + ", info=" + info
                    + ", currentbalance=" + currentbalance + "]";
        }
    }

}
