/*
 * Robolectric tests of the settings window and the screen header. Each test signs in against the
 * fake backend and opens the window through the header's settings button. It then clicks one row
 * and checks what follows: a dialog, toast, started intent, stored preference or server request.
 * The default Locale is saved before each test and put back after it, so the language test cannot
 * leave later tests in German. idle advances the paused main looper by a fixed time so animations
 * and posted work can finish.
 */
package com.cynovia.commercial.sales.cvp.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.AppRunner;
import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.db.dao.hsse.HsseRepository;
import com.cynovia.commercial.sales.cvp.db.models.hsse.Hsse;
import com.cynovia.commercial.sales.cvp.ui.academy.howto.HowToAcademyActivity;
import com.cynovia.commercial.sales.cvp.ui.common.AbstractActivity;
import com.cynovia.commercial.sales.cvp.ui.firsttime.FirstTimeActivity;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.hsse.HsseActivity;
import com.cynovia.commercial.sales.cvp.ui.login.LoginActivity;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** The settings panel and the header of the main screens. */
public class SettingsJobTest extends BackendTest {

    private Locale locale;

    @Before
    public void keepLocale() {
        // Kept so restoreLocale can undo whatever language a test switched to.
        locale = Locale.getDefault();
    }

    @After
    public void restoreLocale() {
        // JUnit runs @After methods even when the test fails, so the locale is restored either
        // way.
        Locale.setDefault(locale);
    }

    @Test
    public void settingsPanelShowsVersionTokenExpiryAndTheRowsOfACvpUser() throws Exception {
        AbstractActivity screen = (AbstractActivity) SignedIn.signIn(server, app);
        SettingsWindow settings = open(screen);

        assertTrue(settings.isOpen());
        List<String> texts = AppRunner.visibleTexts(screen);
        assertTrue(texts.toString(), texts.contains("VERSION 1.0"));
        // The expiry is stored in seconds, so it is multiplied by 1000 for Date and shown as
        // day-month-year hour:minute in the default time zone.
        long expiry = server.store().user(SignedIn.EMAIL).getLong("date_expiration_token");
        assertTrue(texts.toString(), texts.contains("TOKEN VALID UNTIL " + new SimpleDateFormat("dd-MM-yyyy HH:mm").format(new Date(expiry * 1000L))));
        // A CVP user must see the profile, help, video and HSSE rows.
        for (int row : new int[]{R.id.relativeSettingsProfile, R.id.relativeSettingsHelp, R.id.relativeSettingsVideo, R.id.relativeSettingsHsse}) {
            assertTrue(row(settings, row).isShown());
        }
        settings.getContentView().findViewById(R.id.buttonSettingsClose2).performClick();
        // 400 ms of looper time lets the close finish before the visibility check.
        idle(400);
        assertEquals(View.GONE, settings.getContentView().getVisibility());
    }

    @Test
    public void headerSwitchesBetweenFolderScreenAndAcademy() {
        // Signs in with d_academy set to 1; clicking the CVP text on the screen this returns must
        // lead to the folder screen.
        Activity picker = SignedIn.signIn(server, app, "d_academy", 1);
        clickText(picker, "CVP");
        FolderActivity folder = (FolderActivity) SignedIn.awaitScreen(app);

        // The header button must finish the folder screen, open the academy and store
        // SelectedDAcademy under SelectPlatform.
        folder.findViewById(R.id.btDAcademy).performClick();
        HowToAcademyActivity academy = (HowToAcademyActivity) app.settle();
        assertTrue(folder.isFinishing());
        assertEquals("SelectedDAcademy", prefs().getString("SelectPlatform", null));
        SettingsWindow settings = open(academy);
        // The academy's settings window hides the profile and video rows.
        assertEquals(View.GONE, row(settings, R.id.relativeSettingsProfile).getVisibility());
        assertEquals(View.GONE, row(settings, R.id.relativeSettingsVideo).getVisibility());

        // The reverse switch stores SelectedCVP.
        academy.findViewById(R.id.btShellCVP).performClick();
        assertTrue(app.settle() instanceof FolderActivity);
        assertEquals("SelectedCVP", prefs().getString("SelectPlatform", null));
    }

    @Test
    public void renewingTheTokenMailsANewOneAndOpensTheLoginScreen() {
        AbstractActivity screen = (AbstractActivity) SignedIn.signIn(server, app);
        // Remembered so the test can prove that the renewal stored a different token.
        String oldToken = server.store().lastToken(SignedIn.EMAIL);
        row(open(screen), R.id.buttonSettingsNewToken).performClick();
        assertEquals(screen.getString(R.string.renew_token_message), SignedIn.dialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Waits for any started activity; settling must then land on the login screen while the
        // old screen finishes.
        assertTrue(SignedIn.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000));
        assertTrue(app.settle() instanceof LoginActivity);
        assertTrue(screen.isFinishing());
        assertTrue(server.store().requests.contains("GET /api/renewToken"));
        assertNotEquals(oldToken, server.store().lastToken(SignedIn.EMAIL));
    }

    @Test
    public void changingTheProfileReopensTheWizard() {
        AbstractActivity screen = (AbstractActivity) SignedIn.signIn(server, app);
        row(open(screen), R.id.relativeSettingsProfile).performClick();
        assertEquals(screen.getString(R.string.change_profile_warning), SignedIn.dialogText());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The wizard is reopened with SkipTutorial set to true.
        assertTrue(app.settle() instanceof FirstTimeActivity);
        assertTrue(app.current().getIntent().getBooleanExtra("SkipTutorial", false));
        assertTrue(screen.isFinishing());
    }

    /** Where the app keeps the seed user's guide for the current language. */
    private static File guideFile() {
        // The file name carries the current locale's string, so a current locale of de_DE gives
        // Guide_de_DE_DISTRIBUTOR.pdf.
        return new File(StorageFiles.getDataDir(), "Guide_" + LocaleManager.getCurrentLocale() + "_DISTRIBUTOR.pdf");
    }

    @Test
    public void userGuideOpensTheStoredPdf() throws Exception {
        AbstractActivity screen = (AbstractActivity) SignedIn.signIn(server, app);
        File guide = guideFile();
        // Writes a bare PDF header so the file exists, and the help row opens it without a
        // download.
        Files.write(guide.toPath(), "%PDF-1.4".getBytes());
        row(open(screen), R.id.relativeSettingsHelp).performClick();

        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        // The viewer intent must share this stored guide file.
        SignedIn.assertShares(view, view.getData(), guide);
    }

    @Test
    public void userGuideMissingIsDownloadedFromTheMediaAddressAndOpened() {
        AbstractActivity screen = (AbstractActivity) SignedIn.signIn(server, app);
        File guide = guideFile();
        // The guide must exist after sign-in for the delete to succeed; removing it forces the
        // download path.
        assertTrue(guide.delete());
        // The request count is taken before the click so only requests made after it are searched.
        int requestsBefore = server.store().requests.size();
        row(open(screen), R.id.relativeSettingsHelp).performClick();

        assertTrue(SignedIn.waitUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000));
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        SignedIn.assertShares(view, view.getData(), guide);
        assertTrue(guide.length() > 0);
        // The download must be fetched from this userGuide address under /files.
        assertTrue(server.store().requestsSince(requestsBefore)
                .contains("GET /files/userGuide/1.4/userGuide_mobile_1.4_DISTRIBUTOR_en-GB.pdf"));
    }

    @Test
    public void hsseFromSettingsClosesBackToTheScreen() {
        AbstractActivity screen = (AbstractActivity) SignedIn.signIn(server, app);
        row(open(screen), R.id.relativeSettingsHsse).performClick();
        HsseActivity hsse = (HsseActivity) app.settle();
        // The HSSE screen opened from settings carries FromSettings; pressing done finishes it and
        // starts no other screen.
        assertTrue(hsse.getIntent().getBooleanExtra("FromSettings", false));

        hsse.findViewById(R.id.hsseDoneButton).performClick();
        assertTrue(hsse.isFinishing());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null);
    }

    @Test
    public void contactAndFeedbackMailTheAddressesOfTheUserSettings() {
        AbstractActivity screen = (AbstractActivity) SignedIn.signIn(server, app);
        SettingsWindow settings = open(screen);
        row(settings, R.id.relativeSettingsContact).performClick();
        // Each row starts a chooser around an ACTION_SEND mail, and assertMail consumes that
        // started activity before the next row is clicked.
        assertMail(screen, "support@example.com", R.string.support_request);
        row(settings, R.id.relativeSettingsFeedback).performClick();
        assertMail(screen, "feedback@example.com", R.string.feedback);
    }

    @Test
    public void distributorSeesTheAgreementWithItsPolicyLink() {
        AbstractActivity screen = (AbstractActivity) SignedIn.signIn(server, app);
        row(open(screen), R.id.relativeSettingsDisclaimer).performClick();

        // The agreement dialog's message contains the available_here text, and its first URL span
        // must point to the portal's app policy page.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains(screen.getString(R.string.available_here)));
        URLSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class);
        assertEquals(AppConfig.portalUrl + "/site/policy/type/app", links[0].getURL());
    }

    @Test
    public void uibUsersHaveNoHsseRowAndSeeTheDisclaimer() {
        // Signing in with branch_name UIB hides the HSSE row and makes the disclaimer row show
        // app_disclaimer.
        AbstractActivity screen = (AbstractActivity) SignedIn.signIn(server, app, "branch_name", "UIB");
        SettingsWindow settings = open(screen);
        assertEquals(View.GONE, row(settings, R.id.relativeSettingsHsse).getVisibility());
        row(settings, R.id.relativeSettingsDisclaimer).performClick();
        assertEquals(screen.getString(R.string.app_disclaimer), SignedIn.dialogText());
    }

    @Test
    public void changingTheLanguageRefreshesHsseAndAcademyInTheNewLanguage() {
        AbstractActivity screen = (AbstractActivity) SignedIn.signIn(server, app);
        int requestsBefore = server.store().requests.size();
        row(open(screen), R.id.relativeSettingsLanguage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView languages = dialog.findViewById(R.id.common_language_list);
        // Picks the language at list position 1, which the next assertion requires to be de_DE.
        languages.performItemClick(null, 1, 1);
        dialog.findViewById(R.id.common_language_dialog_done_button).performClick();

        assertEquals("de_DE", LocaleManager.getCurrentLocale().toString());
        // The switch must fetch salestage again, and within 20 seconds the repository must hold
        // exactly one HSSE entry with the German description.
        assertTrue(SignedIn.waitUntil(() -> server.store().requestsSince(requestsBefore).contains("GET /api/salestage"), 20000));
        assertTrue(SignedIn.waitUntil(() -> {
            Hsse[] hsse = HsseRepository.getAllWithRules();
            return hsse.length == 1 && "Unsere lebensrettenden Regeln".equals(hsse[0].getDescription());
        }, 20000));
    }

    @Test
    public void offlineTheRowsThatNeedTheNetworkSaySo() throws Exception {
        AbstractActivity screen = (AbstractActivity) SignedIn.signIn(server, app);
        SettingsWindow settings = open(screen);
        // A null active network makes the device look offline, and deleting the guide means help
        // would need the network.
        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(guideFile().delete());

        row(settings, R.id.relativeSettingsContact).performClick();
        // Contact answers with the no_internet dialog, while help shows a toast and starts no
        // activity.
        assertEquals(screen.getString(R.string.no_internet), SignedIn.dialogText());
        row(settings, R.id.relativeSettingsHelp).performClick();
        assertEquals(screen.getString(R.string.no_internet_for_guide), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null);
        // refresh reads the connection state again, after which the renew-token row must be
        // disabled.
        settings.refresh();
        assertTrue(!row(settings, R.id.buttonSettingsNewToken).isEnabled());
    }

    /**
     * Clicks the header's settings button and runs 400 ms of looper time. It then fails if the
     * screen is not an AbstractActivity or holds no settings window.
     */
    static SettingsWindow open(Activity screen) {
        screen.findViewById(R.id.settingsButton).performClick();
        idle(400);
        SettingsWindow settings = ((AbstractActivity) screen).getSettingsDialog();
        assertNotNull(settings);
        return settings;
    }

    static View row(SettingsWindow settings, int id) {
        return settings.getContentView().findViewById(id);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Clicks the first view whose text contains this string, ignoring case as FIND_VIEWS_WITH_TEXT
     * does; throws IndexOutOfBoundsException when nothing matches.
     */
    private static void clickText(Activity screen, String text) {
        List<View> found = new java.util.ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText((java.util.ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    private static android.content.SharedPreferences prefs() {
        // The preferences the tests read SelectPlatform from.
        return RuntimeEnvironment.getApplication().getSharedPreferences("CommonPrefs", Context.MODE_PRIVATE);
    }

    private static void assertMail(Activity screen, String address, int subject) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next mail
        // in turn.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Only the first recipient is compared.
        assertEquals(address, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(screen.getString(subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
