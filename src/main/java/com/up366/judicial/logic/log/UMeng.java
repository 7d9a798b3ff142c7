/*
 * Static helpers that report analytics events to Umeng's MobclickAgent, using the event id strings
 * defined here. A separate purchase logger sends its data to the app's own StatisticMgr instead.
 * The three event methods share one cached Context, which the first of them to run fetches from
 * Up366Application, so no setup call is needed before reporting.
 */
package com.up366.judicial.logic.log;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.up366.common.utils.JsonUtils;
import com.up366.judicial.Up366Application;
import com.up366.judicial.logic.statistic.StatisticMgr;

import java.util.HashMap;
import java.util.Map;

public class UMeng {
    /**
     * Shared by newEvent and newEventValue; it stays null until the first event is reported and is
     * then reused for every later call.
     */
    private static Context context = null;

    /**
     * Each constant is an event id meant for the eventId parameter; the string value is what gets
     * reported, so changing one reports the event under a different id.
     */
    public static final String LOGIN = "login";
    public static final String LOGIN_SUCCESS = "login_success";
    public static final String LOGIN_FAILED = "login_failed";
    public static final String REGISTER = "register";
    public static final String REGISTER_SUCCESS = "register_success";
    public static final String REGISTER_FAILED = "register_failed";
    public static final String LOGIN_ME = "login_me";
    public static final String REGISTER_ME = "register_me";
    public static final String LOGIN_BOOK = "login_book";
    public static final String REGISTER_BOOK = "register_book";

    public static final String BOOK = "book";
    public static final String CLICK_BOOK = "click_book";
    public static final String CLICK_SUBJECT = "click_subject";
    public static final String CLICK_SUBJECT_TAG = "click_subject_tag";
    public static final String BUY_BOOK_SUCCESS = "buy_book_success";
    public static final String CLICK_CHAPTER = "click_chapter";
    public static final String ENTER_SYXY = "enter_syxy";
    public static final String CLICK_BUY_BOOK = "click_buy_book";
    public static final String VIEW_TEXT = "view_text";
    public static final String CLICK_NEXT_CHAPTER = "click_next_chapter";
    public static final String CLICK_BACK_CATALOG = "click_back_catalog";
    public static final String DO_ANSWER = "do_answer";
    public static final String DO_BLANK_ANSWER = "do_blank_answer";
    public static final String VIEW_ANSWER = "view_answer";
    public static final String BIG_AUDIO = "big_audio";
    public static final String BIG_AUDIO_PLAY = "big_audio_play";
    public static final String BIG_AUDIO_PAUSE = "big_audio_pause";
    public static final String BIG_AUDIO_LAST = "big_audio_last";
    public static final String BIG_AUDIO_NEXT = "big_audio_next";
    public static final String SMALL_AUDIO = "small_audio";
    public static final String SMALL_AUDIO_PLAY = "small_audio_play";
    public static final String SMALL_AUDIO_PAUSE = "small_audio_pause";

    public static final String CLICK_COURSE_ITEM = "click_course_item";
    public static final String CLICK_VIEW_COURSE = "click_view_course";
    public static final String CLICK_EDIT_COURSE_BUTTON = "click_edit_course_button";
    public static final String CLICK_DELETE_COURSE_BUTTON = "click_delete_course_button";
    public static final String CLICK_BUY_COURSE = "click_buy_course";
    public static final String CLICK_DOWNLOAD_COURSE = "click_download_course";
    public static final String BUY_COURSE_SUCCESS = "buy_course_success";
    public static final String WATCH_COURSE = "watch_course";
    public static final String SELECT_COURSE = "select_course";

    public static final String USER_INFO = "user_info";
    public static final String USER_PHOTO = "user_photo";
    public static final String USER_CHANGE_CLASS = "user_change_class";
    public static final String USER_FIND_CLASS = "user_find_class";
    public static final String USER_FIND_CLASS_YES = "user_find_class_yes";
    public static final String USER_FIND_CLASS_NO = "user_find_class_no";
    public static final String USER_PHOTO_SUCCESS = "user_photo_success";
    public static final String USER_PHOTO_FAILED = "user_photo_failed";
    public static final String USER_MESSAGE_CENTER = "user_message_center";
    public static final String USER_MY_VOUCHER = "user_my_voucher";
    public static final String CLICK_RECHARGE_BUTTON = "click_recharge_button";
    public static final String RECHARGE_SUCCESS = "recharge_success";

    public static final String UPDATE_TIP = "update_tip";
    public static final String UPDATE_CLICK= "update_click";
    public static final String UPDATE_DOWNLOAD = "update_download";
    public static final String UPDATE_DOWNLOAD_SUCCESS = "update_download_success";

    /**
     * Counts one occurrence of eventId with no attributes.
     */
    public static void newEvent(String eventId) {
        if (null == context) {
            context = Up366Application.getGlobalContext();
        }
        MobclickAgent.onEvent(context, eventId);
    }

    /**
     * Same as newEvent(String), but attaches the map's key/value pairs as event attributes.
     */
    public static void newEvent(String eventId, Map<String, String> map) {
        if (null == context) {
            context = Up366Application.getGlobalContext();
        }
        MobclickAgent.onEvent(context, eventId, map);
    }

    /**
     * Reports eventId with its attributes and the number du through onEventValue, so the event
     * carries a numeric value as well as a count.
     */
    public static void newEventValue(String eventId, Map<String, String> map, int du) {
        if (null == context) {
            context = Up366Application.getGlobalContext();
        }
        MobclickAgent.onEventValue(context, eventId, map, du);
    }

    /**
     * Does not call MobclickAgent: it adds the amount to the attribute map, serializes the map
     * with JsonUtils.toJsonArray and hands the result to StatisticMgr under statisticMgrId.
     */
    public static void buyLog(int statisticMgrId, Map<String, String> map, double amount) {
        // A null map is replaced by a new one so the amount is still recorded; a non-null map is
        // changed in place, so the caller sees the added entry.
        if (map == null) {
            map = new HashMap<>();
        }
        // String.valueOf(double) formats the amount, so 30 is stored as "30.0"; an existing
        // "amount" entry is overwritten.
        map.put("amount", String.valueOf(amount));
        StatisticMgr.getInstance().logAppEnterInto(statisticMgrId, JsonUtils.toJsonArray(map));
    }
}
