/*
 * Maps each editable personal-info field to an index, a SharedPreferences key and an Android
 * InputType. The static helpers dispatch on the index to read or write the matching PersonalInfo
 * property and to validate an entered value. A further helper turns a key string back into a
 * constant, and PersonalInfoRecoder stores fields under these keys. An empty string means no value
 * and, from validateValue, no error.
 */
package com.up366.judicial.logic.mine.personalinfo;

import android.content.Context;
import android.text.InputType;

import com.up366.common.utils.StringUtils;
import com.up366.common.utils.ValidatorUtils;
import com.up366.judicial.R;

public enum PersonalEnums {
    /**
     * Indexes run from 0 to 9 in declaration order, so getIndex equals ordinal(). The helpers
     * below compare against getIndex, so changing a number changes which field they touch.
     */
    PHOTO(0, "pref_photo", InputType.TYPE_CLASS_TEXT), REALNAME(1, "pref_realname", InputType.TYPE_CLASS_TEXT), EMAIL(2, "pref_email", InputType.TYPE_CLASS_TEXT), TELPHONE(
            3, "pref_telphone", InputType.TYPE_CLASS_PHONE), FIXEDPHONE(4, "pref_fixedphone", InputType.TYPE_CLASS_PHONE), IDCARD(5, "pref_idcard",
            InputType.TYPE_CLASS_TEXT), BIRTHDAY(6, "pref_birthday", InputType.TYPE_CLASS_TEXT), QQ(7, "pref_qq", InputType.TYPE_CLASS_NUMBER), SEX(8, "pref_sex",
            InputType.TYPE_CLASS_TEXT), GRADE(9, "pref_grade", InputType.TYPE_CLASS_TEXT);

    private int index;
    /**
     * The key under which PersonalInfoRecoder stores this field in its personal-info preferences
     * file.
     */
    private String preKey;
    /**
     * An android.text.InputType class constant: the phone fields use TYPE_CLASS_PHONE, QQ uses
     * TYPE_CLASS_NUMBER, and the rest use TYPE_CLASS_TEXT.
     */
    private int inputType;

    PersonalEnums(int index, String preKey, int inputType) {
        this.index = index;
        this.preKey = preKey;
        this.inputType = inputType;
    }

    public int getIndex() {
        return index;
    }

    public String getPreKey() {
        return preKey;
    }

    public int getInputType() {
        return inputType;
    }

    /**
     * QQ is both its own result and the fallback. Any key not listed, such as pref_photo, pref_qq
     * or null, returns QQ, because String.equals(null) is false.
     */
    public static PersonalEnums fromKeyGetEnum(String key) {
        PersonalEnums em = QQ;
        if (REALNAME.preKey.equals(key)) {
            em = REALNAME;
        } else if (EMAIL.preKey.equals(key)) {
            em = EMAIL;
        } else if (TELPHONE.preKey.equals(key)) {
            em = TELPHONE;
        } else if (FIXEDPHONE.preKey.equals(key)) {
            em = FIXEDPHONE;
        } else if (IDCARD.preKey.equals(key)) {
            em = IDCARD;
        } else if (GRADE.preKey.equals(key)) {
            em = GRADE;
        } else if (SEX.preKey.equals(key)) {
            em = SEX;
        } else if (BIRTHDAY.preKey.equals(key)) {
            em = BIRTHDAY;
        }
        return em;
    }
    
    /**
     * Builds a fresh PersonalInfo that carries only the uuid and the one field selected by index;
     * for example, index 2 sets just the email.
     */
    public static PersonalInfo getPersonalInfo(String uid,String value, int index){
        PersonalInfo vinfo = new PersonalInfo();
        vinfo.setStudent_uuid(uid);
    	setPersonInfoValue(value, index, vinfo);
    	return vinfo;
    }
    /**
     * PHOTO (index 0) and any index outside 1 to 9 return an empty string. SEX is turned into a
     * String by concatenation.
     */
    public static String getPersonInfoValue(int index,PersonalInfo vinfo){
    	String value = "";
    	 if (REALNAME.getIndex() == index) {
             value = vinfo.getFullName();
         } else if (EMAIL.getIndex() == index) {
             value = vinfo.getEmail();
         } else if (TELPHONE.getIndex() == index) {
        	 value = vinfo.getTel();
         } else if (FIXEDPHONE.getIndex() == index) {
        	 value =vinfo.getPhone();
         } else if (IDCARD.getIndex() == index) {
        	 value =vinfo.getIdCard();
         } else if (BIRTHDAY.getIndex() == index) {
        	 value =vinfo.getDob();
         } else if (QQ.getIndex() == index) {
        	 value =vinfo.getQq();
         } else if (SEX.getIndex() == index) {
        	 value = vinfo.getSex() + "";
         } else if (GRADE.getIndex() == index){
        	 value = vinfo.getGradeId();
         }
    	 return value;
    }
    
    /**
     * Indexes with no branch, PHOTO included, leave vinfo unchanged.
     */
    public static void setPersonInfoValue(String value, int index,PersonalInfo vinfo){
    	
    	if (REALNAME.getIndex() == index) {
            vinfo.setFullName(value);
        } else if (EMAIL.getIndex() == index) {
            vinfo.setEmail(value);
        } else if (TELPHONE.getIndex() == index) {
       	 vinfo.setTel(value);
        } else if (FIXEDPHONE.getIndex() == index) {
       	 vinfo.setPhone(value);
        } else if (IDCARD.getIndex() == index) {
       	 vinfo.setIdCard(value);
        } else if (BIRTHDAY.getIndex() == index) {
       	 vinfo.setDob(value);
        } else if (QQ.getIndex() == index) {
       	 vinfo.setQq(value);
        } else if (SEX.getIndex() == index) {
       	 vinfo.setSex(value);
        } else if (GRADE.getIndex() == index){
       	 vinfo.setGradeId(value);
        }
    }
    
    /**
     * An empty return means the value is valid. Name, email and mobile are required, and email and
     * mobile must also pass their ValidatorUtils format check. Fixed phone, ID card and QQ may be
     * empty but are checked when filled in. Birthday, sex, grade and photo are never rejected. For
     * example, an empty email gives pref_personal_v_email, while a value failing isMail gives
     * pref_personal_v_email_format.
     */
    public static String validateValue(Context context, String value, int index) {
        String error = "";
        if (REALNAME.getIndex() == index) {
            if (StringUtils.isEmptyOrNull(value)) {
                error = context.getString(R.string.pref_personal_v_name);
            } else {
                error = "";
            }
        } else if (EMAIL.getIndex() == index) {
            if (StringUtils.isEmptyOrNull(value)) {
                error = context.getString(R.string.pref_personal_v_email);
            } else {
                if (!ValidatorUtils.isMail(value)) {
                    error = context.getString(R.string.pref_personal_v_email_format);
                }
            }
        } else if (TELPHONE.getIndex() == index) {
            if (StringUtils.isEmptyOrNull(value)) {
                error = context.getString(R.string.pref_personal_v_telphone);
            } else {
                error = "";
                if (!ValidatorUtils.isMobile(value)) {
                    error = context.getString(R.string.pref_personal_v_telphone_format);
                }
            }
        } else if (FIXEDPHONE.getIndex() == index) {
            error = "";
            if (!StringUtils.isEmptyOrNull(value)) {
                if (ValidatorUtils.isTel(value)) {
                    error = "";
                } else {
                    error = context.getString(R.string.pref_personal_v_fixed);
                }
            }
        } else if (IDCARD.getIndex() == index) {
            error = "";
            if (!StringUtils.isEmptyOrNull(value)) {
                if (ValidatorUtils.isIdCardNo(value)) {
                    error = "";
                } else {
                    error = context.getString(R.string.pref_personal_v_idcard);
                }
            }
        } else if (QQ.getIndex() == index) {
            error = "";
            if (!StringUtils.isEmptyOrNull(value)) {
                if (ValidatorUtils.isQQ(value)) {
                    error = "";
                } else {
                    error = context.getString(R.string.pref_personal_v_qq);
                }
            }
        }
        return error;
    }

    /**
     * A key of 0 maps to pref_personal_boy and 1 maps to pref_personal_girl; any other key keeps
     * the pref_personal_scrite string.
     */
    public static String getSexString(Context context, int key) {
        String sexString = context.getString(R.string.pref_personal_scrite);
        switch (key) {
            case 0:
                sexString = context.getString(R.string.pref_personal_boy);
                break;
            case 1:
                sexString = context.getString(R.string.pref_personal_girl);
                break;
            default:
                break;
        }
        return sexString;
    }
}
