package com.up366.judicial;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start: Robolectric hosts the app as Android would. The local server starts, the
 * launcher activity opens, each started service runs, and each screen the app reaches is printed
 * with its visible texts. Not a test: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHarness.startServer();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        app.startActivity(launcher);
        Activity screen;
        while ((screen = AppHarness.launchNext()) != null) {
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                startService(service);
            }
            AppHarness.pump(5000);
            System.out.println("== " + screen.getClass().getName() + "\n"
                    + AppHarness.texts(screen.getWindow().getDecorView()));
        }
    }

    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) throws Exception {
        Class<android.app.Service> type = (Class<android.app.Service>) Class.forName(intent.getComponent().getClassName());
        Robolectric.buildService(type, intent).create().startCommand(0, 1);
        System.out.println("== service " + type.getName() + " started");
    }
}
