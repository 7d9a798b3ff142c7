/*
 * Shows the welcome screen, sets up analytics and push, starts the background service and, after a
 * delay, opens the main screen. The first launch, as recorded by UninstallClean, waits four
 * seconds and marks itself installed; later launches wait two. The splash image is set and faded
 * in 100 ms after creation.
 */
package com.up366.judicial.ui.welcome;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.igexin.sdk.PushManager;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.umeng.analytics.AnalyticsConfig;
import com.umeng.analytics.MobclickAgent;
import com.up366.common.log.LogLevel;
import com.up366.common.log.Logger;
import com.up366.common.task.Task;
import com.up366.common.task.TaskUtils;
import com.up366.judicial.R;
import com.up366.judicial.Up366Service;
import com.up366.judicial.common.config.LoadConfig;
import com.up366.judicial.logic.versionupgrade.UninstallClean;
import com.up366.judicial.ui.MainVKActivity;

/**
 * 欢迎页面
 */
@ContentView(R.layout.splash_activity_content)
public class SplashActivity extends Activity {

    @ViewInject(R.id.imageView)
    private ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Injection fills imageView and sets the content layout from the class annotation, so it
        // must run before imageView is used.
        ViewUtils.inject(this);
        initUmeng();

        // 注册 第三方服务
        PushManager.getInstance().initialize(this.getApplicationContext());


        Intent intent = new Intent(this, Up366Service.class);
        // The background service is started again on every launch of the splash.
        startService(intent);

        // 延迟进入主界面
        if (!UninstallClean.getInstallState()) {
            UninstallClean.updateInstallState();
            Handler h = new Handler();
            h.postDelayed(new SplashTask(), 4*1000);
        } else {
            Handler h = new Handler();
            h.postDelayed(new SplashTask(), 2*1000);
        }


        // The image is set after a short delay on the main executor rather than directly in
        // onCreate.
        TaskUtils.getMainExecutor().postDelayed(new Task() {
            @Override
            public void run() {
                imageView.setImageResource(R.drawable.splash_bg);
                Animation animation = AnimationUtils.loadAnimation(SplashActivity.this, R.anim.fade_in);
                imageView.startAnimation(animation);
            }
        }, 100);
    }

    private void initUmeng() {
        AnalyticsConfig.setAppkey(LoadConfig.getInstance().loadDataFromConfig("UMENG_APPKEY"));
        AnalyticsConfig.setChannel(LoadConfig.getInstance().loadDataFromConfig("UMENG_CHANNEL"));
        // 日志级别低于 Warn 时开启 debug
        MobclickAgent.setDebugMode(Logger.LOG_LEVEL.ordinal() < LogLevel.LogLevelWarn.ordinal());
        // Automatic activity tracking is turned off so that the onPageStart and onPageEnd calls
        // below do the page counting.
        MobclickAgent.openActivityDurationTrack(false);
        MobclickAgent.updateOnlineConfig(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(getClass().getSimpleName()); // 统计页面
        MobclickAgent.onResume(this); // 统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getSimpleName()); // onPageEnd 在 onPause 之前调用
        MobclickAgent.onPause(this);
    }

    /**
     * Opens the main screen and finishes the splash, so Back does not return to it. A splash the
     * user already left with Back opens nothing.
     */
    class SplashTask implements Runnable {
        Intent intent = null;

        @Override
        public void run() {
            if (isFinishing()) {
                return;
            }
            intent = new Intent(SplashActivity.this, MainVKActivity.class);
            startActivity(intent);
            SplashActivity.this.finish();
        }
    }
}
