package com.up366.judicial.logic.mine.authlogin;

/**
 * The logged-in student: filled by fastjson from the "student" object of the login response and
 * kept in the student preferences by AuthMgr. Before any login the uuid is the same placeholder
 * that logout sets.
 */
public class StudentInfo {
    private int userType;
    private int schoolId;
    private int classId;
    private String className;
    private String studentUuid = "NOT-LOGIN-USER";
    private int studentId;
    private String studentName;
    private long gradeId;
    private String schoolName;
    private String accessToken;

    public int getUserType() {
        return userType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public int getSchoolId() {
        return schoolId;
    }

    public void setSchoolId(int schoolId) {
        this.schoolId = schoolId;
    }

    public int getClassId() {
        return classId;
    }

    public void setClassId(int classId) {
        this.classId = classId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getStudentUuid() {
        return studentUuid;
    }

    public void setStudentUuid(String studentUuid) {
        this.studentUuid = studentUuid;
    }

    /**
     * Selects the student's own service factory and local database.
     */
    public int getStudentId() {
        return studentId;
    }

    public void setStudentId(int studentId) {
        this.studentId = studentId;
    }

    public String getStudentName() {
        return studentName;
    }

    public void setStudentName(String studentName) {
        this.studentName = studentName;
    }

    public long getGradeId() {
        return gradeId;
    }

    public void setGradeId(long gradeId) {
        this.gradeId = gradeId;
    }

    public String getSchoolName() {
        return schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    /**
     * The token the login response carries; AuthMgr copies it into AuthInfo.
     */
    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
