/*
 * Tracks logins on consecutive days per student in three stored day-stamp slots, and records
 * integral log entries for them. statisticLoginIntergral builds the student's preference keys and
 * passes today's midnight stamp to saveLoginIntegral. That method loads the slots into a shared
 * map and fills the first empty one. A day already stored changes nothing, and a gap restarts the
 * streak in the first slot.
 */
package com.up366.judicial.ui.mine.login;

import com.up366.common.utils.TimeUtils;
import com.up366.judicial.common.utils.PreferenceUtils;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.mine.interal.IIntegralRuleMgr;
import com.up366.judicial.logic.service.ContextMgr;

import java.util.LinkedHashMap;
import java.util.Map;

public class LoginPreference {
    private final static LoginPreference loginPreference = new LoginPreference();
    private LoginPreference() {

    }
    public static LoginPreference getInstance() {
        return loginPreference;
    }

    private final static String key_FIRST = "FIRST";
    private final static String key_SECOND = "SECOND";
    private final static String key_THIRD = "THIRD";
    static private String FIRST = "FIRST";
    static private String SECOND = "SECOND";
    static private String THIRD = "THIRD";
    private final static long V_NULL = 0;
    /**
     * The gap that stamps in neighbouring slots must have: 24*60*60 = 86400.
     */
    private final static long TIMEDIFF = 24 * 60 * 60;

    private final static String INTEGRAL_LOGIN_SECTION = "integral_login_section_";
    private static Map<String, Long> dateMap = new LinkedHashMap<String, Long>();

    public void statisticLoginIntergral() {
        final IAuthMgr authMgr = ContextMgr.getService(IAuthMgr.class);
        if (authMgr.getAuthInfo().isAuthed()) {
            String stuID = "" + authMgr.getStudentInfo().getStudentId();
            // The keys are rebuilt only when the student differs; the first call always rebuilds
            // them because FIRST starts as the bare key.
            if (!FIRST.equals(INTEGRAL_LOGIN_SECTION + stuID + "_" + key_FIRST)) {
                FIRST = INTEGRAL_LOGIN_SECTION + stuID + "_" + key_FIRST;
                SECOND = INTEGRAL_LOGIN_SECTION + stuID + "_" + key_SECOND;
                THIRD = INTEGRAL_LOGIN_SECTION + stuID + "_" + key_THIRD;
            }
            final long date = TimeUtils.getToday0DotInSeconds();
            saveLoginIntegral(date);
        }
    }

    private void saveLoginIntegral(long date) {
        // 获取preference存入的时间戳
        getPreferenceAndInitMap();

        // 检测是否已经送过积分，共尝试三次
        if (!checkOrPutMap(FIRST, date)) {
            if (!checkOrPutMap(SECOND, date)) {
                if (!checkOrPutMap(THIRD, date)) {
                    // All three slots hold earlier days, so they are cleared and today restarts
                    // the streak in FIRST, followed by an extra log code.
                    clearOldData();
                    checkOrPutMap(FIRST, date);
                    ContextMgr.getService(IIntegralRuleMgr.class).saveIntegralLog("010004");
                }
            }
        }
    }

    private void getPreferenceAndInitMap() {
        dateMap.put(FIRST, PreferenceUtils.getLong(FIRST, V_NULL));
        dateMap.put(SECOND, PreferenceUtils.getLong(SECOND, V_NULL));
        dateMap.put(THIRD, PreferenceUtils.getLong(THIRD, V_NULL));
    }

    private void mapToPrefrecences() {
        PreferenceUtils.putLong(FIRST, dateMap.get(FIRST));
        PreferenceUtils.putLong(SECOND, dateMap.get(SECOND));
        PreferenceUtils.putLong(THIRD, dateMap.get(THIRD));
    }

    /**
     * Returns true when the slot holds today or has just been filled. Example with FIRST = D: on
     * day D + 86400, SECOND is empty and the gap is exactly 86400, so today goes into SECOND. On
     * day D + 172800 the gap check fails, so the slots are cleared and today goes into FIRST.
     */
    private boolean checkOrPutMap(String Key, Long date) {
        boolean result = false;
        Long value = dateMap.get(Key);
        if (V_NULL == value) {
            if (!isContinuousLogin(Key, date)) {
                clearOldData();
                Key = FIRST;
            }
            dateMap.put(Key, date);
            mapToPrefrecences();
            ContextMgr.getService(IIntegralRuleMgr.class).saveIntegralLog("010001");
            result = true;
        } else if (value.equals(date)) {
            result = true;
        }
        return result;
    }
    private void clearOldData() {
        dateMap.put(FIRST, V_NULL);
        dateMap.put(SECOND, V_NULL);
        dateMap.put(THIRD, V_NULL);
        mapToPrefrecences();
    }
    /**
     * Compares the key by reference with the current FIRST, SECOND and THIRD fields, which are
     * what every caller passes; FIRST always counts as continuous.
     */
    private boolean isContinuousLogin(String Key, Long date) {
        return Key == FIRST ? true :
              (Key == SECOND ? date - dateMap.get(FIRST) == TIMEDIFF : Key == THIRD ? date - dateMap.get(SECOND) == TIMEDIFF : false);
    }
}
