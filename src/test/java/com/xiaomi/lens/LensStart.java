package com.xiaomi.lens;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * README's start command (mvn test -Dtest=LensStart): runs the program in its host, Robolectric, the way a
 * user starts it from the launcher, with a back camera registered; prints what the screen shows and writes
 * a picture of the window to target/start-screen.png. It drives nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LensStart {
    @Test
    public void start() throws Exception {
        Host.registerBackCamera();
        Activity activity = Host.launch().get();
        System.out.println("== " + activity.getClass().getName() + " shows:\n" + Host.texts(activity));
        File picture = new File(System.getProperty("basedir", "."), "target/start-screen.png");
        Host.picture(activity, picture);
        System.out.println("== picture of the window: " + picture);
    }
}
