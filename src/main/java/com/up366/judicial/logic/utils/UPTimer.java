/*
 * Runs a repeating timer whose ticks reach the observer through a Handler. The TimerTask sends an
 * empty message, and handleMessage calls onTimeout on the thread that created this UPTimer.
 */
package com.up366.judicial.logic.utils;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class UPTimer {

    private IUPTimerObserver timerObserver = null;
    /**
     * Static, so one Timer thread is shared by every UPTimer instance.
     */
    private static Timer timer;
    private Handler timerTriggerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            timerObserver.onTimeout(UPTimer.this);
        }
    };
    private TimerTask timerTask = new TimerTask() {
        @Override
        public void run() {
            Message msg = new Message();
            timerTriggerHandler.sendMessage(msg);
        }
    };

    /**
     * 开启计时器
     */
    public void schedule(IUPTimerObserver observer, long delay, long period) {
        if (timer == null) {
            timer = new Timer();
        }
        this.timerObserver = observer;
        // Each instance has one TimerTask, and a TimerTask can be scheduled only once, so this
        // should be called once per UPTimer.
        timer.schedule(timerTask, delay, period);
    }

    /**
     * Cancels only this task; the shared Timer stays alive for other instances.
     */
    public void cancel() {
        timerTask.cancel();
    }
}
