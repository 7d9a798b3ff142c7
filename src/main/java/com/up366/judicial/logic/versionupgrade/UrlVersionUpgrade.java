/*
 * Holds the version-check reply as two nested beans: Result carries the status code and Service
 * carries the new package's url, desc and name. fastjson fills them by matching the JSON keys to
 * these property names.
 */
package com.up366.judicial.logic.versionupgrade;

/**
 * The checkAppVersion response parsed by fastjson: a "result" code (0 means a newer version
 * exists) and the "service" describing that version's package.
 */
public class UrlVersionUpgrade {

    /**
     * Stays null when the parsed JSON has no "result" object, so callers need a null check before
     * getResult().getCode().
     */
    private Result result;
    /**
     * Read together with result; it describes the package only when the result code reports a
     * newer version.
     */
    private Service service;

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public Service getService() {
        return service;
    }

    public void setService(Service service) {
        this.service = service;
    }

    @Override
    public String toString() {
        return "UrlVersionUpgrade [result=" + result + ", service=" + service + "]";
    }

    public static class Result {
        /**
         * A primitive int, so it is 0 when the reply has no code, which the class comment reads as
         * "newer version exists".
         */
        private int code;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        @Override
        public String toString() {
            return "Result [code=" + code + "]";
        }
    }

    /**
     * Carries what the upgrade prompt needs: the package's download url, plus its desc and name.
     */
    public static class Service {
        /** download address of the new package */
        private String url;
        private String desc;
        private String name;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return "Service [url=" + url + ", desc=" + desc + ", name=" + name + "]";
        }
    }

}
