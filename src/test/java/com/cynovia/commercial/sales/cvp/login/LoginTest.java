/*
 * Exercises the login screen from a launch with no stored user: choosing a language, requesting a
 * token, the domain check, a wrong token, accepting the policy, and refusing a second user on the
 * device. keepLocale clears the device before each test and records the default locale;
 * restoreLocale puts it back afterwards, so a language chosen in one test does not leak into later
 * ones. The helper requests counts recorded server requests by prefix, which shows whether a
 * request went out. dismissDialog closes the latest dialog, so the next dialogText read belongs to
 * the next answer.
 */
package com.cynovia.commercial.sales.cvp.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.models.lang.CVPLocale;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.login.LoginActivity;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** The login screen's jobs, from the launcher, against the backend stand-in. */
public class LoginTest extends BackendTest {

    /**
     * Default locale at the start of the test, restored after it.
     */
    private Locale locale;

    @Before
    public void keepLocale() {
        locale = Locale.getDefault();
        // Each test starts with no stored user or settings, so the launch opens the login screen.
        SignedIn.freshInstall();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    private long requests(String prefix) {
        // Counts over every request recorded so far, so a test compares counts taken before and
        // after an action rather than absolute totals.
        return server.store().requests.stream().filter(r -> r.startsWith(prefix)).count();
    }

    private static void dismissDialog() {
        ShadowDialog.getLatestDialog().dismiss();
    }

    @Test
    public void languagePickedOnTheLoginScreenIsAppliedAndKeptForTheNextStart() {
        Activity login = app.launch(null);
        ListView languages = login.findViewById(R.id.selectLangList);
        // Stays -1 if no row shows "Deutsch"; when rows repeat, the last match wins.
        int german = -1;
        for (int i = 0; i < languages.getCount(); i++) {
            if (((CVPLocale) languages.getAdapter().getItem(i)).getDisplayName().equals("Deutsch")) german = i;
        }
        languages.performItemClick(languages.getAdapter().getView(german, null, languages), german, german);
        login.findViewById(R.id.nextPopButton).performClick();

        assertTrue(ShadowToast.showedToast("Language selected: Deutsch"));
        // The choice is stored as "de_DE" under "Language" in CommonPrefs, which is why the next
        // launch skips the list.
        assertEquals("de_DE", login.getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE).getString("Language", ""));
        assertEquals(Locale.GERMANY, login.getResources().getConfiguration().getLocales().get(0));
        assertTrue(login.findViewById(R.id.emailInputText).isShown());

        Activity next = app.launch(null);
        // The second launch finds a stored language and goes straight to the e-mail entry.
        assertFalse(next.findViewById(R.id.selectLangList).isShown());
        assertTrue(next.findViewById(R.id.emailInputText).isShown());
    }

    @Test
    public void requestingATokenMailsItAndOpensTheTokenPage() {
        Activity login = app.launch(null);
        SignedIn.requestToken(app, login, SignedIn.EMAIL);

        assertNotNull(server.store().lastToken(SignedIn.EMAIL));
        // Page 1 of the login pager is the token entry.
        assertEquals(1, ((ViewPager) login.findViewById(R.id.viewPager)).getCurrentItem());
        assertTrue(login.findViewById(R.id.tokenInputText).isShown());
    }

    /** domain.properties applies to addresses ending in corp.example; the pattern check to all. */
    @Test
    public void addressesOutsideTheAllowedDomainsAreRefusedWithoutARequest() {
        Activity login = app.launch(null);
        String denied = login.getString(R.string.request_token_denied);
        for (String refused : new String[] {"sales@evilcorp.example", "no-address"}) {
            SignedIn.requestToken(app, login, refused);
            assertEquals(refused, denied, SignedIn.dialogText());
            dismissDialog();
        }
        // Both refusals happened on the device: no token request was sent.
        assertEquals(0, requests("GET /api/requestToken"));

        // All three pass the device checks and reach the server, which answers that it does not
        // know the address; the count of 3 confirms one request each.
        for (String allowed : new String[] {"sales@corp.example", "sales@north.corp.example", "buyer@example.org"}) {
            SignedIn.requestToken(app, login, allowed);
            assertEquals(allowed, "Unknown e-mail address", SignedIn.dialogText());
            dismissDialog();
        }
        assertEquals(3, requests("GET /api/requestToken"));
    }

    @Test
    public void aWrongTokenShowsTheServerErrorAndStoresNoUser() {
        Activity login = app.launch(null);
        SignedIn.requestToken(app, login, SignedIn.EMAIL);
        SignedIn.logIn(login, "WRONG123");
        SignedIn.waitUntil(() -> SignedIn.dialogText() != null, 20000);

        assertEquals("Invalid e-mail or token", SignedIn.dialogText());
        // A rejected token leaves no user on the device, and no profile fetch follows.
        assertNull(UserSettingsRepo.get());
        assertEquals(0, requests("GET /api/user/me"));
    }

    @Test
    public void acceptingThePolicyStoresLegalCompleteOnServerAndDevice() throws Exception {
        // legal_complete is left out of the flags, so the server holds 0 and the login shows the
        // policy dialog.
        SignedIn.setFlags(server, "wizard_complete", 1, "cvp", 1, "d_academy", 0, "hsse_complete", 1);
        Activity login = app.launch(null);
        SignedIn.requestToken(app, login, SignedIn.EMAIL);
        SignedIn.logIn(login, server.store().lastToken(SignedIn.EMAIL));
        SignedIn.waitUntil(() -> SignedIn.dialogText() != null, 20000);

        assertTrue(SignedIn.dialogText(), SignedIn.dialogText().startsWith(login.getString(R.string.legal_alert_message)));
        assertEquals(0, server.store().user(SignedIn.EMAIL).getInt("legal_complete"));
        SignedIn.acceptLegal(login);

        // Accepting leads from the login screen to the folders and sets legal_complete both on the
        // server and in the local settings.
        assertEquals(FolderActivity.class, SignedIn.awaitScreen(app, LoginActivity.class).getClass());
        assertEquals(1, server.store().user(SignedIn.EMAIL).getInt("legal_complete"));
        assertTrue(UserSettingsRepo.get().isLegalComplete());
    }

    @Test
    public void aSecondUserOnTheDeviceIsTurnedAway() throws Exception {
        SignedIn.signIn(server, app, "wizard_complete", 1, "legal_complete", 1);
        // A copy of the signed-in user with id 2 is stored under a second address.
        JSONObject other = new JSONObject(server.store().user(SignedIn.EMAIL).toString()).put("id", 2);
        synchronized (server.store()) {
            server.store().db.getJSONObject("users").put("other@example.com", other);
        }
        // The next login request gets a 401, so this start ends on the login screen with the
        // token_expired dialog and the stored address filled in.
        server.failNext("login", 401, "Token expired");
        Activity login = app.launch(null);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(login.getString(R.string.token_expired), SignedIn.dialogText());
        assertEquals(SignedIn.EMAIL, ((TextView) login.findViewById(R.id.emailInputText)).getText().toString());
        dismissDialog();

        ((ViewPager) login.findViewById(R.id.viewPager)).setCurrentItem(0);
        SignedIn.requestToken(app, login, "other@example.com");
        // Login requests counted before the second user's login, to show below that none was
        // added.
        long logins = requests("GET /api/login");
        SignedIn.logIn(login, server.store().lastToken("other@example.com"));
        SignedIn.idle();

        assertEquals(login.getString(R.string.one_user_access), ShadowToast.getTextOfLatestToast());
        // The second user is turned away on the device, no login request is sent, and the stored
        // user stays the first one.
        assertEquals(logins, requests("GET /api/login"));
        assertEquals(SignedIn.EMAIL, UserSettingsRepo.get().getUsername());
    }
}
