package com.up366.judicial.logic.mine.register;

import com.up366.judicial.model.ResultInfo;

/**
 * The getForgetpwdCheckcode response parsed by fastjson. When the code is 0 its "result" also
 * carries the accessToken that signs the following password update.
 */
public class UrlForgetpwdCheckcode {

    private CheckResult result;

    public CheckResult getResult() {
        return result;
    }

    public void setResult(CheckResult result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "UrlForgetpwdCheckcode [result=" + result + "]";
    }

    public static class CheckResult extends ResultInfo {

        private static final long serialVersionUID = -1207361395247150637L;

        private String accessToken;

        public String getAccessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        @Override
        public String toString() {
            return "CheckResult [code=" + getCode() + ", info=" + getInfo() + "]";
        }
    }

}
