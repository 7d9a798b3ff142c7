/*
 * Uploads a local file to a file server and reports the stored object back through a callback.
 * initServerUrl and initBucket fill static state (the server URLs and per-bucket credentials) that
 * uploadFile reads, so both must run before an upload. Each upload first sends an HMAC-signed
 * verify request. The reply then picks one of three paths: the object is returned at once, the
 * file is sent as a multipart POST, or it is sent as a PUT to a storage URL and followed by a
 * completion POST. Every asynchronous outcome ends in faild or
 * buildObjectToStorageInfoAndSendRequest, which post the callback to the main executor.
 */
package com.up366.common.file;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.util.MimeTypeUtils;
import com.up366.common.digest.MD5;
import com.up366.common.exception.NetException;
import com.up366.common.http.request.XhttpRequestCommon;
import com.up366.common.log.Logger;
import com.up366.common.task.Task;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.HmacSHA1Signature;
import com.up366.common.utils.StringUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.entity.FileEntity;
import org.apache.http.message.BasicNameValuePair;

public class FileUplaodMgr {

	/**
	 * One shared HttpUtils instance sends the verify, upload and completion requests for every
	 * upload.
	 */
	private static HttpUtils httpUtils = new HttpUtils();
	
	/**
	 * Cleared at the start of each initServerUrl call, so a failed re-initialisation makes
	 * uploadFile refuse to run instead of using the previous URLs.
	 */
	private static boolean initServerUrlSucess = false;

	private static String serverUrl;
	private static String uploadVerifyUrl;
	private static String defualtUploadUrl;

	/**
	 * Maps bucketId to "appKey\nappSecretKey". initBucket and removeBucket may run while
	 * uploadFile looks entries up.
	 */
	private static Map<String, String> BUCKETS = new ConcurrentHashMap<String, String>();
	/**
	 * uploadFile splits entries on this separator and needs exactly two parts, so a key or secret
	 * containing a newline is stored but rejected at upload time.
	 */
	private static String BUCKET_APP_SECRET_SPLIT = "\n";
	
	public static void initServerUrl(String fileServerUrl){
		initServerUrlSucess = false;
		
		if (StringUtils.isEmptyOrNull(fileServerUrl)) {
			Logger.error("initialization fileMgr error : params has null");
			return;
		}
		
		if(!fileServerUrl.endsWith("/")){
			fileServerUrl += "/";
		}
		
		serverUrl = fileServerUrl;
		uploadVerifyUrl = fileServerUrl + "upload/verify";
		defualtUploadUrl = fileServerUrl + "upload";
		
		initServerUrlSucess = true;
	}

	/**
	 * Empty arguments are logged and ignored. Calling again with the same bucketId replaces the
	 * earlier credentials.
	 */
	public static void initBucket(String appKey, String appSecretKey, String bucketId) {
		if (StringUtils.isEmptyOrNull(bucketId) || StringUtils.isEmptyOrNull(appKey) || StringUtils.isEmptyOrNull(appSecretKey)) {
			Logger.error("initialization bucket error : params has null");
			return;
		}
		
		BUCKETS.put(bucketId, appKey + BUCKET_APP_SECRET_SPLIT + appSecretKey);
	}

	public static void removeBucket(String bucketId) {
		BUCKETS.remove(bucketId);
	}

	/**
	 * Checks run in order and stop at the first failure. A null callback returns silently. These
	 * early failures call onFailure directly on the caller's thread, while failures after the
	 * verify request is sent go through faild on the main executor.
	 */
	public static void uploadFile(final String bucketId, final File uploadFile, final FileUploadRequestFaceBack requst) {
		
		if(requst == null){
			return;
		}
		
		if(!initServerUrlSucess){
			Logger.error("upload error : haven't initialization fileMgr");
			requst.onFailure(new NetException("haven't initialization fileMgr"), "haven't initialization fileMgr");
			return;
		}
		
		if (StringUtils.isEmptyOrNull(bucketId) || uploadFile == null) {
			Logger.error("upload error : no upload url");
			requst.onFailure(new NetException("on upload url"), "no upload url");
			return;
		}
		
		String bucketInfo = BUCKETS.get(bucketId);
		if(StringUtils.isEmptyOrNull(bucketInfo)){
			Logger.error("upload error : haven't this bucket:"+bucketId);
			requst.onFailure(new NetException("haven't this bucket"), "haven't this bucket:"+bucketId);
			return;
		}
		
		// For example, "k1\ns1" splits to ["k1","s1"]. A secret holding another "\n" gives three
		// parts and fails this check.
		String[] bucketInfoArray = bucketInfo.split(BUCKET_APP_SECRET_SPLIT);
		if(bucketInfoArray.length != 2){
			Logger.error("upload error : bucket info is error");
			requst.onFailure(new NetException("bucket info is error"), "bucket info is error");
			return;
		}
		
		final String appKey = bucketInfoArray[0];
		final String appSecretKey = bucketInfoArray[1];
		
		if(StringUtils.isEmptyOrNull(appKey) || StringUtils.isEmptyOrNull(appSecretKey)){
			Logger.error("upload error : bucket info has null");
			requst.onFailure(new NetException("bucket info has null"), "bucket info has null");
			return;
		}

		if (!uploadFile.exists()) {
			Logger.error("upload error : file not exists");
			requst.onFailure(new NetException("file not exists"), "file not exists");
			return;
		}

		// 计算文件md5
		final String fileMD5 = MD5.MD5DigestFileToFileMgr(uploadFile);
		if(StringUtils.isEmptyOrNull(fileMD5)){
			requst.onFailure(new NetException("calculate file md5 fail"), "calculate file md5 fail");
			return;
		}
		
		final String fileName = uploadFile.getName();
		
		RequestParams verifyParams = new RequestParams();
		verifyParams.addHeader("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
		
		String ability = "1_2_3_4_0";
		String httpMethod = "POST";
		// The signed string joins method, appKey, bucket, MD5, file name and ability with no
		// separators, e.g. "POST"+"k1"+"b1"+md5+"a.txt"+"1_2_3_4_0". The same values are sent as
		// form fields so the server can check the signature.
		String token = httpMethod + appKey + bucketId +  fileMD5 + fileName + ability;
		
		// 待签名后的token
		String auth = HmacSHA1Signature.computeSignature(appSecretKey, token).trim();
		NameValuePair[] nameValuePairs = {
			new BasicNameValuePair("appKey", appKey),
			new BasicNameValuePair("bucket", bucketId),
			new BasicNameValuePair("objectMD5", fileMD5),
			new BasicNameValuePair("objectName", fileName),
			new BasicNameValuePair("alibity", ability),
			new BasicNameValuePair("sign", auth), 
		};
		verifyParams.addBodyParameter(Arrays.asList(nameValuePairs));
		
		// The verify reply must parse as JSON and carry status "0". Any other status is reported
		// with the server's status and msg.
		httpUtils.send(HttpRequest.HttpMethod.POST, uploadVerifyUrl, verifyParams, new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				
				JSONObject verifyJson = null;
				try{
					verifyJson = JSON.parseObject(responseInfo.result);
				}catch(Exception e){
					faild(requst, new NetException("error parse response object"), "error parse response object:"+responseInfo.result);
					return;
				}
				
				if(verifyJson == null){
					faild(requst, new NetException("file server repsonse is empty"), "file server repsonse is empty:"+responseInfo.result);
					return;
				}
				
				String verifyStatus = verifyJson.getString("status");
				if(!"0".equals(verifyStatus)){
					Logger.error("upload verify error : error to verify");
					faild(requst, new NetException("error to verify"), "error to verify, error code:"+verifyStatus+", error msg:"+verifyJson.getString("msg"));
					return;
				}
				
				// When the verify reply already contains objectInfo, no file bytes are sent and
				// the result is built from that object.
				JSONObject objectInfo = verifyJson.getJSONObject("objectInfo");
				if(objectInfo != null){
					buildObjectToStorageInfoAndSendRequest(objectInfo, requst);
					return;
				}
				
				final String uploadId = verifyJson.getString("uploadId");
				if(StringUtils.isEmptyOrNull(uploadId)){
					Logger.error("error upload : count not found this uploadid");
					faild(requst, new NetException("count not found this uploadid"), "count not found this uploadid");
					return;
				}
				
				final JSONObject uploadInfo = verifyJson.getJSONObject("uploadInfo"); 
				boolean isAliUpload = false;
				
				String uploadUrl;
				
				// Without uploadInfo, the default upload URL and the multipart route are used.
				// With it, upload_url is used, and ability 4 selects the PUT-plus-completion route
				// while any other ability uses multipart POST to that URL.
				if(uploadInfo == null){ // 系统内上传
					uploadUrl = defualtUploadUrl;
				}else{ // 可能阿里云
					int ability = uploadInfo.getIntValue("ability");
					uploadUrl = uploadInfo.getString("upload_url");
					if(ability == 4){
						isAliUpload = true;
					}else{
						isAliUpload = false;
					}
				}
				
				if(StringUtils.isEmptyOrNull(uploadUrl)){
					faild(requst, new NetException("count not found this upload url"), "count not found this upload url");
					return;
				}
				
				if (isAliUpload){// ali对象存储
					// The PUT route cannot finish without this completion path, so a missing path
					// fails before any bytes are sent.
					final String aliComplateUrl = uploadInfo.getString("chunk_complate_url");
					
					if(StringUtils.isEmptyOrNull(aliComplateUrl)){
						faild(requst, new NetException("count not found this upload ali complate url"), "count not found this upload ali complate url");
						return;
					}
					
					RequestParams aliUploadParams = new RequestParams();
					// Both headers are copied from the verify reply. The body is the raw file with
					// a MIME type chosen from its name.
					aliUploadParams.addHeader("Content-Disposition", uploadInfo.getString("contentDisposition"));
					aliUploadParams.addHeader("Content-Type", uploadInfo.getString("contentType"));
					aliUploadParams.setBodyEntity(new FileEntity(uploadFile, MimeTypeUtils.getMimeType(uploadFile.getName())));
					httpUtils.send(HttpRequest.HttpMethod.PUT, uploadUrl, aliUploadParams, new RequestCallBack<String>() {
						
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							
							// Only 2xx statuses count as success. Anything else is reported with
							// the numeric status code.
							if(responseInfo.statusCode >= 200 && responseInfo.statusCode < 300){// 上传成功
								
								// 请求阿里上传结束接口
								final String aliUploadComplateUrl = serverUrl.substring(0, serverUrl.length() - 1) + aliComplateUrl;
								RequestParams aliUploadComplateParams = new RequestParams();
								// The uploadId from the verify reply ties this completion call to
								// the PUT just made.
								aliUploadComplateParams.addBodyParameter("uploadId", uploadId);
								httpUtils.send(HttpRequest.HttpMethod.POST, aliUploadComplateUrl, aliUploadComplateParams, new RequestCallBack<String>() {
									@Override
									public void onSuccess(ResponseInfo<String> responseInfo) {
										String respBody = responseInfo.result;
										JSONObject respObj = null;
										try{
											respObj = JSON.parseObject(respBody);
										}catch(Exception e){
											faild(requst, new NetException(e), "error parse ali upload complate body:"+respBody);
											return;
										}
										if(respObj == null){
											faild(requst, new NetException("ali upload complate action response is null"), "ali upload complate action response is null");
										}else{
											String statusCode = respObj.getString("status");
											// The completion reply has the same status/objectInfo
											// shape as the verify and multipart replies, so it
											// goes through the same builder.
											if("0".equals(statusCode)){
												buildObjectToStorageInfoAndSendRequest(respObj.getJSONObject("objectInfo"), requst);
											}else{
												faild(requst, new NetException("error to complate"), "error to complate, error code:"+statusCode+", error msg:"+respObj.getString("msg"));
											}
										}
									}
		
									@Override
									public void onFailure(HttpException error, String msg) {
										faild(requst, new NetException(error), "error request to ali upload complate action:"+msg);
									}
								});
							}else{
								String msg = "error request to ali upload action, status code :"+responseInfo.statusCode;
								faild(requst, new NetException(msg), msg);
							}
						}
						
						@Override
						public void onFailure(HttpException error, String msg) {
							faild(requst, new NetException(error), "error request to ali upload action:"+msg);
						}
					});
				}else{ // 本地上传
					
					RequestParams uploadParams = new RequestParams();
					// The multipart body carries the file and the uploadId, which links this
					// upload to the verify step.
					uploadParams.addBodyParameter("file", uploadFile);
					uploadParams.addBodyParameter("uploadId", uploadId);
					httpUtils.send(HttpRequest.HttpMethod.POST, uploadUrl, uploadParams, new RequestCallBack<String>() {
						
						@Override
						public void onSuccess(ResponseInfo<String> responseInfo) {
							
							String respBody = responseInfo.result;
							JSONObject respObj = null;
							try{
								respObj = JSON.parseObject(respBody);
							}catch(Exception e){
								faild(requst, new NetException(e), "error parse upload body:"+respBody);
								return;
							}
							if(respObj == null){
								faild(requst, new NetException("upload action response is null"), "upload action response is null");
							}else{
								String statusCode = respObj.getString("status");
								// Status "0" means stored, and the object is built from
								// objectInfo. A missing objectInfo falls into the builder's catch
								// and becomes a failure.
								if("0".equals(statusCode)){
									buildObjectToStorageInfoAndSendRequest(respObj.getJSONObject("objectInfo"), requst);
								}else{
									faild(requst, new NetException("error to upload"), "error to upload, error code:"+statusCode+", error msg:"+respObj.getString("msg"));
								}
							}
						}

						@Override
						public void onFailure(HttpException error, String msg) {
							faild(requst, new NetException(error), "error request to upload action:"+msg);
						}
					});
				}
			}

			@Override
			public void onFailure(HttpException exception, String msg) {
				faild(requst, new NetException(exception), "error request to file server verify action:"+msg);
			}
		});
	}

	/**
	 * Logs the message and hands onFailure to the main executor, so the callback runs there
	 * whichever thread the HTTP callback arrived on.
	 */
	private static void faild(final XhttpRequestCommon<StorageObject, String> requst, final NetException e, final String msg) {
		TaskUtils.getMainExecutor().post(new Task() {
			@Override
			public void run() throws Exception {
				Logger.error("upload error : " + msg);
				requst.onFailure(e, msg);
			}
		});
	}
	
	/**
	 * Copies objectId, MD5, name, size and upload time from the reply and derives the download and
	 * view URLs from objectId. Success is posted to the main executor. Any exception, including a
	 * null storageJson, is caught, and onFailure is then called directly on the current thread.
	 */
	private static void buildObjectToStorageInfoAndSendRequest(JSONObject storageJson, final XhttpRequestCommon<StorageObject, String> requst){
		try{					
			final StorageObject ret = new StorageObject();
			ret.setObjectId(storageJson.getLong("objectId"));
			ret.setObjectMD5(storageJson.getString("objectMD5"));
			ret.setObjectName(storageJson.getString("objectName"));
			ret.setObjectSize(storageJson.getLong("objectSize"));
			ret.setUploadtime(storageJson.getDate("uploadTime"));
			ret.setDownloadUrl(buildFileDownloadUrl(ret.getObjectId()));
			ret.setViewUrl(buildFileViewUrl(ret.getObjectId()));
			
			TaskUtils.getMainExecutor().post(new Task() {
				@Override
				public void run() throws Exception {
					requst.onSuccess(ret);
				}
			});
		}catch(Exception e){
			Logger.error("error parse object info");
			requst.onFailure(new NetException(e), "error parse file server object");
		}
	}
	
	public static String buildFileDownloadUrl(long objectId){
		return serverUrl + "download/"+objectId;
	}
	
	/**
	 * Same pattern as the download URL, with "view/" in place of "download/".
	 */
	public static String buildFileViewUrl(long objectId){
		return serverUrl + "view/"+objectId;
	}
}
