package com.cynovia.commercial.sales.cvp.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cynovia.commercial.sales.cvp.BackendTest;
import com.cynovia.commercial.sales.cvp.SignedIn;
import com.cynovia.commercial.sales.cvp.db.DatabaseManager;
import com.cynovia.commercial.sales.cvp.db.dao.ResourceRepo;
import com.cynovia.commercial.sales.cvp.db.dao.UserSettingsRepo;
import com.cynovia.commercial.sales.cvp.db.foldertype.SyncResourceType;
import com.cynovia.commercial.sales.cvp.db.models.Resource;
import com.cynovia.commercial.sales.cvp.ui.folderactivity.FolderActivity;
import com.cynovia.commercial.sales.cvp.ui.splash.SplashActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The local database at process start: created, opened again, upgraded from an older schema. */
public class DatabaseStartTest extends BackendTest {

    /**
     * Location of the database file in the app's database directory; the file name is used as it
     * stands.
     */
    private static File file() {
        return RuntimeEnvironment.getApplication().getDatabasePath("ShellCVP_encrypted_13.db");
    }

    private static String one(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    private static List<String> columns(SQLiteDatabase db, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + table + ")", null)) {
            while (c.moveToNext()) names.add(c.getString(1));
        }
        return names;
    }

    @Test
    public void theFirstStartCreatesTheDatabaseAndTheNextOpensIt() {
        SignedIn.freshInstall();

        // User version 135 is the expected schema version. The count leaves out android_metadata,
        // which Android adds, and sqlite_sequence, which SQLite adds, so it must equal the number
        // of entity classes the manager registers.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file().getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals("135", one(db, "PRAGMA user_version"));
            assertEquals(String.valueOf(DatabaseManager.getEntityClasses().length),
                    one(db, "SELECT count(*) FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence')"));
        }
        // Each SyncResourceType gets one Resource row, and all of them start at timestamp 0.
        Resource[] resources = ResourceRepo.getAll();
        assertEquals(SyncResourceType.values().length, resources.length);
        for (Resource resource : resources) assertEquals(0, resource.getTimestamp());

        // Changing one timestamp and starting again shows the second start opens the existing
        // file: 1700000000 survives, and no duplicate resource rows appear.
        Resource tags = ResourceRepo.getById(SyncResourceType.Tag_Resource);
        tags.setTimestamp(1700000000);
        ResourceRepo.update(tags);
        SignedIn.freshInstall();

        assertEquals(1700000000, ResourceRepo.getById(SyncResourceType.Tag_Resource).getTimestamp());
        assertEquals(SyncResourceType.values().length, ResourceRepo.getAll().length);
    }

    @Test
    public void aDatabaseOfAnOlderVersionIsUpgradedAndTheSessionGoesOn() {
        // Signs in first, so userSettings holds the user whose session must outlive the upgrade.
        SignedIn.signIn(server, app, "wizard_complete", 1, "legal_complete", 1);
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file().getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // Rolls the file back to an older layout. Each entry is table.column, split on an
            // escaped dot because split takes a regex; for example "material.dateCreated" gives
            // ALTER TABLE material DROP COLUMN dateCreated.
            for (String drop : new String[] {"userSettings.isInitialized", "userSettings.hsse_complete", "userSettings.legal_complete",
                    "documentVersions.datePublished", "documentVersions.need_notify_update", "documentVersions.number_notified", "material.dateCreated"}) {
                String[] tc = drop.split("\\.");
                db.execSQL("ALTER TABLE " + tc[0] + " DROP COLUMN " + tc[1]);
            }
            // The three hsse tables are removed outright, so the upgrade must create them again.
            for (String table : new String[] {"hsse", "hsseRule", "hsseOtherRule"}) db.execSQL("DROP TABLE IF EXISTS " + table);
            // Marks every document version as downloaded, so the assertions below can see how the
            // upgrade changes that flag.
            db.execSQL("UPDATE documentVersions SET isDownloaded = 1");
            // Version 121 makes the next open take the upgrade path up to 135.
            db.setVersion(121);
        }

        // The restart opens the file at version 121.
        SignedIn.freshInstall();

        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file().getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
            assertEquals("135", one(db, "PRAGMA user_version"));
            // The dropped columns and tables are all back after the upgrade.
            assertTrue(columns(db, "userSettings").containsAll(List.of("isInitialized", "hsse_complete", "legal_complete")));
            assertTrue(columns(db, "documentVersions").containsAll(List.of("datePublished", "need_notify_update", "number_notified")));
            assertTrue(columns(db, "material").contains("dateCreated"));
            assertEquals("3", one(db, "SELECT count(*) FROM sqlite_master WHERE name IN ('hsse', 'hsseRule', 'hsseOtherRule')"));
            // The upgrade clears the downloaded flag on ValueCalculator versions only; version
            // 2001 keeps the 1 set above.
            assertEquals("0", one(db, "SELECT count(*) FROM documentVersions WHERE type = 'ValueCalculator' AND isDownloaded = 1"));
            assertEquals("1", one(db, "SELECT isDownloaded FROM documentVersions WHERE id = 2001"));
        }
        // The signed-in user survives the upgrade, and a launch still reaches the landing screen.
        assertEquals(SignedIn.EMAIL, UserSettingsRepo.get().getUsername());

        app.launch(null);
        assertEquals(FolderActivity.class, SignedIn.awaitScreen(app, SplashActivity.class).getClass());
    }
}
