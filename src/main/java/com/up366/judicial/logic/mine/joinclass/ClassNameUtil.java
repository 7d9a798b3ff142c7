/*
 * Builds the label "school class" for the signed-in student. Either part is replaced with a fixed
 * default when it is empty or contains "null" in any letter case, so a school named "NULL" becomes
 * the default school name.
 */
package com.up366.judicial.logic.mine.joinclass;

import com.up366.common.utils.StringUtils;
import com.up366.judicial.logic.mine.authlogin.IAuthMgr;
import com.up366.judicial.logic.mine.authlogin.StudentInfo;
import com.up366.judicial.logic.service.ContextMgr;

import java.util.Locale;

public class ClassNameUtil {

    public static String getUserClassName() {
        StudentInfo sInfo = ContextMgr.getService(IAuthMgr.class).getStudentInfo();
        String school = sInfo.getSchoolName();
        // Lower-casing with the English locale makes the "null" check match the same way whatever
        // the device locale is.
        if (StringUtils.isEmptyOrNull(school) || school.toLowerCase(Locale.ENGLISH).contains("null")) {
            school = "示例教育";
        }
        String class_ = sInfo.getClassName();
        if (StringUtils.isEmptyOrNull(class_) || class_.toLowerCase(Locale.ENGLISH).contains("null")) {
            class_ = "示例教育真题班";
        }
        String org = school + " " + class_;
        if(StringUtils.isEmptyOrNull(org)) {
            org = "示例教育" + " " + "示例教育真题班";
        }
        return org;
    }
}
