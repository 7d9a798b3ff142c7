/*
 * fastjson target that pairs a LoginResult status with the StudentInfo record. Either field stays
 * null when the response has no matching key, so check the result before reading the student.
 */
package com.up366.judicial.logic.mine.authlogin;

/**
 * The login response parsed by fastjson: a "result" status (code 0 means success) and the
 * "student" record.
 */
public class UrlStudentInfo {

    private LoginResult result;
    private StudentInfo student;

    public LoginResult getResult() {
        return result;
    }

    public void setResult(LoginResult result) {
        this.result = result;
    }

    public StudentInfo getStudent() {
        return student;
    }

    public void setStudent(StudentInfo student) {
        this.student = student;
    }

    @Override
    public String toString() {
        return "UrlStudentInfo [result=" + result + ", student=" + student + "]";
    }

    /**
     * Static nested, so it can be built alone. Its code is an int that reads as 0 when the key is
     * missing, and 0 is the success value.
     */
    public static class LoginResult {
        private int code;
        private String info;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        @Override
        public String toString() {
            return "LoginResult [code=" + code + ", info=" + info + "]";
        }
    }

}
