/*
 * Wraps one orgInfo string, set by the constructor and read back through its getter.
 */
package com.up366.judicial.common.bus;

public class JoinClassSuccessEvent {

    private String orgInfo;

    public JoinClassSuccessEvent(String orgInfo) {
        this.orgInfo = orgInfo;
    }

    public String getOrgInfo() {
        return orgInfo;
    }
}
