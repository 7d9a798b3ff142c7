/*
 * Script bridge for the text page: pause, stop and start go through the TextViewAudioCtrl given at
 * construction, while seeking and reading the position use the audio service directly. It also
 * reports, once only, whether the text page is being opened for the first time.
 */
package com.up366.judicial.ui.flipbook.exercise;

import android.webkit.JavascriptInterface;

import com.up366.judicial.common.utils.PreferenceUtils;
import com.up366.judicial.logic.flipbook.exercise.IAudioMgr;
import com.up366.judicial.logic.service.ContextMgr;

public class ViewTextJSInterface {

    private TextViewAudioCtrl ctrl;

	public interface TextViewAudioCtrl {
		public void puasePlay();

		public void resumePlay();
	}

	/**
	 * A field initializer runs before the constructor body, so the service is fetched as soon as
	 * the object is built.
	 */
	private IAudioMgr audioMgr = ContextMgr.getService(IAudioMgr.class);

    public ViewTextJSInterface(TextViewAudioCtrl ctrl) {
		super();
		this.ctrl = ctrl;
	}

	@JavascriptInterface
	public void pause() {
		ctrl.puasePlay();
	}

	@JavascriptInterface
	public void start() {
		ctrl.resumePlay();
	}

    @JavascriptInterface
    public void stopPlay() {
        // Stop maps to the same pause as pause().
        ctrl.puasePlay();
    }
	@JavascriptInterface
	public void toPlay(int begin) {
		// Seeks first, then resumes through ctrl so playback continues from begin.
		audioMgr.toPlay(begin);
		ctrl.resumePlay();
	}

	@JavascriptInterface
	public int getCurrentTime() {

		return audioMgr.getCurrentTime();
	}

	@JavascriptInterface
	public boolean isFristStartQuesDetail() {
		boolean result = false;
		// The flag defaults to true and is cleared on the first call, so only that call returns
		// true; later calls return false while the stored value stays false.
		if (PreferenceUtils.getBoolean("firstStartQuesDetail",true)) {
			PreferenceUtils.putBoolean("firstStartQuesDetail", false);
			result = true;
		}
		return result;
	}

}
