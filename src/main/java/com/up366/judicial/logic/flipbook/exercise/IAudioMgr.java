/*
 * Declares an audio player contract whose listeners are IAudioCallback objects: pick a file, play
 * from a position, pause, resume, stop, and query timing.
 */
package com.up366.judicial.logic.flipbook.exercise;

import com.up366.judicial.logic.utils.IHasCallback;

public interface IAudioMgr extends IHasCallback<IAudioCallback> {
    int getCurrentTime();

    void setAudioFile(String audioFile);

    void toPlay(int begin);

    void pausePlay();

    void resumePlaying();

    void stopPlay();

    int getDuration();

    int getAudioDuration(String audioFile);

    int getAudioTotalTimeInSecond();

    boolean isPlaying();
}
