/*
 * Holds an int reason for a failed login, meant to be 1 (wrong info) or 2 (service error). The
 * constructor takes any int without checking it.
 */
package com.up366.judicial.common.bus;

public class LoginFailedEvent {
    public static final int LOGIN_FAILED_WRONG_INFO = 1;
    public static final int LOGIN_FAILED_SERVICE_ERROR = 2;
    private int authFailedReasonKey = LOGIN_FAILED_WRONG_INFO;//登录不成功的原因

    public LoginFailedEvent(int authFailedReasonKey) {
        this.authFailedReasonKey = authFailedReasonKey;
    }

    public int getAuthFailedReasonKey() {
        return authFailedReasonKey;
    }
}
