/*
 * Maps one points record of the integral table to an object whose key handling comes from
 * EntityBase, and builds the JSON body that reports the record. A new record starts with status
 * NOT_UPLOAD (0) until setStatus changes it. toJsonObject sends only two stored fields and takes
 * the user id from its argument.
 */
package com.up366.judicial.db.model.mine;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.up366.common.log.Logger;
import com.up366.judicial.db.model.base.EntityBase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 积分记录实体类
 * 
 */
@Table(name = "integral")
public class Integral extends EntityBase {

    public static final int NOT_UPLOAD = 0;
    public static final int HAS_UPLOAD = 1;
    public static final int UPLOAD_SUCCESS = 2;

    @Column(column = "guid")
    private String guid;
    @Column(column = "addtime")
    private String addtime; // 操作时间
    @Column(column = "ruleid")
    private String ruleid;// 赚取积分规则ID
    @Column(column = "score")
    private int score;// 积分值
    @Column(column = "rulecode")
    private String rulecode;// 积分规则编号
    @Column(column = "userid")
    private String userid; // 用户ID
    @Column(column = "createtime")
    private String createtime;// 创建时间
    @Column(column = "status")
    private int status = NOT_UPLOAD;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getAddtime() {
        return addtime;
    }

    public void setAddtime(String addtime) {
        this.addtime = addtime;
    }

    public String getRuleid() {
        return ruleid;
    }

    public void setRuleid(String ruleid) {
        this.ruleid = ruleid;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getRulecode() {
        return rulecode;
    }

    public void setRulecode(String rulecode) {
        this.rulecode = rulecode;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    @Override
    public String toString() {
        return "IntegralLog [" +
                "rulecode=" + rulecode +
                ", userid=" + userid +
                ", createtime=" + createtime +
                ", guid=" + guid +
                ", addtime=" + addtime +
                ", ruleid=" + ruleid +
                ", score=" + score +
                ", status=" + status +
                "]";
    }

    /**
     * Builds the payload from three values: the rulecode key carries ruleid rather than the
     * rulecode field, createtime carries addtime rather than the createtime field, and userid
     * carries the uuid argument, not the stored userid. JSONObject drops a key whose value is
     * null. guid, score and status are never sent.
     */
    public JSONObject toJsonObject(String uuid) {
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("rulecode", ruleid);
            jsonObj.put("createtime", addtime);
            jsonObj.put("userid", uuid);
        } catch (JSONException e) {
            // On a JSONException the error is logged, and the method still returns the object with
            // whatever keys were put before the failure, never null.
            Logger.error("Generate IntegralLog json object failed: " + e.getMessage());
        }
        return jsonObj;
    }
}
