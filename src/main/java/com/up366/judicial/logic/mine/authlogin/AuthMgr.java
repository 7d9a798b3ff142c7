/*
 * Manages login state: the constructor loads saved credentials and the student profile from two
 * private SharedPreferences files and decides whether the next login counts as automatic. login
 * and autoLogin both end in doLogin, which sends the "login" request only when the network is
 * connected. Its response handler updates the shared AuthInfo and StudentInfo, saves both and
 * posts LoginSuccessEvent or LoginFailedEvent on the event bus. logout clears the authed flag and
 * the student identity, then posts LogoutEvent.
 */
package com.up366.judicial.logic.mine.authlogin;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;
import com.up366.common.http.HttpMgr;
import com.up366.common.http.request.RequestCommon;
import com.up366.common.log.Logger;
import com.up366.common.utils.EventBusUtils;
import com.up366.common.utils.NetworkStatus;
import com.up366.judicial.Up366Application;
import com.up366.judicial.common.bus.LoginFailedEvent;
import com.up366.judicial.common.bus.LoginSuccessEvent;
import com.up366.judicial.common.bus.LogoutEvent;
import com.up366.judicial.logic.log.UMeng;
import com.up366.judicial.logic.mine.personalinfo.PersonalInfoRecoder;
import com.up366.judicial.logic.statistic.StatisticMgr;

import java.util.Map;

public class AuthMgr implements IAuthMgr {
    /**
     * LoginMethodAutoLogin picks the automatic-login statistic on success and suppresses the
     * service-error event in onErrorResponse.
     */
    private final static int LoginMethodManually = 1;
    private final static int LoginMethodAutoLogin = 2;

    /**
     * initAuthInfo and saveAuthInfo must use the same keys with the same value types, or reads
     * fall back to defaults.
     */
    private final static String AUTH_SETTING_SECTION = "com.up366.judicial.auth";
    private final static String AUTH_SETTING_USER_NAME = "userName";
    private final static String AUTH_SETTING_PASSWORD = "password";
    private final static String AUTH_SETTING_IS_AUTHED = "isAuthed";
    private final static String AUTH_SETTING_REMEMBER_PASSWORD = "rememberPassword";
    private final static String AUTH_SETTING_ACCESS_TOKEN = "accessToken";

    /**
     * The grade id is kept as a long and the other ids as ints, so each key must be read with the
     * getter matching the type it was written with, or SharedPreferences throws
     * ClassCastException.
     */
    private final static String STUDENT_SETTING_SECTION = "com.up366.judicial.student";
    private final static String STUDENT_SETTING_USER_TYPE = "userType";
    private final static String STUDENT_SETTING_SCHOOL_ID = "schoolId";
    private final static String STUDENT_SETTING_CLASS_ID = "classId";
    private final static String STUDENT_SETTING_CLASS_NAME = "className";
    private final static String STUDENT_SETTING_STUDENT_UUID = "studentUuid";
    private final static String STUDENT_SETTING_STUDENT_ID = "studentId";
    private final static String STUDENT_SETTING_STUDENT_NAME = "studentName";
    private final static String STUDENT_SETTING_GRADE_ID = "gradeid";
    private final static String STUDENT_SETTING_SCHOOL_NAME = "schoolName";

    private int loginMethod = LoginMethodManually;
    private final AuthInfo authInfo = new AuthInfo();
    /**
     * Not final because a successful login replaces it with the parsed server object, so
     * references taken earlier from getStudentInfo keep pointing to the old one.
     */
    private StudentInfo studentInfo = new StudentInfo();

    /**
     * authInfo must load first because initStudentInfo reads isAuthed. Auto-login is chosen only
     * when both flags were saved true; for example, remember false and authed true stays manual.
     */
    public AuthMgr(Context context) {
        initAuthInfo(context);
        initStudentInfo(context);
        if(authInfo.isRememberPassword() && authInfo.isAuthed()) {
            loginMethod = LoginMethodAutoLogin;
        }
    }

    private void initAuthInfo(Context context){
        SharedPreferences authSetting = context.getSharedPreferences(AUTH_SETTING_SECTION, Context.MODE_PRIVATE);
        authInfo.setUserName(authSetting.getString(AUTH_SETTING_USER_NAME, ""));
        authInfo.setPassword(authSetting.getString(AUTH_SETTING_PASSWORD, ""));
        authInfo.setAuthed(authSetting.getBoolean(AUTH_SETTING_IS_AUTHED, false));
        // Defaults to true when nothing is saved, matching the AuthInfo field default.
        authInfo.setRememberPassword(authSetting.getBoolean(AUTH_SETTING_REMEMBER_PASSWORD, true));
        authInfo.setAccessToken(authSetting.getString(AUTH_SETTING_ACCESS_TOKEN, ""));
    }

    private void initStudentInfo(Context context){
        // When not authed, the student file is not read, and the section is overwritten with the
        // fresh object's values and a student id of 0.
        if(!authInfo.isAuthed()){
            studentInfo.setStudentId(0);
            saveStudentInfo();
        }else {
            SharedPreferences studentSetting = context.getSharedPreferences(STUDENT_SETTING_SECTION, Context.MODE_PRIVATE);
            studentInfo.setUserType(studentSetting.getInt(STUDENT_SETTING_USER_TYPE, 0));
            studentInfo.setSchoolId(studentSetting.getInt(STUDENT_SETTING_SCHOOL_ID, 0));
            studentInfo.setClassId(studentSetting.getInt(STUDENT_SETTING_CLASS_ID, 0));
            studentInfo.setClassName(studentSetting.getString(STUDENT_SETTING_CLASS_NAME, ""));
            // The same placeholder uuid that doLogout writes.
            studentInfo.setStudentUuid(studentSetting.getString(STUDENT_SETTING_STUDENT_UUID, "NOT-LOGIN-USER"));
            studentInfo.setStudentId(studentSetting.getInt(STUDENT_SETTING_STUDENT_ID, 0));
            studentInfo.setStudentName(studentSetting.getString(STUDENT_SETTING_STUDENT_NAME, ""));
            studentInfo.setGradeId(studentSetting.getLong(STUDENT_SETTING_GRADE_ID, -1L));
            studentInfo.setSchoolName(studentSetting.getString(STUDENT_SETTING_SCHOOL_NAME, ""));
        }
    }

    private void saveAuthInfo(){
        // The global application context is used here instead of the constructor's, so saves work
        // after the constructor's context is gone.
        final Context context = Up366Application.getGlobalContext();
        SharedPreferences setting = context.getSharedPreferences(AUTH_SETTING_SECTION, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = setting.edit();
        edit.putString(AUTH_SETTING_USER_NAME, authInfo.getUserName());
        edit.putString(AUTH_SETTING_PASSWORD, authInfo.getPassword());
        edit.putBoolean(AUTH_SETTING_IS_AUTHED, authInfo.isAuthed());
        edit.putBoolean(AUTH_SETTING_REMEMBER_PASSWORD, authInfo.isRememberPassword());
        edit.putString(AUTH_SETTING_ACCESS_TOKEN, authInfo.getAccessToken());
        // commit writes synchronously and blocks the calling thread until the file is written.
        edit.commit();
    }

    /**
     * Mirrors remember-password into the default preferences under "pref_account_auto_login". Only
     * manuallyLogin calls it, so setRememberPassword leaves that key unchanged.
     */
    private void syncPreferenceRememberPasswordValue(){
        final Context context = Up366Application.getGlobalContext();
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = shp.edit();
        editor.putBoolean("pref_account_auto_login", authInfo.isRememberPassword());
        editor.commit();
    }

    private void saveStudentInfo(){
        final Context context = Up366Application.getGlobalContext();
        SharedPreferences setting = context.getSharedPreferences(STUDENT_SETTING_SECTION, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = setting.edit();
        edit.putInt(STUDENT_SETTING_USER_TYPE, studentInfo.getUserType());
        edit.putInt(STUDENT_SETTING_SCHOOL_ID, studentInfo.getSchoolId());
        edit.putInt(STUDENT_SETTING_CLASS_ID, studentInfo.getClassId());
        edit.putString(STUDENT_SETTING_CLASS_NAME, studentInfo.getClassName());
        edit.putString(STUDENT_SETTING_STUDENT_UUID, studentInfo.getStudentUuid());
        edit.putInt(STUDENT_SETTING_STUDENT_ID, studentInfo.getStudentId());
        edit.putString(STUDENT_SETTING_STUDENT_NAME, studentInfo.getStudentName());
        edit.putLong(STUDENT_SETTING_GRADE_ID, studentInfo.getGradeId());
        edit.putString(STUDENT_SETTING_SCHOOL_NAME, studentInfo.getSchoolName());
        edit.commit();
    }

    @Override
    public AuthInfo getAuthInfo() {
        return authInfo;
    }

    @Override
    public StudentInfo getStudentInfo() { return studentInfo; }

    /**
     * Does nothing unless both saved flags are true. loginMethod is not reset here, so after a
     * manual login a later autoLogin is still counted as manual.
     */
    @Override
    public void autoLogin() {
        if(authInfo.isRememberPassword() && authInfo.isAuthed()) {
            doLogin(authInfo.getUserName(), authInfo.getPassword());
        }
    }

    @Override
    public void login(String userName, String password, boolean rememberPassword) {
        manuallyLogin(userName, password, rememberPassword);
    }

    @Override
    public void logout() {
        doLogout();
    }

    /**
     * Saving authed as false first means the next construction neither auto-logs in nor reads the
     * student file. The user name, password and token stay stored.
     */
    private void doLogout(){
        authInfo.setAuthed(false);
        saveAuthInfo();
        studentInfo.setStudentId(0);
        studentInfo.setStudentUuid("NOT-LOGIN-USER");
        saveStudentInfo();
        EventBusUtils.post(new LogoutEvent());
    }

    /**
     * If the same pair is entered again, the authed flag is kept. If it changed, authed is cleared
     * before the request, so a failed or missing response leaves the new pair unauthed. The pair
     * is saved before sending, so it persists even when offline.
     */
    private void manuallyLogin(String userName, String password, boolean rememberPassword){
        loginMethod = LoginMethodManually;
        if(!authInfo.isSame(userName, password)) {
            authInfo.setUserName(userName);
            authInfo.setPassword(password);
            authInfo.setAuthed(false);
        }
        authInfo.setRememberPassword(rememberPassword);
        syncPreferenceRememberPasswordValue();
        saveAuthInfo();
        doLogin(userName, password);
    }

    /**
     * When offline, nothing is sent and no event is posted, so listeners get neither success nor
     * failure.
     */
    private void doLogin(final String userName, final String password){
        UMeng.newEvent("login");
        if(NetworkStatus.isConnected()) {
                HttpMgr.getString("login", new RequestCommon<UrlStudentInfo>() {
                    @Override
                    public void initParams(Map<String, String> params) {
                        params.put("username", userName);
                        params.put("password", password);
                        params.put("appid", "3");
                        params.put("clientid", PushManager.getInstance().getClientid(Up366Application.getGlobalContext()));
                    }
                    @Override
                    public UrlStudentInfo hanleResponse(String response) {
                        // drop responses that belong to a login for different credentials
                        if(!authInfo.isSame(userName, password)){
                            Logger.error("login result for user:" + userName + ", but auth user is:" + authInfo.getUserName() + ", this response was dropped");
                        }else {
                            // A result code of 0 means success, and any other code is treated as
                            // wrong credentials.
                            UrlStudentInfo studentInfoUrl = JSON.parseObject(response, UrlStudentInfo.class);
                            StudentInfo student = studentInfoUrl.getStudent();
                            UrlStudentInfo.LoginResult result = studentInfoUrl.getResult();
                            int code = result.getCode();
                            Logger.debug("code:" + code);
                            if (0 != code) {
                                UMeng.newEvent("login_failed");
                                // Only the in-memory flag is cleared here; the stored flag keeps
                                // its last saved value until the next save.
                                authInfo.setAuthed(false);
                                EventBusUtils.post(new LoginFailedEvent(LoginFailedEvent.LOGIN_FAILED_WRONG_INFO));
                            } else {
                                UMeng.newEvent("login_success");
                                authInfo.setAccessToken(student.getAccessToken());
                                authInfo.setAuthed(true);
                                AuthMgr.this.studentInfo = student;
                                if(AuthMgr.this.loginMethod == AuthMgr.LoginMethodAutoLogin) {
                                    StatisticMgr.getInstance().logAppEnterInto(StatisticMgr.LOG_LOGIN_AUTO, "");
                                } else {
                                    StatisticMgr.getInstance().logAppEnterInto(StatisticMgr.LOG_LOGIN_MANUALLY, "");
                                }
                                // Both sections are saved before the success event is posted, so
                                // the stored state already matches when the event goes out.
                                saveAuthInfo();
                                saveStudentInfo();
                                EventBusUtils.post(new LoginSuccessEvent());
                                PersonalInfoRecoder.initUserInfo();
                            }
                        }
                        // Results reach callers through the shared fields and the event bus, not
                        // through this return value.
                        return null;
                    }

                    @Override
                    public void onErrorResponse(JSONObject error) {
                        // Service errors are reported only for manual logins, so a failed
                        // auto-login produces no event.
                        if(LoginMethodManually == AuthMgr.this.loginMethod) {
                            EventBusUtils.post(new LoginFailedEvent(LoginFailedEvent.LOGIN_FAILED_SERVICE_ERROR));
                        }
                    }
                });
        }
    }

    /**
     * Saves the auth section but does not update "pref_account_auto_login".
     */
    @Override
    public void setRememberPassword(boolean rememberPassword) {
        authInfo.setRememberPassword(rememberPassword);
        saveAuthInfo();
    }

    /**
     * Only the grade key is rewritten, leaving the rest of the student section as stored.
     */
    @Override
    public void updateStudentGradeId(long gradeId) {
        studentInfo.setGradeId(gradeId);
        final Context context = Up366Application.getGlobalContext();
        SharedPreferences setting = context.getSharedPreferences(STUDENT_SETTING_SECTION, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = setting.edit();
        edit.putLong(STUDENT_SETTING_GRADE_ID, gradeId);
        edit.commit();
    }

    /**
     * Sets authed and remember to true in memory so that autoLogin's check passes. Nothing is
     * saved until the login succeeds, and when offline authed stays true in memory without a
     * server check.
     */
    @Override
    public void autoLoginAfterRegister(String userName, String pwd, String studentName) {
        authInfo.setUserName(userName);
        authInfo.setRememberPassword(true);
        authInfo.setPassword(pwd);
        authInfo.setAuthed(true);
        studentInfo.setStudentName(studentName);
        autoLogin();
    }

    /**
     * Rewrites the whole student section, including fields not changed here.
     */
    @Override
    public void changeClass(String schoolName, String className) {
        studentInfo.setSchoolName(schoolName);
        studentInfo.setClassName(className);
        saveStudentInfo();
    }
}
