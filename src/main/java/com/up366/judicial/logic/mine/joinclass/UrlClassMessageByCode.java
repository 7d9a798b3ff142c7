/*
 * fastjson target for looking up a class by its invitation code. The outer object only wraps the
 * static ClaInfoResult, whose int code decides failure and whose names describe the school and
 * class that the code leads to.
 */
package com.up366.judicial.logic.mine.joinclass;

/**
 * The getClassMessageByCode response parsed by fastjson. Its "result" holds the code (below 0
 * means failure), the info text and the names of the school and class the code invites to.
 */
public class UrlClassMessageByCode {

    private ClaInfoResult result;

    public ClaInfoResult getResult() {
        return result;
    }

    public void setResult(ClaInfoResult result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "UrlClassMessageByCode [result=" + result + "]";
    }

    public static class ClaInfoResult {
        /**
         * A code below 0 means failure, so 0 and every positive value pass; for example, -1 fails
         * while 0 or 2 passes, and a missing key reads as 0.
         */
        private int code;
        private String info;
        /**
         * schoolName and className are null when the response leaves them out.
         */
        private String schoolName;
        private String className;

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

        public String getSchoolName() {
            return schoolName;
        }

        public void setSchoolName(String schoolName) {
            this.schoolName = schoolName;
        }

        public String getClassName() {
            return className;
        }

        public void setClassName(String className) {
            this.className = className;
        }

        @Override
        public String toString() {
            return "ClaInfoResult [code=" + code + ", info=" + info + ", schoolName="
                    + schoolName + ", className=" + className + "]";
        }
    }

}
