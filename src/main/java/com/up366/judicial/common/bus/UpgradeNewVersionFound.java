/*
 * Carries a description, an APK name and a download URL, fixed in that constructor order. All
 * three parameters are Strings, so swapped arguments still compile.
 */
package com.up366.judicial.common.bus;

public class UpgradeNewVersionFound {
    private String description;
    private String apkName;
    private String downUrl;

    public UpgradeNewVersionFound(String description, String apkName, String downUrl) {
        this.description = description;
        this.apkName = apkName;
        this.downUrl = downUrl;
    }

    public String getDescription() {
        return description;
    }

    public String getApkName() {
        return apkName;
    }

    public String getDownUrl() {
        return downUrl;
    }
}
