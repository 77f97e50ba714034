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

import com.cynovia.commercial.sales.cvp.backend.BackendServer;

import java.io.File;
import java.nio.file.Paths;

/**
 * Starts the program: the backend stand-in (seeded from stubs/server/seed.json), then the app under Robolectric from the manifest's launcher (CvpApplication, then
 * SplashActivity), through the real start-up to the screen it reaches; prints that screen's
 * activity and visible texts and saves a PNG of it (target/screen.png).
 */
public final class StartApp {

    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        BackendServer server = BackendServer.start(Paths.get("stubs/server/seed.json"));
        System.setProperty("cvp.apiUrl", server.apiUrl());
        System.setProperty("cvp.mediaUrl", server.filesUrl());
        System.out.println("Backend stand-in: " + server.apiUrl());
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
            AppConfig.apiUrl = System.getProperty("cvp.apiUrl");
            AppConfig.mediaUrl = System.getProperty("cvp.mediaUrl");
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
