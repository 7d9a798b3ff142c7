// Stands in for ShareSDK's OnekeyShare. No share dialog is rebuilt: show() only keeps this share,
// with everything set on it, as the last one shown.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class OnekeyShare {

    private static OnekeyShare lastShown;

    /**
     * Everything set on this share, keyed by what it is ("title", "text", "silent", ...).
     */
    private final Map<String, Object> content = new HashMap<String, Object>();

    public static OnekeyShare getLastShown() {
        return lastShown;
    }

    public Map<String, Object> getContent() {
        return content;
    }

    public void disableSSOWhenAuthorize() {
        content.put("disableSSOWhenAuthorize", true);
    }

    public void setNotification(int icon, String title) {
        content.put("notificationIcon", icon);
        content.put("notificationTitle", title);
    }

    public void setTitle(String title) {
        content.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        content.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        content.put("text", text);
    }

    public void setImagePath(String imagePath) {
        content.put("imagePath", imagePath);
    }

    public void setUrl(String url) {
        content.put("url", url);
    }

    public void setComment(String comment) {
        content.put("comment", comment);
    }

    public void setSite(String site) {
        content.put("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        content.put("siteUrl", siteUrl);
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        content.put("shareContentCustomizeCallback", callback);
    }

    public void setSilent(boolean silent) {
        content.put("silent", silent);
    }

    public void setDialogMode() {
        content.put("dialogMode", true);
    }

    public void show(Context context) {
        lastShown = this;
    }
}
