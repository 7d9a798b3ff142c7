/*
 * Stores the signed-in user's profile fields and a grade map in two private SharedPreferences
 * files, reached through the application's global context. Profile fields are written under the
 * PersonalEnums keys plus a uuid key. They are read back as a PersonalInfo, with an empty string
 * for each missing value. When online, initUserInfo asks IPersonalMgr for the server copy.
 * getPhotoPath builds the local photo file name from the current student's uuid.
 */
package com.up366.judicial.logic.mine.personalinfo;

import android.content.Context;
import android.content.SharedPreferences;

import com.up366.common.log.Logger;
import com.up366.common.utils.FileUtils;
import com.up366.common.utils.NetworkStatus;
import com.up366.common.utils.StringUtils;
import com.up366.judicial.Up366Application;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.service.ContextMgr;

import java.util.Iterator;
import java.util.Map;

public class PersonalInfoRecoder {
    /**
     * Profile fields and the generic key-value entries share this file. putGradeInfo clears only
     * GRADE_INFO_SECTION, so the entries here survive a grade update.
     */
    private final static String PERSONAL_INFO_SECTION = "com.up366.mobile_preferences";
    private final static String GRADE_INFO_SECTION = "com.up366.mobile_gradeInfo_preferences";
    private final static String PERSONAL_INFO_UUID = "pref_uuid";
    /**
     * getPhotoPath joins this to the external storage directory.
     */
    private final static String IMG_RELATIVE_PATH = "/Up366Mobile/photo/";

    public static void initUserInfo() {
        // The instance exists only to reach initLoadData and holds no state.
        new PersonalInfoRecoder().initLoadData();
    }

    public static void putGradeInfo(Map<String, String> grade) {
        Iterator<Map.Entry<String, String>> iterator = grade.entrySet().iterator();
        // Clearing and committing first drops any key absent from the new map. A fresh editor then
        // writes each entry, so after both commits the file holds grade's entries and nothing
        // else.
        SharedPreferences.Editor edit = getGradeEdit().clear();
        edit.commit();
        edit = getGradeEdit();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            edit.putString(entry.getKey(), entry.getValue());
        }
        edit.commit();
    }

    public static void getGradeInfo(Map<String, String> grade) {
        SharedPreferences info = getShareGrade();
        // The caller's map is emptied, then filled. The cast treats every stored value as a
        // String, which is how putGradeInfo writes them.
        grade.clear();

        grade.putAll((Map<? extends String, ? extends String>) info.getAll());
    }

    /**
     * Each field gets an empty string when its key is absent from the file.
     */
    public static PersonalInfo loadLocalPersonalInfo() {
        PersonalInfo personalInfo = new PersonalInfo();
        SharedPreferences info = getShare();
        personalInfo.setStudent_uuid(info.getString(PERSONAL_INFO_UUID, ""));

        personalInfo.setPhotoUrl(info.getString(PersonalEnums.PHOTO.getPreKey(), ""));
        personalInfo.setFullName(info.getString(PersonalEnums.REALNAME.getPreKey(), ""));
        personalInfo.setEmail(info.getString(PersonalEnums.EMAIL.getPreKey(), ""));
        personalInfo.setTel(info.getString(PersonalEnums.TELPHONE.getPreKey(), ""));
        personalInfo.setPhone(info.getString(PersonalEnums.FIXEDPHONE.getPreKey(), ""));
        personalInfo.setIdCard(info.getString(PersonalEnums.IDCARD.getPreKey(), ""));
        personalInfo.setDob(info.getString(PersonalEnums.BIRTHDAY.getPreKey(), ""));
        personalInfo.setSex(info.getString(PersonalEnums.SEX.getPreKey(), ""));

        personalInfo.setQq(info.getString(PersonalEnums.QQ.getPreKey(), ""));
        personalInfo.setGradeId(info.getString(PersonalEnums.GRADE.getPreKey(), ""));
        return personalInfo;
    }

    public static boolean saveLocalPersonalInfo(PersonalInfo personalInfo) {
        // A null object, or a uuid shorter than 10 characters, writes nothing and returns false;
        // for example, a 9-character uuid is rejected.
        if (personalInfo == null || personalInfo.getStudent_uuid() == null || personalInfo.getStudent_uuid().length() < 10) {
            return false;
        }

        SharedPreferences.Editor edit = getEdit();
        if (personalInfo.getStudent_uuid() != null) {
            edit.putString(PERSONAL_INFO_UUID, personalInfo.getStudent_uuid());
        }
        // Null fields are skipped, so their previously stored values stay; an empty string does
        // overwrite.
        if (personalInfo.getPhotoUrl() != null) {
            edit.putString(PersonalEnums.PHOTO.getPreKey(), personalInfo.getPhotoUrl());
        }
        if (personalInfo.getFullName() != null) {
            edit.putString(PersonalEnums.REALNAME.getPreKey(), personalInfo.getFullName());
        }
        if (personalInfo.getEmail() != null) {
            edit.putString(PersonalEnums.EMAIL.getPreKey(), personalInfo.getEmail());
        }
        if (personalInfo.getTel() != null) {
            edit.putString(PersonalEnums.TELPHONE.getPreKey(), personalInfo.getTel());
        }
        if (personalInfo.getPhone() != null) {
            edit.putString(PersonalEnums.FIXEDPHONE.getPreKey(), personalInfo.getPhone());
        }
        if (personalInfo.getIdCard() != null) {
            edit.putString(PersonalEnums.IDCARD.getPreKey(), personalInfo.getIdCard());
        }
        if (personalInfo.getDob() != null) {
            edit.putString(PersonalEnums.BIRTHDAY.getPreKey(), personalInfo.getDob());
        }
        if (personalInfo.getSex() != null) {
            // String.valueOf stores the sex value as text, whatever type getSex returns.
            edit.putString(PersonalEnums.SEX.getPreKey(), String.valueOf(personalInfo.getSex()));
        }
        if (personalInfo.getQq() != null) {
            edit.putString(PersonalEnums.QQ.getPreKey(), personalInfo.getQq());
        }
        if (personalInfo.getGradeId() != null) {
            edit.putString(PersonalEnums.GRADE.getPreKey(), personalInfo.getGradeId());
        }
        // commit writes synchronously, so the values are persisted before true is returned.
        edit.commit();
        return true;
    }

    public static String getPersonalInfoString(String key, String defValue) {
        SharedPreferences info = getShare();
        return info.getString(key, defValue);
    }

    public static boolean setPersonalInfoString(String key, String value) {
        SharedPreferences.Editor edit = getEdit();
        // A null key writes nothing, but commit still runs.
        if (key != null) {
            edit.putString(key, value);
        }

        edit.commit();
        return false;
    }

    public static int getPersonalInfoInt(String key, int defValue) {
        SharedPreferences info = getShare();
        return info.getInt(key, defValue);
    }

    public static boolean setPersonalInfoInt(String key, int value) {
        SharedPreferences.Editor edit = getEdit();
        if (key != null) {
            edit.putInt(key, value);
        }
        edit.commit();
        return false;
    }

    /**
     * Each call opens a new editor, so changes made through one editor reach the file only when
     * that editor commits.
     */
    private static SharedPreferences.Editor getEdit() {
        return Up366Application.getGlobalContext().getSharedPreferences(PERSONAL_INFO_SECTION, Context.MODE_PRIVATE).edit();
    }

    private static SharedPreferences.Editor getGradeEdit() {
        return Up366Application.getGlobalContext().getSharedPreferences(GRADE_INFO_SECTION, Context.MODE_PRIVATE).edit();
    }

    private static SharedPreferences getShare() {
        return Up366Application.getGlobalContext().getSharedPreferences(PERSONAL_INFO_SECTION, Context.MODE_PRIVATE);
    }

    private static SharedPreferences getShareGrade() {
        return Up366Application.getGlobalContext().getSharedPreferences(GRADE_INFO_SECTION, Context.MODE_PRIVATE);
    }

    /**
     * Nothing is requested while offline. Otherwise the server copy is loaded, and a non-empty
     * photo URL from it is passed to loadPersonalPhoto.
     */
    private void initLoadData() {
        IPersonalMgr.PersonalInfoResult infoResult = new IPersonalMgr.PersonalInfoResult() {

            @Override
            public void onResult(PersonalInfo person) {
                if (person != null) {
                    if (!StringUtils.isEmptyOrNull(person.getPhotoUrl())) {
                        Logger.debug("personal  photo url :" + person.getPhotoUrl());
                        loadPersonalPhoto(person.getPhotoUrl());
                    }
                }
            }
        };
        if (NetworkStatus.isConnected()) {
            ContextMgr.getService(IPersonalMgr.class).loadPersonInfoFromWeb(infoResult);
        }
    }

    private void loadPersonalPhoto(String picUrl) {
        if (!NetworkStatus.isConnected()) {
            return;
        }

    }



    /**
     * Creates the photo directory first, then returns <external
     * storage>/Up366Mobile/photo/<uuid>.jpg. An empty uuid uses the file name xxxx.jpg instead.
     */
    public static String getPhotoPath() {
        FileUtils.makeDirUnderExternalStorage(IMG_RELATIVE_PATH);
        String uid = String.valueOf(ContextMgr.getService(IAuthMgr.class).getStudentInfo().getStudentUuid());
        if (StringUtils.isEmptyOrNull(uid)) {
            uid = "xxxx";
        }
        return FileUtils.combineFilePath(FileUtils.getExternalStorageDir(), IMG_RELATIVE_PATH) + uid + ".jpg";
    }

}
