/*
 * Replays later starts whose category sync gets a 503, a 403 and then a 401, and checks the
 * reaction to each: a 503 shows the page title as an offline toast and the splash finishes; a 403
 * shows the server's text and logs in twice more before the folders; a 401 leads to the login
 * screen with the token_expired dialog and the address kept. logins counts exact login requests to
 * measure the 403 case.
 */
package com.cynovia.commercial.sales.cvp.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.login.LoginActivity;
import com.cynovia.commercial.sales.cvp.ui.splash.SplashActivity;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The central handling of 503, 403 and 401 answers, met by the sync of a later start. */
public class ServerErrorTest extends BackendTest {

    private long logins() {
        return server.store().requests.stream().filter("GET /api/login"::equals).count();
    }

    @Test
    public void maintenanceForbiddenAndUnauthorisedAnswers() {
        SignedIn.signIn(server, app, "wizard_complete", 1, "legal_complete", 1);

        // The toast shows the page title with its line break and following space turned into one
        // space: "Down for maintenance".
        server.failNext("category/", 503, "<html><head><title>Down for\n maintenance</title></head></html>");
        Activity splash = app.launch(null);
        assertTrue(SignedIn.waitUntil(() -> ShadowToast.showedToast("Working as offline mode: Down for maintenance"), 20000));
        assertTrue(SignedIn.waitUntil(splash::isFinishing, 5000));

        long logins = logins();
        server.failNext("category/", 403, "Your account is blocked");
        app.launch(null);
        Activity screen = SignedIn.awaitScreen(app, SplashActivity.class);
        assertTrue(ShadowToast.showedToast("Your account is blocked"));
        // The 403 start adds two login requests before landing on the folders.
        assertEquals(logins + 2, logins());
        assertEquals(FolderActivity.class, screen.getClass());

        server.failNext("category/", 401, "Token expired");
        app.launch(null);
        screen = SignedIn.awaitScreen(app, SplashActivity.class, FolderActivity.class);
        assertEquals(LoginActivity.class, screen.getClass());
        assertEquals(screen.getString(R.string.token_expired), SignedIn.dialogText());
        assertEquals(SignedIn.EMAIL, ((android.widget.TextView) screen.findViewById(R.id.emailInputText)).getText().toString());
    }
}
