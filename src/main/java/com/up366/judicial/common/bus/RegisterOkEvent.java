/*
 * Holds the user name, password and student name given to the constructor. There are no setters,
 * so the three values stay as they were constructed.
 */
package com.up366.judicial.common.bus;

public class RegisterOkEvent {
    private String userName;
    private String password;
    private String studentName;

    public RegisterOkEvent(String userName, String password, String studentName) {
        this.userName = userName;
        this.password = password;
        this.studentName = studentName;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getStudentName() {
        return studentName;
    }
}
