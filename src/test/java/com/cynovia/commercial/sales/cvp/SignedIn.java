package com.cynovia.commercial.sales.cvp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.cynovia.commercial.sales.cvp.backend.BackendServer;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.dao.FileCategoryRepo;
import com.cynovia.commercial.sales.cvp.db.dao.lang.CategoryI18nCache;
import com.cynovia.commercial.sales.cvp.db.dao.lang.ChallengeI18nCache;
import com.cynovia.commercial.sales.cvp.db.dao.lang.TagI18nCache;
import com.cynovia.commercial.sales.cvp.serviceapi.SecureStore;
import com.cynovia.commercial.sales.cvp.serviceapi.sync2.HsseSync;
import com.cynovia.commercial.sales.cvp.serviceapi.sync2.OfflineSync;
import com.cynovia.commercial.sales.cvp.ui.firsttime.FirstTimeActivity;
import com.cynovia.commercial.sales.cvp.ui.firsttime.WizardPagerAdapter;
import com.cynovia.commercial.sales.cvp.ui.login.LoginActivity;
import com.cynovia.commercial.sales.cvp.ui.splash.SplashActivity;
import com.cynovia.commercial.sales.cvp.util.AppInitializer;
import com.cynovia.commercial.sales.cvp.util.StorageFiles;
import com.cynovia.sitibv.distributor.sales.cvp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The signed-in fixture: the seed user logs in through the real screens from the launcher
 * (language, e-mail, token from the server's outbox, legal dialog, wizard if due, the sync chain)
 * and the landing screen is returned. By default the user is CVP-only with HSSE complete, so the
 * landing screen is FolderActivity; pass flag/value pairs to change the seed user first.
 */
public final class SignedIn {

    public static final String EMAIL = "user@example.com";

    private SignedIn() {
    }

    /** Signs in as the seed user with cvp 1, d_academy 0, hsse_complete 1, then the given flag/value pairs. */
    public static Activity signIn(BackendServer server, AppRunner app, Object... flags) {
        freshInstall();
        setFlags(server, "cvp", 1, "d_academy", 0, "hsse_complete", 1);
        setFlags(server, flags);
        Activity login = app.launch(null);
        if (!(login instanceof LoginActivity)) {
            throw new AssertionError("Launcher reached " + login);
        }
        requestToken(app, login, EMAIL);
        String token = server.store().lastToken(EMAIL);
        if (token == null) {
            throw new AssertionError("No token mailed; dialog: " + dialogText());
        }
        logIn(login, token);
        acceptLegal(login);
        if (awaitScreen(app, SplashActivity.class, LoginActivity.class) instanceof FirstTimeActivity) {
            completeWizard((FirstTimeActivity) app.current());
        }
        Activity landing = awaitScreen(app, SplashActivity.class, LoginActivity.class, FirstTimeActivity.class);
        if (landing instanceof LoginActivity || landing instanceof FirstTimeActivity || landing instanceof SplashActivity) {
            throw new AssertionError("Stopped at " + landing + " " + AppRunner.visibleTexts(landing) + " dialog: " + dialogText());
        }
        return landing;
    }

    /**
     * Robolectric keeps the app's static state from test to test in one JVM, while each test gets a
     * new data directory: this drops what a new process would not have (the open database helper
     * and its DAOs, credentials, the legal-dialog state, sync flags and caches, the FileProvider's
     * roots in the old data directory) and runs the start-up
     * database work again, so the test starts as a fresh install. Called by signIn; called later in
     * a test it is a restart of the process on the data stored so far.
     */
    public static void freshInstall() {
        try {
            Object helper = field(DatabaseManager.class, "helper").get(null);
            if (helper != null) {
                ((android.database.sqlite.SQLiteOpenHelper) helper).close();
            }
            field(DatabaseManager.class, "helper").set(null, null);
            ((java.util.Map<?, ?>) field(DatabaseManager.class, "daoCache").get(null)).clear();
            ((java.util.Map<?, ?>) field(FileProvider.class, "sCache").get(null)).clear();
            field(LoginActivity.class, "legalDialogShown").set(null, false);
            field(LoginActivity.class, "pendingLegalArgs").set(null, null);
            field(HsseSync.class, "running").set(null, false);
            field(OfflineSync.class, "running").set(null, false);
            for (Class<?> cache : new Class<?>[] {CategoryI18nCache.class, TagI18nCache.class, ChallengeI18nCache.class, FileCategoryRepo.class}) {
                field(cache, "cache").set(null, field(cache, "cache").getType().getDeclaredConstructor().newInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        SecureStore.clearCredentials();
        AppInitializer.initialize(RuntimeEnvironment.getApplication());
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Sets flags (or any user key) of the seed user in the server's store: "name", value, ... */
    public static void setFlags(BackendServer server, Object... pairs) {
        synchronized (server.store()) {
            JSONObject user = server.store().user(EMAIL);
            try {
                for (int i = 0; i < pairs.length; i += 2) {
                    user.put((String) pairs[i], pairs[i + 1]);
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** On the login screen: picks the first language if asked, types the e-mail and sends it. */
    public static void requestToken(AppRunner app, Activity login, String email) {
        ListView languages = login.findViewById(R.id.selectLangList);
        if (languages.isShown()) {
            languages.performItemClick(languages.getAdapter().getView(0, null, languages), 0, 0);
            login.findViewById(R.id.nextPopButton).performClick();
        }
        ((TextView) login.findViewById(R.id.emailInputText)).setText(email);
        login.findViewById(R.id.requestTokenMsgButton).performClick();
        ViewPager pager = login.findViewById(R.id.viewPager);
        waitUntil(() -> pager.getCurrentItem() == 1 || latestDialogShowing(), 60000);
    }

    /** On the login screen's token page: types the token and logs in. */
    public static void logIn(Activity login, String token) {
        ((TextView) login.findViewById(R.id.tokenInputText)).setText(token);
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Waits for the legal dialog (if it comes) and presses OK. */
    public static void acceptLegal(Activity login) {
        waitUntil(() -> latestDialogShowing() || shadowOf(login).peekNextStartedActivity() != null, 60000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = dialogText();
        if (dialog instanceof AlertDialog && text != null && text.startsWith(login.getString(R.string.legal_alert_message))) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    /** On the first-run screen: waits for the steps, skips the intro, picks the first tag of every step and finishes. */
    public static void completeWizard(FirstTimeActivity wizard) {
        View skip = wizard.findViewById(R.id.buttonSkipTutorial);
        ViewPager pager = wizard.findViewById(R.id.viewPager);
        waitUntil(() -> pager.getAdapter() != null, 60000);
        skip.performClick();
        idle();
        WizardPagerAdapter steps = (WizardPagerAdapter) pager.getAdapter();
        for (int i = 0; i < steps.getListViews().length; i++) {
            ListView list = steps.getListViews()[pager.getCurrentItem()];
            if (!list.getAdapter().isEmpty() && steps.getAdapters()[pager.getCurrentItem()].getSelectedCount() == 0) {
                list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            }
            wizard.findViewById(R.id.nextButton).performClick();
            idle();
        }
    }

    /** Follows started activities until one shows that is not finishing and of none of the passing classes, or 60 s pass. */
    public static Activity awaitScreen(AppRunner app, Class<?>... passing) {
        long deadline = System.currentTimeMillis() + 60000;
        Activity screen = app.settle();
        while (System.currentTimeMillis() < deadline && (screen.isFinishing() || isAny(screen, passing))) {
            screen = app.settle();
        }
        return screen;
    }

    private static boolean isAny(Activity screen, Class<?>... types) {
        for (Class<?> type : types) {
            if (type.isInstance(screen)) {
                return true;
            }
        }
        return false;
    }

    /** Idles the main looper while polling the condition, up to timeoutMs. */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean latestDialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    /** The message of the latest showing alert dialog, or null. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? dialog.toString() : String.valueOf(message.getText());
    }

    private static int seen;

    /** The n-th shown text view (from 0, in layout order) under root whose text is the given one. */
    public static View find(View root, String text, int n) {
        seen = 0;
        return findNth(root, text, n);
    }

    private static View findNth(View view, String text, int n) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && seen++ == n) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findNth(((ViewGroup) view).getChildAt(i), text, n);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Clicks the n-th shown view with this text under root, once shown, as a list item when it sits in a list. */
    public static void click(View root, String text, int n) {
        View[] found = new View[1];
        waitUntil(() -> (found[0] = find(root, text, n)) != null, 10000);
        View v = found[0];
        if (v == null) throw new AssertionError("Not shown: " + text);
        for (View c = v; c.getParent() instanceof View; c = (View) c.getParent()) {
            if (c.getParent() instanceof AdapterView && !(v instanceof CompoundButton)) {
                AdapterView<?> list = (AdapterView<?>) c.getParent();
                int pos = list.getPositionForView(c);
                list.performItemClick(c, pos, list.getItemIdAtPosition(pos));
                idle();
                return;
            }
        }
        v.performClick();
        idle();
    }

    /**
     * What another app reads from a file that the started intent hands it: the URI must be a
     * content URI of the app's FileProvider, and the intent must grant read access to it.
     */
    public static byte[] sharedBytes(Intent started, Uri uri) {
        if (!"content".equals(uri.getScheme()) || !StorageFiles.FILE_PROVIDER_AUTHORITY.equals(uri.getAuthority())) {
            throw new AssertionError("Not a content URI of the app's FileProvider: " + uri);
        }
        if ((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) {
            throw new AssertionError("No read grant on " + started);
        }
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Checks that the started intent hands this very file to another app, as sharedBytes says. */
    public static void assertShares(Intent started, Uri uri, File file) {
        Uri expected = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), StorageFiles.FILE_PROVIDER_AUTHORITY, file);
        byte[] shared = sharedBytes(started, uri);
        try {
            if (!expected.equals(uri) || !Arrays.equals(Files.readAllBytes(file.toPath()), shared)) {
                throw new AssertionError(uri + " does not share " + file);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The version ids that a client folder holds in the server's store. */
    public static List<Integer> folderVersions(BackendServer server, int folderId) {
        List<Integer> ids = new ArrayList<>();
        synchronized (server.store()) {
            try {
                JSONArray versions = server.store().row("clientfolder", folderId).getJSONArray("versions");
                for (int i = 0; i < versions.length(); i++) ids.add(versions.getJSONObject(i).getInt("version_id"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return ids;
    }
}
