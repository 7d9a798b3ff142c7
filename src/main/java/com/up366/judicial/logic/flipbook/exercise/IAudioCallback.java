package com.up366.judicial.logic.flipbook.exercise;

/**
 * Receives updates from AudioMgr. Positions are MediaPlayer milliseconds and arrive every 100 ms
 * while playing.
 */
public interface IAudioCallback {

    /**
     * Callback when audio duration set.
     * @param duration
     */
    public void setDuration(int duration);

    /**
     * Callback when current position value changed.
     * @param position
     */
    public void setCurrentPosition(int position);

    /**
     * Callback when resources complete playing.
     */
    public void onPlayFinished();
}
