/*
 * Plays one local audio file through Android's MediaPlayer and reports its duration, position and
 * end to registered IAudioCallback listeners. setAudioFile must come first: it prepares the file,
 * starts and immediately pauses it, and reports the duration. toPlay seeks, and onSeekComplete
 * then starts playback. resumePlaying and pausePlay start or stop the player together with a 100
 * ms UPTimer whose ticks report the current position. The isPlaying field records the requested
 * state and gates both the start after a seek and each position report, while the isPlaying()
 * method answers from whether a timer exists.
 */
package com.up366.judicial.logic.flipbook.exercise;

import android.media.MediaPlayer;

import com.umeng.analytics.MobclickAgent;
import com.up366.common.log.Logger;
import com.up366.common.task.Task;
import com.up366.common.task.TaskUtils;
import com.up366.common.utils.FileUtils;
import com.up366.judicial.Up366Application;
import com.up366.judicial.logic.service.BaseMgr;
import com.up366.judicial.logic.service.MgrFactory;
import com.up366.judicial.logic.utils.CallbackMgr;
import com.up366.judicial.logic.utils.ICallbackInvoker;
import com.up366.judicial.logic.utils.ICallbackMgr;
import com.up366.judicial.logic.utils.IUPTimerObserver;
import com.up366.judicial.logic.utils.UPTimer;

public class AudioMgr extends BaseMgr implements IAudioMgr,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnSeekCompleteListener, IUPTimerObserver {

    private UPTimer timer;
    private CallbackMgr<IAudioCallback> callbackMgr = new CallbackMgr<IAudioCallback>();
    private MediaPlayer mediaPlayer = null;
    private boolean timerCancle = true;
    /**
     * Holds the requested play state, which is set before asynchronous steps such as a seek
     * complete.
     */
    private boolean isPlaying = false;

    /**
     * Tick interval of the position timer in milliseconds.
     */
    private final int PERIOD = 100;

    public AudioMgr(MgrFactory factory) {
        super(factory);
    }

    private void stopTimer() {
        // The flag is set before the timer is cancelled, so a tick that reaches onTimeout
        // afterwards returns without touching the player.
        timerCancle = true;
        if (null != timer) {
            timer.cancel();
            timer = null;
        }
    }

    private void startTimer() {
        // Stopping first ensures at most one timer ticks against this manager.
        stopTimer();
        timerCancle = false;
        timer = new UPTimer();
        try {
            timer.schedule(this, PERIOD, PERIOD);
        } catch (Exception ex) {
            // 调度失败时改在主线程重新创建并启动计时器
            TaskUtils.getMainExecutor().post(new Task() {
                @Override
                public void run() {
                    timerCancle = false;
                    timer = new UPTimer();
                    timer.schedule(AudioMgr.this, PERIOD, PERIOD);
                }
            });

        }
    }

    @Override
    public void onTimeout(UPTimer timer) {
        if (timerCancle) {
            return;
        }
        notifyCurrentPosition(mediaPlayer.getCurrentPosition());
    }

    private void notifyCurrentPosition(final int position) {
        callbackMgr.invokeCallback(new ICallbackInvoker<IAudioCallback>() {
            @Override
            public void invoke(IAudioCallback audioCallback) {
                // Checked when each callback runs, so a position tick delivered after pausePlay or
                // stopPlay is dropped.
                if (isPlaying) {
                    audioCallback.setCurrentPosition(position);
                }
            }
        });
    }

    @Override
    public void setAudioFile(String audioFile) {
        if (!FileUtils.isFileExists(audioFile)) {
            throw new IllegalStateException("audioFile : " + audioFile
                    + " is not exists ...");
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnSeekCompleteListener(this);
        mediaPlayer.setOnCompletionListener(this);
        try {
            isPlaying = false;
            mediaPlayer.setDataSource(audioFile);
            mediaPlayer.prepare();
            // start followed at once by pause leaves the prepared player in the paused state, so a
            // later resumePlaying only needs start.
            mediaPlayer.start();
            mediaPlayer.pause();
            callbackMgr.invokeCallback(new ICallbackInvoker<IAudioCallback>() {
                @Override
                public void invoke(IAudioCallback audioCallback) {
                    // This is reported inside the try, so listeners get no duration when
                    // preparation fails; the exception is only logged.
                    audioCallback.setDuration(mediaPlayer.getDuration());
                }
            });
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
        // Uses a separate temporary player that is released in finally, leaving the playback
        // player untouched. Returns 0 when preparing fails.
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
        if (null != mediaPlayer) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        stopTimer();
    }

    @Override
    public int getDuration() {
        return mediaPlayer != null ? mediaPlayer.getDuration() : 0;
    }

    @Override
    public int getAudioTotalTimeInSecond() {
        // Integer division truncates, so 61500 ms gives 61.
        return mediaPlayer != null ? mediaPlayer.getDuration() / 1000 : 0;
    }

    @Override
    public int getCurrentTime() {
        try {
            // Returns 0 while paused or with no player, not the paused position. Errors are logged
            // and reported through MobclickAgent, and then 0 is returned.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                return mediaPlayer.getCurrentPosition();
            }
        } catch (Exception e) {
            Logger.error("getCurrentTime:" + e.getMessage());
            MobclickAgent.reportError(Up366Application.getGlobalContext(), e);
        }

        return 0;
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

        // When the player is already playing, the flag is set but no second timer is started.
        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
            return;
        }

        if (mediaPlayer != null) {
            mediaPlayer.start();
            startTimer();
        }
    }

    @Override
    public void toPlay(int begin) {
        // Set before seeking so that onSeekComplete starts playback. With no player, the flag
        // stays set and only an error is logged.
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
        // Playback starts only if the flag is still set, so a pausePlay between the seek and its
        // completion leaves the player paused.
        if (isPlaying) {
            mediaPlayer.start();
            startTimer();
        }
    }

    @Override
    public boolean isPlaying() {
        // Answers from whether a timer exists, so a running timer means playing. A playing player
        // with no timer is only logged and reported as not playing.
        if (mediaPlayer == null && timer == null) {
            return false;
        }
        if (mediaPlayer.isPlaying() && timer == null) {
            Logger.error("AudioMgr isPlaying() state error, mediaPlayer.isPlaying() is "
                                         + mediaPlayer.isPlaying() + " but timer is null ...");
        }
        return timer == null ? false : true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // The flag is cleared first, so any tick reported after this point is dropped by
        // notifyCurrentPosition.
        isPlaying = false;
        notifyPlayFinished();
        stopTimer();
    }


    @Override
    public ICallbackMgr<IAudioCallback> getCallbackMgr() {
        return callbackMgr;
    }

    private void notifyPlayFinished() {
        callbackMgr.invokeCallback(new ICallbackInvoker<IAudioCallback>() {
            @Override
            public void invoke(IAudioCallback audioCallback) {
                audioCallback.onPlayFinished();
            }
        });
    }
}
