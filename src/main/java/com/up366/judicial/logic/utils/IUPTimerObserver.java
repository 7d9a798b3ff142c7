/*
 * Receives a call each time a UPTimer fires.
 */
package com.up366.judicial.logic.utils;

public interface IUPTimerObserver {

    void onTimeout(UPTimer timer);
}
