/*
 * Contract for checking the server for a newer app build and downloading its APK.
 */
package com.up366.judicial.logic.versionupgrade;

public interface IVersionUpgradeMgr {

    //检测新版本
    void checkNewVersion();

    //下载新版本的APk
    void downloadNewVersion(String apkName, String downloadUrl);
}
