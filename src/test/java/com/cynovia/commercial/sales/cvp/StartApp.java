package com.cynovia.commercial.sales.cvp;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the program: the app under Robolectric from the manifest's launcher (CvpApplication, then
 * SplashActivity), through the real start-up to the screen it reaches; prints that screen's
 * activity and visible texts and saves a PNG of it (target/screen.png).
 */
public final class StartApp {

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public static class Screen {
        @Test
        public void start() throws Exception {
            Activity screen = new AppRunner().launch(null);
            System.out.println("Screen: " + screen.getClass().getName());
            for (String text : AppRunner.visibleTexts(screen)) {
                System.out.println("  " + text);
            }
            File png = new File("target/screen.png");
            AppRunner.saveScreenshot(screen, png);
            System.out.println("Saved " + png.getAbsolutePath());
        }
    }
}
