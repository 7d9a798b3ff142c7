package com.up366.judicial.logic.mine.register;

import com.up366.judicial.model.ResultInfo;

/**
 * The getForgetpwdSendVerify response parsed by fastjson: only a "result" status, code 0 meaning
 * the verification code or reset link was sent.
 */
public class UrlGetForgetpwdSendVerify {

    private ResultInfo result;

    public ResultInfo getResult() {
        return result;
    }

    public void setResult(ResultInfo result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "UrlGetForgetpwdSendVerify [result=" + result + "]";
    }

}
