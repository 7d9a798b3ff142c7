/*
 * Player contract paired with IBigAudioCallback listeners; unlike IAudioMgr, choosing the file
 * also takes a delay time, and it has no current-time getter.
 */
package com.up366.judicial.logic.flipbook.exercise;

import com.up366.judicial.logic.utils.IHasCallback;

public interface IBigAudioMgr extends IHasCallback<IBigAudioCallback>{
    void setAudioFile(String audioFile, int delayTime);

    void toPlay(int currentPosition);

    void pausePlay();

    void resumePlaying();

    void stopPlay();

    int getDuration();

    int getAudioDuration(String audioFile);

    int getAudioTotalTimeInSecond();

    boolean isPlaying();
}
