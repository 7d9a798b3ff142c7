package com.up366.judicial.logic.flipbook.exercise;

import com.up366.judicial.logic.utils.IHasCallback;

/**
 * Long-audio player contract whose progress is reported to IBigAudioCallback listeners.
 */
public interface IBigAudioMgr extends IHasCallback<IBigAudioCallback>{
    void setAudioFile(String record_path, int where);

    void toPlay(int currentPosition);

    void pausePlay();

    void resumePlaying();

    void stopPlay();

    int getDuration();

    int getAudioDuration(String recorder_path);

    int getAudioTotalTimeInSecond();

    boolean isPlaying();
}
