/*
 * Asks the server whether a newer build exists and, if one does, downloads, checks and prepares
 * its APK. Results reach callers only through event-bus posts, not return values. checkNewVersion
 * sends the device model, MAC address and local version code, and posts UpgradeNewVersionFound
 * only when the reply is complete, carries a non-empty URL and has result code 0.
 * downloadNewVersion saves the APK to one fixed file in the app's private files directory. It
 * keeps the file only if its package name and signatures match the installed app, then widens the
 * file's permissions and posts UpgradeDownloadOver with that path.
 */
package com.up366.judicial.logic.versionupgrade;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.up366.common.exception.NetException;
import com.up366.common.http.HttpMgr;
import com.up366.common.http.request.RequestCommon;
import com.up366.common.http.request.XhttpRequestCommon;
import com.up366.common.log.Logger;
import com.up366.common.utils.DeviceUtils;
import com.up366.common.utils.EventBusUtils;
import com.up366.common.utils.PackageUtils;
import com.up366.common.utils.StringUtils;
import com.up366.judicial.Up366Application;
import com.up366.judicial.common.bus.UpgradeDownloadOver;
import com.up366.judicial.common.bus.UpgradeNewVersionFound;
import com.up366.judicial.common.config.LoadConfig;
import com.up366.judicial.logic.log.UMeng;
import com.up366.judicial.logic.service.BaseMgr;
import com.up366.judicial.logic.service.MgrFactory;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

public class VersionUpgradeMgr extends BaseMgr implements IVersionUpgradeMgr {

    public VersionUpgradeMgr(MgrFactory mgrFactory) {
        super(mgrFactory);
    }

    @Override
    public void checkNewVersion() {
        HttpMgr.getString("checkAppVersion", new RequestCommon<UrlVersionUpgrade>() {
            @Override
            public void initParams(Map<String, String> params) {
                // The model is read from the config key "appmodel", and the version code is sent
                // as a decimal string through the + "" concatenation.
                params.put("model", LoadConfig.getInstance().loadDataFromConfig("appmodel"));
                params.put("mac_address", DeviceUtils.getMac(Up366Application.getGlobalContext()));
                params.put("local_version", PackageUtils.getVersionCode(Up366Application.getGlobalContext()) + "");
            }

            @Override
            public UrlVersionUpgrade hanleResponse(String originString) {
                Logger.debug("checkNewVersion  : " + originString);
                return JSON.parseObject(originString, UrlVersionUpgrade.class);
            }

            @Override
            public void onResponse(UrlVersionUpgrade vUpgradeUrl) {
                //处理返回数据
                if (vUpgradeUrl == null || vUpgradeUrl.getResult() == null || vUpgradeUrl.getService() == null) {
                    Logger.debug("params is null ....");
                    return;
                }
                String apkurl = vUpgradeUrl.getService().getUrl();
                if (StringUtils.isEmptyOrNull(apkurl)) {
                    Logger.debug("apkurl is empty ...");
                    return;
                }
                if (vUpgradeUrl.getResult().getCode() == 0) {//0代表需要升级
                    // The event takes description, name and URL in constructor order, and the URL
                    // is the one already checked as non-empty above.
                    EventBusUtils.post(new UpgradeNewVersionFound(
                            vUpgradeUrl.getService().getDesc(),
                            vUpgradeUrl.getService().getName(),
                            vUpgradeUrl.getService().getUrl()));
                } else {
                    Logger.debug("result code is : " + vUpgradeUrl.getResult().getCode());
                }
            }

            @Override
            public void onErrorResponse(JSONObject errObj) {
                // The base handling runs first and the error body is logged afterwards, so this
                // override only adds logging.
                super.onErrorResponse(errObj);
                Logger.error("checkNewVersion  : error " + errObj.toJSONString());
            }
        });
    }

    @Override
    public void downloadNewVersion(String apkName, String downloadUrl) {
        // The target path is fixed, so every download writes to the same file that onSuccess and
        // onFailure later report.
        HttpMgr.download(downloadUrl, getApkPath(), new XhttpRequestCommon<Boolean, File>() {
            @Override
            public void initParams(RequestParams params) {

            }

            @Override
            public Boolean handleResponse(ResponseInfo<File> responseInfo) {
                File resultFile = responseInfo.result;
                // A missing file returns false, and onSuccess still receives that value and posts
                // it as a failed download.
                if(!resultFile.exists()) {
                    return false;
                }

                // 只接受与当前应用同包名、同签名的APK
                if (!isSignedLikeCurrentApp(resultFile.getAbsolutePath())) {
                    Logger.error("downloadNewVersion :error apk signature does not match");
                    // The rejected file is deleted, so the path later reported to listeners never
                    // holds an APK that failed the signature check.
                    resultFile.delete();
                    return false;
                }

                // 让安装程序可以读取下载到私有目录的APK
                String chmod = "chmod 604 " + getApkPath();
                try {
                    // Mode 604 gives the owner read and write access and everyone else read-only
                    // access. The process's exit status is never checked, so false is returned
                    // only when the command fails to start.
                    Runtime.getRuntime().exec(chmod);
                } catch (IOException e) {
                    Logger.error("downloadNewVersion :error " + e.getMessage(), e);
                    return false;
                }
                // The analytics event fires only after the file has passed every check above.
                UMeng.newEvent("update_download_success");
                return true;
            }

            @Override
            public void onSuccess(Boolean ret) {
                // A false result from handleResponse also arrives here, so listeners must check
                // the flag rather than treat this event as success.
                EventBusUtils.post(new UpgradeDownloadOver(ret, getApkPath()));
            }

            @Override
            public void onFailure(NetException e, String errMsg) {
                Logger.error("download new version error " + e.getMessage(), e);
                // A network failure reports the same path with false, so listeners handle both
                // kinds of failure the same way.
                EventBusUtils.post(new UpgradeDownloadOver(false, getApkPath()));
            }
        });
    }

    /**
     * Returns true only when the file parses as an APK, has the running app's package name, and
     * both signature arrays are non-empty and equal as sets, so order and duplicates are ignored.
     * For example, an APK signed with {A} matches an installed {A}, but {A,B} against {A} fails.
     */
    private boolean isSignedLikeCurrentApp(String apkPath) {
        Context context = Up366Application.getGlobalContext();
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            // If the app's own package cannot be found, the catch below treats the APK as a
            // mismatch.
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] apkSigs = archive.signatures;
            Signature[] appSigs = installed.signatures;
            if (apkSigs == null || appSigs == null || apkSigs.length == 0 || appSigs.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(apkSigs)).equals(new HashSet<Signature>(Arrays.asList(appSigs)));
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("downloadNewVersion :error " + e.getMessage(), e);
            return false;
        }
    }

    private String getApkPath() {
        Context context = Up366Application.getGlobalContext();
        // The result is the files directory joined with up366mobile.apk by the platform separator.
        return context.getFilesDir().getAbsolutePath() + File.separatorChar + "up366mobile.apk";
    }
}
