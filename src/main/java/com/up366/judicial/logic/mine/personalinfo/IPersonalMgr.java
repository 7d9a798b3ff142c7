/*
 * Declares the personal-info operations: saving, loading from local storage or from the server,
 * and uploading a photo. Outcomes arrive through SyncInfoResult as a code and text, or through
 * PersonalInfoResult as a PersonalInfo.
 */
package com.up366.judicial.logic.mine.personalinfo;

public interface IPersonalMgr {

    void saveOrUpdatePersonalInfo(PersonalInfo personalInfo, SyncInfoResult infoResult);

    void loadLocalPersonInfo(PersonalInfoResult infoResult);

    void loadPersonInfoFromWeb(PersonalInfoResult infoResult);

    void uploadPhoto(String path, SyncInfoResult uploadListener);

    public interface SyncInfoResult {
        public void onResult(int code, String result);
    }
    public interface PersonalInfoResult {
        public void onResult(PersonalInfo info);
    }
}
