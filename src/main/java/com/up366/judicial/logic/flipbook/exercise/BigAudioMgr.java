/*
 * Plays one local audio file like AudioMgr, but can extend playback by a delay. After the audio
 * ends, the 100 ms timer keeps running and reports positions past the duration until delayTime has
 * elapsed, then reports the end. setAudioFile prepares the file and resets the delay state without
 * starting. resumePlaying either continues a pending delay countdown or starts the player and
 * timer, and toPlay seeks, after which onSeekComplete resumes. onCompletion chooses between
 * entering the countdown and finishing at once, and onTimeout either reports the player's position
 * or advances the countdown.
 */
package com.up366.judicial.logic.flipbook.exercise;

import android.media.MediaPlayer;

import com.up366.common.log.Logger;
import com.up366.common.utils.FileUtils;
import com.up366.judicial.logic.service.BaseMgr;
import com.up366.judicial.logic.service.MgrFactory;
import com.up366.judicial.logic.utils.CallbackMgr;
import com.up366.judicial.logic.utils.ICallbackInvoker;
import com.up366.judicial.logic.utils.ICallbackMgr;
import com.up366.judicial.logic.utils.IUPTimerObserver;
import com.up366.judicial.logic.utils.UPTimer;

public class BigAudioMgr extends BaseMgr implements IBigAudioMgr,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, IUPTimerObserver {

    private UPTimer timer;
    private CallbackMgr<IBigAudioCallback> callbackMgr = new CallbackMgr<IBigAudioCallback>();
    private MediaPlayer mediaPlayer = null;
    /**
     * Extra milliseconds reported after the audio's end; a value of 0 or less means playback
     * finishes right at the end.
     */
    private int delayTime = 0;
    /**
     * Milliseconds elapsed in the delay countdown; it is set to the duration when playback ends
     * without a delay.
     */
    private int position = 0;
    /**
     * True while the audio has ended and the delay countdown is running.
     */
    private boolean isComplate = false;
    private boolean timerCancle = true;
    private boolean isPlaying = false;

    private final int PERIOD = 100;

    public BigAudioMgr(MgrFactory factory) {
        super(factory);
    }

    private void stopTimer() {
        timerCancle = true;
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    private void startTimer() {
        stopTimer();
        timerCancle = false;
        timer = new UPTimer();
        timer.schedule(this, PERIOD, PERIOD);
    }

    @Override
    public void onTimeout(UPTimer timer) {
        if (timerCancle) {
            return;
        }

        // A tick with the player stopped is tolerated only while position has not passed
        // delayTime. Otherwise the tick throws, treating itself as one that should not have fired.
        if (!mediaPlayer.isPlaying() && position > delayTime) {
            throw new IllegalStateException(
                    "AudioMgr onTimeout state error, timer should stop ... position:"
                            + position
                            + " delayTime:"
                            + delayTime
                            + " mediaPlayer.isPlaying():"
                            + mediaPlayer.isPlaying());
        }

        if (!isComplate) {
            if (!mediaPlayer.isPlaying()) {
                Logger.error("AudioMgr onTimeout state error, isComepate is "
                                + isComplate + " but mediaPlayer.isPlaying() is "
                                + mediaPlayer.isPlaying());
                // When the player is stopped outside the countdown, the full duration is reported
                // as the position.
                notifyCurrentPosition(getDuration());
            } else {
                notifyCurrentPosition(mediaPlayer.getCurrentPosition());
            }

        } else {
            // Traced for duration 30000 and delayTime 500, the ticks report 30100, 30200, 30300
            // and 30400. The fifth tick reaches 500, resets the state, stops the timer and reports
            // the end.
            position += PERIOD;
            if (position >= delayTime) {
                position = 0;
                isComplate = false;
                stopTimer();
                notifyPlayFinished();
            } else {
                notifyCurrentPosition(getDuration() + position);
            }

        }
    }

    private void notifyPlayFinished() {
        callbackMgr.invokeCallback(new ICallbackInvoker<IBigAudioCallback>() {
            @Override
            public void invoke(IBigAudioCallback audioCallback) {
                audioCallback.onPlayFinished();
            }
        });
    }

    private void notifyCurrentPosition(final int currentPosition) {
        callbackMgr.invokeCallback(new ICallbackInvoker<IBigAudioCallback>() {
            @Override
            public void invoke(IBigAudioCallback audioCallback) {
                audioCallback.setCurrentPosition(currentPosition);
            }
        });
    }

    @Override
    public void setAudioFile(String audioFile, int delayTime) {
        if (!FileUtils.isFileExists(audioFile)) {
            throw new IllegalStateException("audioFile : " + audioFile
                    + " is not exists ...");
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnCompletionListener(this);
        try {
            // Resets the countdown before loading, so a new file starts with no pending delay.
            this.delayTime = delayTime;
            position = 0;
            isComplate = false;
            isPlaying = false;
            mediaPlayer.setDataSource(audioFile);
            mediaPlayer.prepare();
            // 大音频不自动播放，需手动调用start
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    @Override
    public int getAudioDuration(String audioFile) {
        MediaPlayer mediaPlayer = new MediaPlayer();
        if (!FileUtils.isFileExists(audioFile)) {
            throw new IllegalStateException("audioFile : " + audioFile
                    + " is not exists ...");
        }
        int duration = 0;
        try {
            mediaPlayer.setDataSource(audioFile);
            mediaPlayer.prepare();
            duration = mediaPlayer.getDuration();
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        } finally {
            mediaPlayer.release();
        }
        return duration;
    }

    @Override
    public void stopPlay() {
        isPlaying = false;
        // Ticks are stopped before the player that onTimeout reads is released.
        stopTimer();
        if (null != mediaPlayer) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public int getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public int getAudioTotalTimeInSecond() {
        return mediaPlayer != null ? mediaPlayer.getDuration() / 1000 : 0;
    }

    @Override
    public void pausePlay() {
        isPlaying = false;
        if (null != mediaPlayer) {
            mediaPlayer.pause();
        }
        stopTimer();
    }

    @Override
    public void resumePlaying() {
        isPlaying = true;

        // delay time effect, do something here ...
        if (delayTime > 0 && isComplate && position < delayTime) {
            startTimer();
        } else {
            // Otherwise the countdown state is cleared and a stopped player is started with a
            // fresh timer; a player that is already playing is left as it is.
            if (null != mediaPlayer && !mediaPlayer.isPlaying()) {
                isComplate = false;
                position = 0;
                mediaPlayer.start();
                startTimer();
            }

            // A playing player with no timer breaks the rule that playback always has a ticking
            // timer, so this throws.
            if (null != mediaPlayer && mediaPlayer.isPlaying() && timer == null) {
                throw new IllegalStateException("AudioMgr isPlaying() state error, mediaPlayer.isPlaying() is "
                        + mediaPlayer.isPlaying() + " but timer is null ...");
            }
        }
    }

    @Override
    public void toPlay(int begin) {
        isPlaying = true;
        if (null == mediaPlayer) {
            Logger.error("Media player is not found!");
            return;
        } else {
            mediaPlayer.seekTo(begin);
        }
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        // resumePlaying runs afterwards in every case and sets the play flag. Every completed seek
        // therefore ends by resuming either the player or the delay countdown.
        if (!isPlaying) {
            pausePlay();
        }

        resumePlaying();

        if (mediaPlayer.isPlaying() && timer == null) {
            throw new IllegalStateException("AudioMgr isPlaying() state error, mediaPlayer.isPlaying() is "
                    + mediaPlayer.isPlaying() + " but timer is null ...");
        }
    }

    @Override
    public boolean isPlaying() {
        // Gives the same timer-based answer as AudioMgr. During the delay countdown the timer runs
        // while the player is stopped, so this still reports true.
        if (mediaPlayer == null && timer == null) {
            return false;
        }
        if (mediaPlayer.isPlaying() && timer == null) {
            Logger.error("AudioMgr isPlaying() state error, mediaPlayer.isPlaying() is "
                                         + mediaPlayer.isPlaying() + " but timer is null ...");
        }
        return timer == null ? false : true;
    }

    /**
     * setAudioFile registers only the seek and completion listeners and prepares synchronously
     * with prepare(), so preparation is not observed here.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // With a delay, the timer is kept running and enters the countdown in onTimeout. Without
        // one, position is set to the duration, the timer stops and the end is reported.
        if (delayTime > 0) {
            isComplate = true;
            position = 0;
            isPlaying = true;
            timerCancle = false;
        } else {
            isComplate = false;
            // position holds the duration here, and resumePlaying resets it to 0 before starting
            // again.
            position = getDuration();
            isPlaying = false;
            stopTimer();
            notifyPlayFinished();
        }
    }

    @Override
    public ICallbackMgr<IBigAudioCallback> getCallbackMgr() {
        return callbackMgr;
    }
}
