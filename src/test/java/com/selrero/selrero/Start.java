/*
 * Brings up the activity named by the app's manifest launch intent. The launch method is shared
 * with MainActivityTest's per-test setup. Run on its own, the test prints the live network-info
 * map and the output of a real four-packet ping, then destroys the activity.
 */
package com.selrero.selrero;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: the host's part. Run by `mvn -q test -Dtest=Start [-Dhost=NAME]`; the default test run
 * leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** Resolves the app's launch intent and brings its activity up: create, start, resume. */
    static ActivityController<? extends MainActivity> launch() throws ClassNotFoundException {
        // The activity class is taken from the launch intent, not a fixed name. If no launcher
        // activity is declared, the intent is null and getComponent fails. A class outside
        // MainActivity's hierarchy makes asSubclass throw ClassCastException.
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class), intent).setup();
    }

    @Test
    public void start() throws Exception {
        ActivityController<? extends MainActivity> controller = launch();
        System.out.println(controller.get().collectNetworkInfo());
        // The host comes from the host system property and falls back to loopback; the ping sends
        // four packets with a deadline of 2.
        System.out.println(MainActivity.runPing(4, 2, System.getProperty("host", "127.0.0.1"), null));
        // Destroying the activity lets it release what it holds, such as its executor.
        controller.destroy();
    }
}
