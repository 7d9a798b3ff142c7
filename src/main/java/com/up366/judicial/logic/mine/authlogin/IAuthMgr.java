/*
 * The contract AuthMgr implements: read the current AuthInfo and StudentInfo, start manual or
 * automatic logins, log out, and update stored profile fields.
 */
package com.up366.judicial.logic.mine.authlogin;

public interface IAuthMgr {
    AuthInfo getAuthInfo();

    StudentInfo getStudentInfo();

    void autoLogin();

    void login(String userName, String password, boolean rememberPassword);

    void setRememberPassword(boolean rememberPassword);

    public void updateStudentGradeId(long gradeId);

    public void logout();

    public void autoLoginAfterRegister(String userName,String pwd,String studentName);

    public void changeClass(String schoolName, String className);
}
