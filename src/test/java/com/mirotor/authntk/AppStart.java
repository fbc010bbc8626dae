package com.mirotor.authntk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README): launches the manifest's launcher activity in its host, Robolectric,
 * against the API stand-in, and prints what the first screen shows. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        RootActivity activity = Host.launch().get();
        System.out.println("=== " + activity.getClass().getSimpleName() + " shows:\n"
                + Host.screen(activity.getWindow().getDecorView()) + "===");
    }
}
