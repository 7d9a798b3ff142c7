package com.up366.judicial.logic.push;

import com.alibaba.fastjson.JSONObject;
import com.up366.common.log.Logger;

/**
 * One push payload: code 101 asks to refresh the message count, 102 carries the text of a system
 * notification in data.
 */
public class MessagePushInfo {

    /**
     * JSON keys read by the JSONObject constructor.
     */
    private final String kJsonCode = "code";
    private final String kJsonData = "data";

    private int code;
    private Object data;

    /**
     * A parse error is logged; fields not read yet keep their defaults (code 0 is ignored by the
     * push queue).
     */
    public MessagePushInfo(JSONObject jsonObj) {
        try {
            code = jsonObj.getIntValue(kJsonCode);
            data = jsonObj.get(kJsonData);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public int getCode() {
        return code;
    }

    public Object getData() {
        return data;
    }
}
