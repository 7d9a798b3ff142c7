/*
 * Builds a JSON string of device details: build model, SDK level, release, manufacturer, product
 * and ID, plus the carrier name, carrier code and device ID from TelephonyManager. If any step
 * throws, the error is logged and reported to MobclickAgent. The object is then returned with only
 * the fields added before the failure.
 */
package com.up366.judicial.logic.statistic;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.umeng.analytics.MobclickAgent;
import com.up366.common.log.Logger;
import com.up366.common.utils.URLecoderUtil;
import com.up366.judicial.Up366Application;

import org.json.JSONObject;

/**
 * <p>Title: com.up366.judicial.logic.statistic.TelInfo</p>
 */
public class TelInfo {

    public static String getPhoneInfo() {
        TelephonyManager telephonyManager = (TelephonyManager) Up366Application.getGlobalContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put(kjsonModel, android.os.Build.MODEL);
            jsonObj.put(kjsonSdk, Build.VERSION.SDK_INT);
            jsonObj.put(kjsonRELEASE, Build.VERSION.RELEASE);
            jsonObj.put(kjsonINCREMENTAL, Build.VERSION.INCREMENTAL);
            jsonObj.put(kjsonCODENAME, Build.VERSION.CODENAME);
            // The carrier name is URL-encoded before it is stored; the carrier code below is
            // stored as it is.
            jsonObj.put(kjsonNetworkOperatorName, URLecoderUtil.getUrlEcoderString(telephonyManager.getNetworkOperatorName()));
            jsonObj.put(kjsonMANUFACTURER, Build.MANUFACTURER);
            // kjsonMODEL and kjsonModel are both "MODEL", so this put replaces the earlier one
            // with the same Build.MODEL value.
            jsonObj.put(kjsonMODEL, Build.MODEL);
            jsonObj.put(kjsonPRODUCT, Build.PRODUCT);
            jsonObj.put(kjsonID, Build.ID);
            jsonObj.put(kjsonNetworkOperator, telephonyManager.getNetworkOperator());
            jsonObj.put(kjsonDeviceId, telephonyManager.getDeviceId());
        } catch (Exception e) {
            Logger.error("Generate  json object failed: " + e.getMessage());
            MobclickAgent.reportError(Up366Application.getGlobalContext(), new Exception("Nothing....", e));
        }
        // Returned even after an exception, possibly partly filled or "{}".
        return jsonObj.toString();

    }

    private static final String kjsonModel = "MODEL";
    private static final String kjsonSdk = "SDK";
    private static final String kjsonNetworkOperatorName = "NetworkOperatorName";
    private static final String kjsonRELEASE = "RELEASE";
    private static final String kjsonINCREMENTAL = "INCREMENTAL";
    private static final String kjsonCODENAME = "CODENAME";
    private static final String kjsonMANUFACTURER = "MANUFACTURER";
    private static final String kjsonMODEL = "MODEL";
    private static final String kjsonPRODUCT = "PRODUCT";
    private static final String kjsonID = "ID";
    private static final String kjsonNetworkOperator = "NetworkOperator";
    private static final String kjsonDeviceId = "DeviceId";
}
