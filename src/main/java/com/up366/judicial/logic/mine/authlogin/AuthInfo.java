/*
 * Holds one account's login state in memory: the user name and password, whether the server
 * accepted them, the remember-password choice and the access token. The setters are protected, so
 * only this package and subclasses change it, while AuthMgr loads it from storage and updates it
 * as logins succeed or fail.
 */
package com.up366.judicial.logic.mine.authlogin;

import com.up366.common.utils.StringUtils;

public class AuthInfo {
    private String userName = "";
    private String password = "";
    private boolean authed = false;
    private boolean rememberPassword = true;
    private String accessToken = "";

    public String getUserName() {
        return userName;
    }

    /**
     * Null is stored as an empty string, so getUserName never returns null.
     */
    protected void setUserName(String userName) {
        if(null == userName){
            this.userName = "";
        }else{
            this.userName = userName;
        }
    }

    public String getPassword() {
        return password;
    }

    protected void setPassword(String password) {
        if(null == password){
            this.password = "";
        }else{
            this.password = password;
        }
    }

    public boolean isAuthed() {
        return authed;
    }

    protected void setAuthed(boolean authed) {
        this.authed = authed;
    }

    /**
     * AuthMgr uses this to tell whether the credentials changed and to drop login responses for a
     * different pair.
     */
    public boolean isSame(String userName, String password) {
        return StringUtils.isEqualCaseSensitive(userName, this.userName) &&
                StringUtils.isEqualCaseSensitive(password, this.password);
    }

    public boolean isRememberPassword() {
        return rememberPassword;
    }

    protected void setRememberPassword(boolean rememberPassword) {
        this.rememberPassword = rememberPassword;
    }

    public String getAccessToken() {
        return accessToken;
    }

    protected void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
