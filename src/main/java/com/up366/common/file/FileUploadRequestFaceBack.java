/*
 * Fills in two request hooks with no-ops: no parameters are added and every response parses to
 * null. Subclasses therefore do not need to implement these two methods.
 */
package com.up366.common.file;

import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.up366.common.http.request.XhttpRequestCommon;

/**
 * 文件服务器上传回调; FileUplaodMgr 自己组装请求并解析结果, 只回调 onSuccess 和 onFailure
 */
public abstract class FileUploadRequestFaceBack extends XhttpRequestCommon<StorageObject, String> {

	@Override
	public void initParams(RequestParams paramsObj) {
	}

	@Override
	public StorageObject handleResponse(ResponseInfo<String> response) {
		// There is no parsed result; any outcome has to come through the callbacks instead.
		return null;
	}
}
