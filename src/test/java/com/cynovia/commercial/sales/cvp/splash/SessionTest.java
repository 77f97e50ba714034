/*
 * Drives later launches of the app through the splash screen against the test backend, and checks
 * which screen each launch ends on and which requests it sends. Each test first sets up the state
 * with SignedIn.signIn or SignedIn.freshInstall. Most then note the size of the server's request
 * log, so that requestsSince(before) holds only the launch's own traffic. The offline tests call
 * goOffline before app.launch, so the launch sees no active network from its first step. They then
 * confirm the no-internet dialog with pressOk.
 */
package com.cynovia.commercial.sales.cvp.splash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.login.LoginActivity;
import com.cynovia.commercial.sales.cvp.ui.splash.SplashActivity;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Later starts of the app, with a stored session, an expired token, no network. */
public class SessionTest extends BackendTest {

    /**
     * Clears the active network on Robolectric's ConnectivityManager shadow, so the app sees no
     * connection for the rest of the test; nothing here restores it.
     */
    private static void goOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    /**
     * Clicks the positive button of the dialog shown last, so call it only after asserting which
     * dialog that is.
     */
    private static void pressOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aLaterStartWithAStoredSessionGoesStraightToTheLandingScreen() {
        SignedIn.signIn(server, app, "wizard_complete", 1, "legal_complete", 1);
        // The request log's length after sign-in; everything after this index was sent by the
        // launch below.
        int before = server.store().requests.size();

        app.launch(null);
        // Waits for the launch to move beyond the splash and returns the screen it settles on.
        Activity screen = SignedIn.awaitScreen(app, SplashActivity.class);

        assertEquals(FolderActivity.class, screen.getClass());
        List<String> requests = server.store().requestsSince(before);
        // The stored session is checked with a login GET and then a fetch of the user, in that
        // order, and no request in the launch mentions requestToken.
        assertEquals("GET /api/login", requests.get(0));
        assertEquals("GET /api/user/me", requests.get(1));
        assertFalse(requests.toString(), requests.stream().anyMatch(r -> r.contains("requestToken")));
    }

    @Test
    public void aNewServerIdForTheStoredCredentialsWipesTheLocalDataAndSyncsAfresh() throws Exception {
        SignedIn.signIn(server, app, "wizard_complete", 1, "legal_complete", 1);
        // Giving the signed-in user the server-side id 7 makes the id the server returns at launch
        // differ from the one stored on the device.
        server.store().user(SignedIn.EMAIL).put("id", 7);
        int before = server.store().requests.size();

        app.launch(null);
        Activity screen = SignedIn.awaitScreen(app, SplashActivity.class);

        assertEquals(FolderActivity.class, screen.getClass());
        // The local settings take the server's id 7, and a category sync with timestamp=0 is sent,
        // which is a sync from the start rather than a delta.
        assertEquals(7, UserSettingsRepo.get().getId());
        assertTrue(server.store().requestsSince(before).contains("GET /api/category/?method=sync&timestamp=0"));
    }

    /** The device compares its clock with the stored expiry (epoch seconds) before any request. */
    @Test
    public void anExpiredTokenOpensTheLoginWithTheTokenExpiredDialog() {
        // Forty days back in epoch seconds: 86400 × 40 = 3,456,000 seconds before now. Setting the
        // server clock there before sign-in gives a token whose expiry is already past.
        long past = System.currentTimeMillis() / 1000 - 86400 * 40;
        server.store().setClock(past);
        SignedIn.signIn(server, app, "wizard_complete", 1, "legal_complete", 1);
        // The expiry is stored in seconds, so it is scaled to milliseconds for the comparison; the
        // 1000L literal forces long arithmetic, so the product cannot overflow an int.
        assertTrue(UserSettingsRepo.get().getDateExpirationToken() * 1000L < System.currentTimeMillis());
        int before = server.store().requests.size();

        // Here launch itself returns the login screen, without waiting through the splash.
        Activity screen = app.launch(null);

        assertEquals(LoginActivity.class, screen.getClass());
        assertEquals(screen.getString(R.string.token_expired), SignedIn.dialogText());
        // An empty log since the snapshot shows the launch reached login without contacting the
        // server at all.
        assertTrue(server.store().requestsSince(before).isEmpty());
    }

    @Test
    public void offlineWithLocalDataTheLandingScreenOpensWithoutTheServer() {
        SignedIn.signIn(server, app, "wizard_complete", 1, "legal_complete", 1);
        goOffline();
        int before = server.store().requests.size();

        // While the dialog is up, the splash is still the screen returned by launch.
        Activity splash = app.launch(null);
        assertEquals(splash.getString(R.string.no_internet), SignedIn.dialogText());
        pressOk();

        // After OK the landing screen opens from local data, the splash finishes, and no request
        // was sent.
        assertEquals(FolderActivity.class, app.settle().getClass());
        assertTrue(splash.isFinishing());
        assertTrue(server.store().requestsSince(before).isEmpty());
    }

    @Test
    public void offlineWithoutLocalDataTheAppClosesAfterTheDialog() {
        // A fresh install has no local data and no session; the request log is checked whole at
        // the end, with no snapshot.
        SignedIn.freshInstall();
        goOffline();

        Activity splash = app.launch(null);
        assertEquals(splash.getString(R.string.no_internet), SignedIn.dialogText());
        pressOk();

        // After OK the splash is still the current screen but finishing, and no other activity was
        // started from the application.
        assertTrue(app.settle() == splash && splash.isFinishing());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertTrue(server.store().requests.isEmpty());
    }
}
