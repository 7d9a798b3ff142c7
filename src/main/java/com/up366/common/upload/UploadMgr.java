/*
 * Queues multipart uploads as database records and sends them one at a time. Each new upload is
 * saved, records older than thirty days are purged, and a round starts. The round picks the
 * pending record with the oldest finishtime, marks it doing and posts its parameters to the URL in
 * its display info. Each reply posts an UploadEvent and asks for the next record, until none
 * remain or one already tried in the round comes up again.
 */
package com.up366.common.upload;

import com.alibaba.fastjson.JSON;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.up366.common.bus.UploadEvent;
import com.up366.common.db.model.UploadDisplayInfo;
import com.up366.common.db.model.UploadInfo;
import com.up366.common.exception.NetException;
import com.up366.common.global.GB;
import com.up366.common.http.HttpMgr;
import com.up366.common.http.RequestParameters;
import com.up366.common.http.request.RequestCommon;
import com.up366.common.http.request.XhttpRequestCommon;
import com.up366.common.log.Logger;
import com.up366.common.task.Task;
import com.up366.common.task.TaskExecutor;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.EventBusUtils;
import com.up366.common.utils.NetworkStatus;
import com.up366.common.utils.TimeUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 上传任务管理
 */
public class UploadMgr {
	/**
	 * The picking task and the status task it posts both run on this serial executor, so the
	 * lookup finishes before the doing mark starts.
	 */
	private static final TaskExecutor executor = TaskUtils.createSerialExecutor("uploadTask");

	private static final UploadMgr uploadMgr = new UploadMgr();

	/**
	 * Set before a record is looked up. It is cleared when no record is found or when an upload
	 * callback fires.
	 */
	private boolean alreadyHasOneRunningTask = false;

	/**
	 * The records tried since an upload was added or the pending ones were retried while none was
	 * running. A finished upload starts the next pending record only when it is not one of them.
	 */
	private final Set<String> triedTaskIds = new HashSet<String>();

	private UploadMgr() {
	}

	/**
	 * 外部调用, 上传文件任务
	 */
	public static void addMultiPartPost(final RequestParameters parameters, final UploadDisplayInfo displayInfo) {
		uploadMgr.uploadFile(parameters, displayInfo);
	}

	/**
	 * Saving before the purge keeps the new record, since its createTime is now. Passing false
	 * starts a fresh round with an empty tried set.
	 */
	private void uploadFile(final RequestParameters parameters, final UploadDisplayInfo displayInfo) {
		UploadInfo uploadInfo = new UploadInfo(parameters, displayInfo);
		uploadInfo.setCreateTime(TimeUtils.getCurrentTimeInSeconds());
		saveInfoToDb(uploadInfo);
		clearInfoFromDb();
		runOnePendingTask(false);
	}

	/**
	 * 执行一个待上传任务
	 * 
	 * @param next true when a finished upload goes on to the next pending record
	 */
	private void runOnePendingTask(final boolean next) {
		// Returns without picking a record when an upload is already running (it starts the next
		// one when it finishes) or there is no network. The record stays in the database below
		// status 3 and is retried by a later call, such as trySendPendingTasks.
		executor.post(new Task() {

			@Override
			public void run() throws Exception {
				if (alreadyHasOneRunningTask) {
					Logger.info("there is already one task running...");
					return;
				}

				if (!NetworkStatus.isConnected()) {
					Logger.info("network status is " + NetworkStatus.isConnected() + ", no need to run task");
					return;
				}

				alreadyHasOneRunningTask = true;
				if (!next) {
					triedTaskIds.clear();
				}

				// 取状态未成功(<3)且最早完成的一条记录
				Selector selector = Selector.from(UploadInfo.class);
				WhereBuilder where = WhereBuilder.b("status", "<", UploadInfo.STATUS_DONE);
				selector.and(where);
				// The doing mark rewrites finishtime to now, so the record just tried moves to the
				// back of this order.
				selector.orderBy("finishtime");
				selector.limit(1);

				UploadInfo uploadInfo = GB.getCallBack().getDbUtils().findFirst(selector);
				// The least recently tried record already tried means every pending one was.
				if (uploadInfo != null && !triedTaskIds.add(uploadInfo.getTaskId())) {
					uploadInfo = null;
				}

				// A null record ends the round in the posted task, which also clears the running
				// flag.
				postStorageTaskList(uploadInfo);
			}
		});
	}

	/**
	 * 往executor post 存储任务
	 */
	private void postStorageTaskList(final UploadInfo uploadInfo) {

		executor.post(new Task() {

			@Override
			public void run() throws Exception {
				if (null == uploadInfo) {
					Logger.info("there is no task need to run, exiting");
					alreadyHasOneRunningTask = false;
					return;
				}
				updateTaskStatusToDoing(uploadInfo);
			}
		});

	}

	/**
	 * 更新整体任务状态为正在做
	 */
	private void updateTaskStatusToDoing(UploadInfo uploadInfo) {
		// Status 2 is below STATUS_DONE, so a record that never succeeds stays selectable in later
		// rounds.
		uploadInfo.setStatus(UploadInfo.STATUS_DOING);
		updateStatus(uploadInfo);
		runStorageTask(uploadInfo);
	}

	/**
	 * 更新状态
	 */
	private void updateStatus(UploadInfo uploadInfo) {
		try {
			uploadInfo.setFinishTime(TimeUtils.getCurrentTimeInSeconds());
			GB.getCallBack().getDbUtils().update(uploadInfo, "status", "finishtime");
		} catch (DbException e) {
			Logger.error("update status error:" + e.getMessage(), e);
		}
	}

	/**
	 * 尝试重新上传未上传任务
	 */
	public static void trySendPendingTasks() {
		// Waits 3000 ms on the main executor and starts a fresh round only when connected.
		// runOnePendingTask checks the network again on its own executor.
		TaskUtils.getMainExecutor().postDelayed(new Task() {

			@Override
			public void run() throws Exception {
				if (NetworkStatus.isConnected()) {
					uploadMgr.runOnePendingTask(false);
				}
			}
		}, 3000L);
	}

	/**
	 * 执行资源存储任务
	 * 
	 * @param uploadInfo
	 */
	public void runStorageTask(final UploadInfo uploadInfo) {
		// Both parameter sets and the display info are rebuilt from the JSON strings stored on the
		// record.
		RequestParameters parameters = JSON.parseObject(uploadInfo.getParamJsonString(), RequestParameters.class);
		final UploadDisplayInfo displayInfo = JSON.parseObject(uploadInfo.getDisplayJsonString(),
				UploadDisplayInfo.class);

		final Map<String, String> sPara = parameters.getParameters();
		final Map<String, String> fPara = parameters.getParametersOfFile();
		HttpMgr.upload(displayInfo.getConfigUrl(), new XhttpRequestCommon<String, String>() {

			@Override
			public void initParams(RequestParams params) {
				for (String key : sPara.keySet()) {
					params.addBodyParameter(key, sPara.get(key));
				}
				for (String key : fPara.keySet()) {
					// File parameters hold local paths, and each is sent as a File part under its
					// key.
					params.addBodyParameter(key, new File(fPara.get(key)));
				}
			}

			@Override
			public void onSuccess(String result) {
				// The flag is cleared before the next round is requested, so runOnePendingTask
				// does not return early. The stored status is 3 only when parseResult accepts the
				// body; otherwise it stays 2.
				int status = parseResult(result);
				alreadyHasOneRunningTask = false;
				uploadInfo.setStatus(status);
				updateStatus(uploadInfo);
				// Code 0 is posted whenever the request completes, whatever parseResult decided.
				EventBusUtils.post(new UploadEvent(0, result, displayInfo));
				runOnePendingTask(true);
			}

			@Override
			public void onFailure(NetException netException, String error) {
				Logger.error("upload error :" + netException.getMessage(), netException);
				// The stored status is left unchanged, so the record keeps status 2 and the
				// finishtime of its doing mark.
				alreadyHasOneRunningTask = false;
				EventBusUtils.post(new UploadEvent(-1, error, displayInfo));
				runOnePendingTask(true);

			}

			@Override
			public String handleResponse(ResponseInfo<String> responseInfo) {
				return responseInfo.result;
			}

		});
	}

	/**
	 * 解析结果
	 * 
	 * @param responseContent
	 * @return STATUS_DONE (3) 成功, STATUS_DOING (2) 失败
	 */
	private int parseResult(String responseContent) {
		try {
			// Both {"result":{"code":0}} and {"result":0} give 3. A nested code equal to
			// RESULT_ACCESS_TOKEN_EXPIRED triggers a re-login and gives 2. Any other code, a
			// non-object body or a parse error also gives 2.
			Object json = new JSONTokener(responseContent).nextValue();
			if (json instanceof JSONObject) {
				JSONObject root = (JSONObject) json;
				// optJSONObject gives null when result is a number, which sends {"result":0} to
				// the else branch.
				JSONObject result = root.optJSONObject("result");
				if (result != null) {
					int code = result.optInt("code", -1);
					switch (code) {
					case 0:
						return UploadInfo.STATUS_DONE;
					case RequestCommon.RESULT_ACCESS_TOKEN_EXPIRED:
						GB.getCallBack().tokenInvalidReLogin();
						break;
					default:
						Logger.error("runStorageTask error: " + responseContent);
						break;
					}
				} else {
					int res = root.optInt("result", -1);
					if (res == 0) {
						return UploadInfo.STATUS_DONE;
					} else {
						Logger.debug("runStorageTask error : responseContent [ " + responseContent + " ]");
					}

				}
			}
		} catch (JSONException e) {
			Logger.error(" parse upload json error" + e.getMessage(), e);
		}

		return UploadInfo.STATUS_DOING;
	}

	/**
	 * 删除数据库中超过30天的数据
	 */
	private void clearInfoFromDb() {
		try {
			// 30 * 24 * 60 * 60 is 2,592,000 seconds. With now at 3,000,000, every record created
			// before 408,000 is deleted, whatever its status.
			WhereBuilder wBuilder = WhereBuilder.b("createtime", "<", TimeUtils.getCurrentTimeInSeconds()
					- 30 * 24 * 60 * 60);
			GB.getCallBack().getDbUtils().delete(UploadInfo.class, wBuilder);
		} catch (DbException e) {
			Logger.error("clear upload info erorr" + e.getMessage(), e);
		}
	}

	/**
	 * 把当前任务记录到数据库
	 */
	private static void saveInfoToDb(UploadInfo uploadInfo) {
		try {
			// A database error is only logged, so the caller is not told the save failed.
			GB.getCallBack().getDbUtils().saveOrUpdate(uploadInfo);
		} catch (DbException e) {
			Logger.error("save upload info erorr" + e.getMessage(), e);
		}
	}
}
