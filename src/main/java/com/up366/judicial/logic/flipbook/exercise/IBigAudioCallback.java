/*
 * Listener that receives a player's duration, current-position updates and the end of playback.
 */
package com.up366.judicial.logic.flipbook.exercise;

public interface IBigAudioCallback {
    void setDuration(int duration);
    void setCurrentPosition(int currentPosition);
    void onPlayFinished();
}
