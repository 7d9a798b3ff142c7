/*
 * Profile bean whose property names serve as the JSON keys, both when fastjson parses the server's
 * user object and when updateUser sends the fields back, so renaming a field or accessor changes
 * the name on the wire. Every field is a String, including dates and ids, so no type conversion
 * happens here.
 */
package com.up366.judicial.logic.mine.personalinfo;

import java.io.Serializable;

/**
 * The user's profile: the "user" object of the getUserInfo response, parsed by fastjson, and
 * the record PersonalInfoRecoder keeps in preferences. updateUser sends the fields under the
 * same names.
 */
public class PersonalInfo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps earlier serialized copies readable after compatible changes
	 * such as added fields; changing the value makes those copies fail to deserialize.
	 */
	private static final long serialVersionUID = 7521390358816472318L;

	/**
	 * The underscore stays because this is the JSON key; getStudent_uuid and setStudent_uuid map
	 * back to the same property name, student_uuid.
	 */
	private String student_uuid;
	private String photoUrl;
	private String fullName;
	private String email;
	private String tel;
	private String phone;
	private String idCard;
	private String dob;
	private String sex;
	private String qq;
	/**
	 * A String here, while StudentInfo holds gradeId as a long; converting between them, for
	 * example "3" to 3L, is up to the caller.
	 */
	private String gradeId;

	public String getStudent_uuid() {
		return student_uuid;
	}

	public void setStudent_uuid(String student_uuid) {
		this.student_uuid = student_uuid;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getIdCard() {
		return idCard;
	}

	public void setIdCard(String idCard) {
		this.idCard = idCard;
	}

	public String getDob() {
		return dob;
	}

	public void setDob(String dob) {
		this.dob = dob;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getQq() {
		return qq;
	}

	public void setQq(String qq) {
		this.qq = qq;
	}

	public String getGradeId() {
		return gradeId;
	}

	public void setGradeId(String gradeId) {
		this.gradeId = gradeId;
	}

	@Override
	public String toString() {
		return "PersonalInfo [student_uuid=" + student_uuid + ", photoUrl=" + photoUrl
				+ ", fullName=" + fullName + ", email=" + email + ", tel=" + tel + ", phone=" + phone
				+ ", idCard=" + idCard + ", dob=" + dob + ", sex=" + sex + ", qq=" + qq
				+ ", gradeId=" + gradeId + "]";
	}

}
