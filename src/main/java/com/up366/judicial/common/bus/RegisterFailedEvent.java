/*
 * Holds one info string for a failed registration, fixed when the event is constructed.
 */
package com.up366.judicial.common.bus;

public class RegisterFailedEvent {
    private String info;

    public RegisterFailedEvent(String info) {
        this.info = info;
    }

    public String getInfo() {
        return info;
    }
}
