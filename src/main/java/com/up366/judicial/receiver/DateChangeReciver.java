/*
 * Keeps a stored current time in preferences that does not follow the device clock when it is set
 * back. On each minute tick it does one of three things. It fetches server time when nothing is
 * stored yet, or when a backward clock change was seen and the network is up. It adds one minute
 * offline. Otherwise it copies the system clock. A time-changed broadcast that puts the clock
 * behind the stored value sets a flag that keeps ticks on the server or offline path until a
 * successful server fetch clears it.
 */
package com.up366.judicial.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.up366.common.http.HttpMgr;
import com.up366.common.http.request.RequestCommon;
import com.up366.common.log.Logger;
import com.up366.common.utils.NetworkStatus;
import com.up366.common.utils.TimeUtils;
import com.up366.judicial.common.utils.PreferenceUtils;

import java.text.ParseException;

/**
 * @Title: 监听时间变化．1，每分钟修改。2，时间修改时修改。
 */
public class DateChangeReciver extends BroadcastReceiver {

    private static final String TIME_KEY = "timekey";
    private static final String TIME_SET = "timeSetkey";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A stored value of 0 means no time has been saved yet.
        long time = PreferenceUtils.getLong(TIME_KEY, 0L);
        boolean timeset = PreferenceUtils.getBoolean(TIME_SET, false);
        String action = intent.getAction();
        if (Intent.ACTION_TIME_TICK.equals(action)) {
            if (time == 0) {
                // When offline this does nothing, so the next tick tries again while the stored
                // value is still 0.
                loadTimeFromSever();
                return;
            }
            if (timeset) {
                if (!NetworkStatus.isConnected()) {
                    // Each offline tick adds 60000 ms. For example, stored 1,000,000 becomes
                    // 1,060,000, and updateTime then raises it to the system time if that is
                    // later.
                    time += 1000 * 60;
                    updateTime(time);
                } else {
                    loadTimeFromSever();
                }
            } else {
                // With no backward change seen, the system clock is taken as correct.
                updateTime(System.currentTimeMillis());
            }
        }
        // This compares against the value read before this broadcast. Only a move behind the
        // stored time sets the flag; a forward change is ignored.
        if (Intent.ACTION_TIME_CHANGED.equals(action)
                && System.currentTimeMillis() < time) {
            PreferenceUtils.putBoolean(TIME_SET, true);
        }
    }

    private void loadTimeFromSever() {
        if (NetworkStatus.isConnected()) {
            HttpMgr.getString("getCurrentDateStringForMobile", new RequestCommon<String>() {
                @Override
                public String hanleResponse(String originString) {
                    try {
                        // Quotes are stripped from the server string before TimeUtils parses it.
                        // The result then passes through updateTime like any other value.
                        long currentdate = TimeUtils
                                .getTimeInSecondsAccount(originString
                                        .replace("\"", ""));
                        updateTime(currentdate);
                        // The flag is cleared only after a successful parse, so a parse error
                        // keeps ticks on the server or offline path.
                        PreferenceUtils.putBoolean(TIME_SET, false);
                    } catch (ParseException e) {
                        Logger.error("parse time error", e);
                    }
                    // The returned value is not used; all work happens through the preference
                    // writes above.
                    return null;
                }
            });
        }
    }

    private void updateTime(long time) {
        // Stores the later of the given time and the system time. For example, with now at 5,000,
        // passing 4,000 stores 5,000 and passing 6,000 stores 6,000.
        if (time < System.currentTimeMillis()) {
            PreferenceUtils.putLong(TIME_KEY, System.currentTimeMillis());
        } else {
            PreferenceUtils.putLong(TIME_KEY, time);
        }
    }
}
