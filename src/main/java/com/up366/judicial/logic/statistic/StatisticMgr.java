/*
 * Queues statistic log requests in a local SQLite table and uploads them one at a time.
 * logAppEnterInto turns the request parameters into a StatisticTaskInfo row, saves it, and calls
 * trySendPendingTasks. After a 3 second delay, and only when the device is connected, that hands
 * work to a serial executor. runOnePendingTask takes the oldest unfinished row with fewer than 80
 * tries and posts it. On success the row is marked done, on error its try count goes up, and both
 * paths clear the shared alreadyHasOneRunningTask flag and move on to the next row; once no row is
 * left, old finished rows and exhausted rows are deleted.
 */
package com.up366.judicial.logic.statistic;

import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.up366.common.http.HttpMgr;
import com.up366.common.http.request.RequestCommon;
import com.up366.common.log.Logger;
import com.up366.common.task.Task;
import com.up366.common.task.TaskExecutor;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.DeviceUtils;
import com.up366.common.utils.NetworkStatus;
import com.up366.common.utils.PackageUtils;
import com.up366.common.utils.StringUtils;
import com.up366.common.utils.TimeUtils;
import com.up366.judicial.Up366Application;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.service.ContextMgr;

import java.util.List;
import java.util.Map;

/**
 * <p>Title: com.up366.judicial.logic.statistic.StatisticMgr</p>
 */
public class StatisticMgr {

    public static final int LOG_OPEN_APP = 81;// 打开应用时记录
    public static final int LOG_LOGIN_MANUALLY = 95;// 手动登录记录
    public static final int LOG_LOGIN_AUTO = 96;// 自动登录记录
    public static final int LOG_REGISTER = 97;// 注册记录
    public static final int LOG_LOGOUT = 94;// 登出时记录

    /**
     * 24 * 60 * 60 * 3 = 259200 seconds, three days; finished rows older than this are deleted in
     * cleanOldTasks.
     */
    private static final int kCleanInterval = 24 * 60 * 60 * 3;
    private static final String kDatabaseName = "up366_stat.db";
    private static final StatisticMgr gStatisticMgr = new StatisticMgr();
    /**
     * A single serial executor, so the flag check and task selection in runOnePendingTask never
     * run at the same time as each other.
     */
    private static final TaskExecutor executor = TaskUtils.createSerialExecutor("statistic");
    /**
     * Set when a row is picked and cleared in that request's response or error callback, so only
     * one upload is in flight at a time.
     */
    private boolean alreadyHasOneRunningTask = false;
    private static final String APP = "4";

    private static DbUtils getStatDbUtils() {
        return DbUtils.create(Up366Application.getGlobalContext(), kDatabaseName);
    }

    public static StatisticMgr getInstance() {
        return gStatisticMgr;
    }

    private StatisticMgr() {

    }

    /**
     * 配置进入应用日志
     */
    public void logAppEnterInto(final int modelType, final String ext) {
        String macAddress = DeviceUtils.getMac(Up366Application.getGlobalContext());
        RequestCommon<String> reCommon = new RequestCommon<String>() {
            @Override
            public void initParams(Map<String, String> params) {
                IAuthMgr authMgr = ContextMgr.getService(IAuthMgr.class);
                params.put("student_uuid", authMgr.getStudentInfo().getStudentUuid());
                params.put("username", authMgr.getAuthInfo().getUserName());
                params.put("mac", (StringUtils.isEmptyOrNull(macAddress) ? "" : macAddress));
                params.put("enterType", String.valueOf(modelType));
                params.put("addTime", String.valueOf(TimeUtils.getCurrentTimeInSeconds()));
                params.put("type", APP);
                params.put("versionNo", "" + PackageUtils.getVersionCode(Up366Application.getGlobalContext()));
                params.put("ext", ext);
            }

            @Override
            public String hanleResponse(String response) {
                return null;
            }
        };
        // "enterMobileLog" is stored as the task's configUrl and is later used as the URL for
        // HttpMgr.postString. This request object only serves to build the stored request string;
        // the actual send uses a new RequestCommon, which is why hanleResponse here does nothing.
        StatisticTaskInfo taskInfo = new StatisticTaskInfo(reCommon, "enterMobileLog");
        // finishTime is the creation time here; it orders the queue oldest first and ages finished
        // rows for cleanup.
        taskInfo.setFinishTime(TimeUtils.getCurrentTimeInSeconds());
        try {
            // The row is saved before any send attempt so the event is kept if sending fails. On a
            // DB error the event is only logged, but earlier pending rows are still drained below.
            getStatDbUtils().save(taskInfo);
        } catch (DbException e) {
            Logger.error("static db error" + e.getMessage(), e);
        }
        trySendPendingTasks();
    }

    public void trySendPendingTasks() {
        // Posted to the main executor with a 3000 ms delay; if the device is offline at that
        // moment nothing is scheduled until the next call.
        TaskUtils.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                if (NetworkStatus.isConnected()) {
                    runOnePendingTask();
                }
            }
        }, 3000);
    }

    private void runOnePendingTask() {
        executor.post(new Task() {
            @Override
            public void run() throws Exception {
                // If a request is already in flight this call does nothing, since that request's
                // callback calls runOnePendingTask again when it finishes.
                if (!alreadyHasOneRunningTask && NetworkStatus.isConnected()) {
                    alreadyHasOneRunningTask = true;
                    List<StatisticTaskInfo> sInfos = getTaskFromDb();
                    // getTaskFromDb returns null on a DB error, which is handled the same as an
                    // empty queue: the flag is cleared and cleanup runs.
                    if (sInfos != null && sInfos.size() > 0) {
                        runStatisticTask(sInfos.get(0));
                    } else {
                        alreadyHasOneRunningTask = false;
                        cleanOldTasks();
                    }
                }

            }
        });
    }

    private void runStatisticTask(final StatisticTaskInfo taskInfo) {
        // Built from the stored requestString because requestCommon is transient and is null on
        // rows read back from the database.
        final RequestCommon<String> requestCommon = new RequestCommon<String>(taskInfo.getRequestString()) {
            @Override
            public void onErrorResponse(JSONObject error) {
                super.onErrorResponse(error);
                Logger.error("static error" + error.toJSONString());
                // The flag must be cleared before runOnePendingTask, or that call would skip. The
                // failed row stays pending and, if it is still the oldest, is retried at once: a
                // row starting at trycount 1 that always fails is sent 79 times, then reaches 80
                // and drops out of selection.
                alreadyHasOneRunningTask = false;
                addTryCount(taskInfo);
                runOnePendingTask();
            }

            @Override
            public String hanleResponse(String response) {
                // A done row no longer matches the status filter in getTaskFromDb.
                updateStatus(taskInfo, StatisticTaskInfo.STATUS_DONE);
                alreadyHasOneRunningTask = false;
                runOnePendingTask();
                return null;
            }
        };
        HttpMgr.postString(taskInfo.getConfigUrl(), requestCommon);
    }

    private void updateStatus(StatisticTaskInfo taskInfo, int status) {
        taskInfo.setStatus(status);
        // Only the named column is written, for the row whose taskId matches.
        WhereBuilder whereBuilder = WhereBuilder.b("taskId", "=", taskInfo.getTaskId());
        try {
            getStatDbUtils().update(taskInfo, whereBuilder, "status");
        } catch (DbException e) {
            Logger.error("db error when update task" + e.getMessage(), e);
        }
    }

    private void addTryCount(StatisticTaskInfo taskInfo) {
        try {
            // The in-memory count is raised first, and then only the trycount column is saved.
            taskInfo.setTrycount(taskInfo.getTrycount() + 1);
            WhereBuilder whereBuilder = WhereBuilder.b("taskId", "=", taskInfo.getTaskId());
            getStatDbUtils().update(taskInfo, whereBuilder, "trycount");
        } catch (DbException e) {
            Logger.error("update db error" + e.getMessage(), e);
        }
    }

    private List<StatisticTaskInfo> getTaskFromDb() {
        Selector selector = Selector.from(StatisticTaskInfo.class);
        // Pending means status below STATUS_DONE and fewer than 80 tries; the limit matches the >=
        // 80 delete in cleanOldTasks.
        WhereBuilder wBuilder = WhereBuilder.b("status", "<", StatisticTaskInfo.STATUS_DONE);
        wBuilder.and("trycount", "<", "80");
        selector.where(wBuilder);
        // Oldest finishtime first, one row only, so the list has at most one element.
        selector.orderBy("finishtime");
        selector.limit(1);
        List list = null;
        try {
            list = getStatDbUtils().findAll(selector);
        } catch (DbException e) {
            Logger.error("getTaskFromDb error: " + e.getMessage(), e);
        }
        return list;
    }

    private void cleanOldTasks() {
        // Example: at now = 1000000, before = 1000000 - 259200 = 740800.
        int before = TimeUtils.getCurrentTimeInSeconds() - kCleanInterval;
        WhereBuilder wBuilder = WhereBuilder.b("status", "=", StatisticTaskInfo.STATUS_DONE);
        wBuilder.and("finishtime", "<", before);
        // Conditions are appended in order, giving status = DONE AND finishtime < before, OR
        // trycount >= 80. A row finished four days ago is deleted, one finished yesterday is kept,
        // and any row with 80 tries is deleted whatever its status.
        wBuilder.or("trycount", ">=", "80");
        try {
            getStatDbUtils().delete(StatisticTaskInfo.class, wBuilder);
        } catch (DbException e) {
            Logger.error("delete static db data error " + e.getMessage(), e);
        }
    }

}
