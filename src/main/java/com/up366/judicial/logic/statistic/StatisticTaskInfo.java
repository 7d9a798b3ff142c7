/*
 * A row of the t_task table that holds one queued statistic upload. It stores the target URL, the
 * request parameters as a string, a status, a try count and a timestamp. The live request object
 * is kept only in memory.
 */
package com.up366.judicial.logic.statistic;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.NoAutoIncrement;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.up366.common.http.request.RequestCommon;

import java.util.UUID;

/**
 * <p>Title: com.up366.judicial.logic.statistic.StatisticTaskInfo</p>
 */
@Table(name = "t_task")
public class StatisticTaskInfo {

    public static final int STATUS_NOT_STARTED = 1;
    public static final int STATUS_DONE = 2;

    public StatisticTaskInfo() {

    }

    /**
     * configUrl must be assigned before paramsToJson is called, because that call reads the field.
     */
    public StatisticTaskInfo(RequestCommon<String> requestCommon, String configurl) {
        this.requestCommon = requestCommon;
        this.configUrl = configurl;
        this.requestString = requestCommon.paramsToJson(configUrl);
    }

    /**
     * A random UUID string is the primary key, so rows need no auto-increment; updates in
     * StatisticMgr match on it.
     */
    @Id
    @NoAutoIncrement
    private String taskId = UUID.randomUUID().toString();

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    @Column(column = "status")
    private int status = STATUS_NOT_STARTED;
    /**
     * Starts at 1, so with the < 80 selection limit a row can be sent at most 79 times.
     */
    @Column(column = "trycount")
    private int trycount = 1;

    /**
     * Seconds value used to order pending rows and to decide when a finished row is old enough to
     * delete.
     */
    @Column(column = "finishtime")
    private int finishTime = 0;


    public int getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(int finishTime) {
        this.finishTime = finishTime;
    }

    /**
     * Not persisted, so rows loaded from the database have this field null; requestString carries
     * what is needed to resend.
     */
    @Transient
    private RequestCommon<String> requestCommon;

    @Column(column = "requeststring")
    private String requestString;

    @Column(column = "configurl")
    private String configUrl;

    public String getRequestString() {
        return requestString;
    }

    public String getConfigUrl() {
        return configUrl;
    }

    public void setConfigUrl(String configUrl) {
        this.configUrl = configUrl;
    }

    public RequestCommon<String> getRequestCommon() {
        return requestCommon;
    }

    public void setRequestString(String requestString) {
        this.requestString = requestString;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTrycount() {
        return trycount;
    }

    public void setTrycount(int trycount) {
        this.trycount = trycount;
    }

    public void setRequestCommon(RequestCommon<String> requestCommon) {
        this.requestCommon = requestCommon;
    }

}
