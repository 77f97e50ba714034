package com.cynovia.commercial.sales.cvp;

import com.cynovia.commercial.sales.cvp.backend.BackendServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Paths;

/** A job test: the backend stand-in seeded from stubs/server/seed.json, and the app pointed at it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public abstract class BackendTest {

    protected BackendServer server;
    protected final AppRunner app = new AppRunner();

    @Before
    public void startBackend() throws Exception {
        SignedIn.freshInstall();
        server = BackendServer.start(Paths.get("stubs/server/seed.json"));
        AppConfig.apiUrl = server.apiUrl();
        AppConfig.mediaUrl = server.filesUrl();
    }

    @After
    public void stopBackend() {
        app.close();
        server.stop();
    }
}
