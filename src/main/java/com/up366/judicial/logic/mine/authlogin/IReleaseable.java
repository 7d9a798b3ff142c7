/*
 * Declares one method, release, taking no arguments and returning nothing.
 */
package com.up366.judicial.logic.mine.authlogin;

public interface IReleaseable {
    void release();
}
