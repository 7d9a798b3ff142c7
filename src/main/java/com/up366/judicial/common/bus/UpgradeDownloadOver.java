/*
 * Pairs a download success flag with an APK path. The constructor does not check that the path
 * agrees with the flag.
 */
package com.up366.judicial.common.bus;

public class UpgradeDownloadOver {

    private boolean downloadSuccess;
    private String apkPath;

    public UpgradeDownloadOver(boolean downloadSuccess, String apkPath) {
        this.downloadSuccess = downloadSuccess;
        this.apkPath = apkPath;
    }

    public boolean isDownloadSuccess() {
        return downloadSuccess;
    }

    public String getApkPath() {
        return apkPath;
    }
}
