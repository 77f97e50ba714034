/*
 * Gives the app one lazily built, SQLCipher-encrypted ORMLite helper over
 * ShellCVP_encrypted_13.db, keyed with a random password kept in SharedPreferences, and hands out
 * DAOs from it through a weakly held cache. getHelper builds the helper on first use. Its onCreate
 * creates every table in entityClasses, and its onUpgrade runs DatabaseMigrations from the old
 * version and then logs a row count per table. recreateDatabase opens the file directly once with
 * CipherHook before building the helper. The clear methods empty all tables, or fixed groups of
 * them, through the same connection source, and all state is static and shared by every caller.
 */
package com.cynovia.commercial.sales.cvp.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.cynovia.commercial.sales.cvp.AppConfig;
import com.cynovia.commercial.sales.cvp.CvpApplication;
import com.cynovia.commercial.sales.cvp.db.folder.FolderDao;
import com.cynovia.commercial.sales.cvp.db.migration.DatabaseMigrations;
import com.cynovia.commercial.sales.cvp.db.models.Category;
import com.cynovia.commercial.sales.cvp.db.models.Challenge;
import com.cynovia.commercial.sales.cvp.db.models.ChallengeSegment;
import com.cynovia.commercial.sales.cvp.db.models.FileCategory;
import com.cynovia.commercial.sales.cvp.db.models.Resource;
import com.cynovia.commercial.sales.cvp.db.models.StepWizard;
import com.cynovia.commercial.sales.cvp.db.models.StepWizardCAT;
import com.cynovia.commercial.sales.cvp.db.models.Tag;
import com.cynovia.commercial.sales.cvp.db.models.UserSettings;
import com.cynovia.commercial.sales.cvp.db.models.academy.Block;
import com.cynovia.commercial.sales.cvp.db.models.academy.DMT;
import com.cynovia.commercial.sales.cvp.db.models.academy.DMTOption;
import com.cynovia.commercial.sales.cvp.db.models.academy.DMTScene;
import com.cynovia.commercial.sales.cvp.db.models.academy.MyOPTValue;
import com.cynovia.commercial.sales.cvp.db.models.academy.MyOfferPlanningTool;
import com.cynovia.commercial.sales.cvp.db.models.academy.MyOfferPlanningToolContent;
import com.cynovia.commercial.sales.cvp.db.models.academy.MyOfferPlanningToolRow;
import com.cynovia.commercial.sales.cvp.db.models.academy.MySurvey;
import com.cynovia.commercial.sales.cvp.db.models.academy.OfferPlanningTool;
import com.cynovia.commercial.sales.cvp.db.models.academy.OfferPlanningToolRow;
import com.cynovia.commercial.sales.cvp.db.models.academy.SaleStage;
import com.cynovia.commercial.sales.cvp.db.models.academy.Survey;
import com.cynovia.commercial.sales.cvp.db.models.academy.UserSurvey;
import com.cynovia.commercial.sales.cvp.db.models.clientfolder.ClientFolderField;
import com.cynovia.commercial.sales.cvp.db.models.clientfolder.ClientFolderFieldType;
import com.cynovia.commercial.sales.cvp.db.models.clientfolder.ClientFolderStructure;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTContentPosition;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTContentTranslation;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteraction;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteractionAnimation;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteractionContent;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTInteractionOptions;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTScene;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTSceneTransition;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DTTranslation;
import com.cynovia.commercial.sales.cvp.db.models.demotool.DemoTool;
import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheet;
import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheetElement;
import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheetModule;
import com.cynovia.commercial.sales.cvp.db.models.document.PrivateDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentTag;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.db.models.folder.Folder;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderCatTag;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPrivateDocument;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPublicDocument;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderTag;
import com.cynovia.commercial.sales.cvp.db.models.hsse.Hsse;
import com.cynovia.commercial.sales.cvp.db.models.hsse.HsseOtherRule;
import com.cynovia.commercial.sales.cvp.db.models.hsse.HsseRule;
import com.cynovia.commercial.sales.cvp.db.models.lang.CategoryI18n;
import com.cynovia.commercial.sales.cvp.db.models.lang.ChallengeI18n;
import com.cynovia.commercial.sales.cvp.db.models.lang.TagI18n;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.VCCurrency;

import java.io.File;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.concurrent.Callable;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

public final class DatabaseManager {

    /**
     * Built once by getHelper and reused afterwards; it stays null while no application context is
     * available.
     */
    private static OrmLiteSqliteOpenHelper helper;

    /**
     * Weak references let a DAO nobody holds be collected; getDao2 then fetches it again from the
     * helper.
     */
    private static HashMap<Class, WeakReference<Dao>> daoCache = new HashMap<>();

    /**
     * The tables created by createTables, emptied by clearAllTables and counted after an upgrade,
     * in this order.
     */
    private static final Class<?>[] entityClasses = {Category.class, Challenge.class, ChallengeSegment.class, DiscoverySheet.class, DiscoverySheetModule.class, DiscoverySheetElement.class, PublicDocument.class, PublicDocumentVersion.class, PublicDocumentTag.class, FileCategory.class, Folder.class, FolderPrivateDocument.class, FolderPublicDocument.class, FolderTag.class, FolderCatTag.class, PrivateDocument.class, Resource.class, Tag.class, UserSettings.class, TagI18n.class, CategoryI18n.class, ChallengeI18n.class, StepWizard.class, StepWizardCAT.class, ClientFolderField.class, ClientFolderStructure.class, ClientFolderFieldType.class, VCCurrency.class, UserSurvey.class, MySurvey.class, Survey.class, OfferPlanningToolRow.class, OfferPlanningTool.class, MyOPTValue.class, MyOfferPlanningToolRow.class, MyOfferPlanningToolContent.class, MyOfferPlanningTool.class, DMTOption.class, DMTScene.class, DMT.class, Block.class, SaleStage.class, DemoTool.class, DTTranslation.class, DTInteraction.class, DTInteractionContent.class, DTInteractionOptions.class, DTInteractionAnimation.class, DTContentTranslation.class, DTContentPosition.class, DTScene.class, DTSceneTransition.class, Hsse.class, HsseRule.class, HsseOtherRule.class};

    /**
     * Returns null when CvpApplication has no context yet, and callers then receive that null
     * helper.
     */
    private static OrmLiteSqliteOpenHelper getHelper() {

        if (helper == null) {
            Context context = CvpApplication.getAppContext();
            if (context != null) {
                // Version 135 is compared with the version stored in the file: a new file leads to
                // onCreate, a file with a lower version leads to onUpgrade with its old number.
                helper = new OrmLiteSqliteOpenHelper(context, "ShellCVP_encrypted_13.db", null, 135, DatabaseManager.getPassword(context)) {

                    @Override
                    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
                        // createTables uses createTableIfNotExists for each entity, so tables
                        // already present in the file are left as they are.
                        DatabaseManager.createTables();
                    }

                    @Override
                    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newvesion) {
                        if (AppConfig.debugMode)
                            Log.d("pat", "oldVersion="+oldVersion);

                        // The migration path is chosen from oldVersion alone; the new version
                        // number is not passed on.
                        DatabaseMigrations migrations = new DatabaseMigrations(oldVersion);
                        migrations.upgrade(sqLiteDatabase, connectionSource);

                        // Log the row count of every table after the upgrade
                        for (Class<?> entityClass : entityClasses) {
                            // Keeps the text after the last dot, e.g.
                            // com.cynovia.commercial.sales.cvp.db.models.Category becomes
                            // Category; a name with no dot gives lastIndexOf -1, so the whole name
                            // is kept.
                            String className = entityClass.getName().substring(entityClass.getName().lastIndexOf(".") + 1);
                            try {
                                long count = getDao2(entityClass).countOf();
                                Log.i("DBSummary", className + ": " + count);
                            } catch (SQLException e) {
                                // A failing count aborts the upgrade with an unchecked exception.
                                throw new RuntimeException(e);
                            }
                        }
                    }
                };
            }
        }
        return helper;

    }

    /**
     * On the first call it draws 32 characters, each 'a' plus nextInt(26), so 'a' to 'z', and
     * stores them under Password in the private "database" preferences. Later calls return the
     * stored string, so the key stays the same across launches.
     */
    private static String getPassword(Context context) {

        SharedPreferences preferences = context.getSharedPreferences("database", Context.MODE_PRIVATE);

        if (preferences.getString("Password", null) == null) {
            SecureRandom random = new SecureRandom();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 32; i++) {
                sb.append((char) (random.nextInt(26) + 'a'));
            }

            // commit writes synchronously, so the read below sees the value just stored.
            preferences.edit().putString("Password", sb.toString()).commit();
        }

        return preferences.getString("Password", null);
    }

    /**
     * Deletes ShellCVP_encrypted.db, a different name from the helper's file, and ignores any
     * error. It then opens ShellCVP_encrypted_13.db once with the stored password, so CipherHook's
     * postKey runs before the helper is built.
     */
    public static void recreateDatabase(Context context) {
        try {
            context.getDatabasePath("ShellCVP_encrypted.db").delete();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        String password = getPassword(context);

        // SQLCipher's native libraries must be loaded before openOrCreateDatabase is called.
        SQLiteDatabase.loadLibs(context);

        try {
            File databaseFile = context.getDatabasePath("ShellCVP_encrypted_13.db");
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(databaseFile.getPath(), password, null, new CipherHook(context));
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Builds the helper if it does not exist yet; the return value is not used.
        getHelper();
    }

    /**
     * Reuses the cached DAO while its weak reference still holds one. Otherwise it asks the
     * helper, caches a new weak reference and increments daoCount. The unchecked cast lets callers
     * receive their declared DAO type directly.
     */
    public static <D extends Dao<T, ?>, T> D getDao2(Class<T> dataClass) throws SQLException {
        Dao<T, ?> dao;

        if (daoCache.get(dataClass) == null || daoCache.get(dataClass).get() == null) {
            dao = getHelper().getDao(dataClass);
            daoCache.put(dataClass, new WeakReference<>(dao));
            daoCount++;
        } else {
            dao = daoCache.get(dataClass).get();
        }
        return (D) dao;
    }

    /**
     * Counts fetches from the helper, including repeat fetches after a cached DAO was collected,
     * not distinct classes.
     */
    private static long daoCount = 0;

    public static long getDaoCount() {
        return daoCount;
    }

    /**
     * Throws a RuntimeException wrapping the first SQLException; tables earlier in the list stay
     * created.
     */
    public static void createTables() {
        ConnectionSource connectionSource = getHelper().getConnectionSource();

        try {
            for (Class<?> entityClass : getEntityClasses()) {
                TableUtils.createTableIfNotExists(connectionSource, entityClass);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs every table clear inside one callBatchTasks call on the folder DAO, so the deletions
     * share one batch. An SQLiteException from a single table is swallowed so the remaining tables
     * are still cleared; any other exception is rethrown wrapped in a RuntimeException.
     */
    public static void clearAllTables() {
        try {
            FolderDao.getDao().callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    ConnectionSource connectionSource = getHelper().getConnectionSource();
                    for (Class<?> entityClass : getEntityClasses()) {
                        try {
                            TableUtils.clearTable(connectionSource, entityClass);
                        } catch (SQLiteException ignored) {
                        }
                    }
                    return null;
                }

            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Wraps SQLException in a RuntimeException, so a failure stops the calling sequence at that
     * table.
     */
    private static void clearTable(Class<?> dataClass) {
        ConnectionSource connectionSource = getHelper().getConnectionSource();

        try {
            TableUtils.clearTable(connectionSource, dataClass);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Empties the survey, offer-planning, DMT, block and sale-stage tables one at a time, without
     * a shared batch; the first failure leaves the tables after it untouched.
     */
    public static void clearSurveyTables() {
        clearTable(UserSurvey.class);
        clearTable(MySurvey.class);
        clearTable(Survey.class);
        clearTable(OfferPlanningToolRow.class);
        clearTable(OfferPlanningTool.class);
        clearTable(MyOPTValue.class);
        clearTable(MyOfferPlanningToolRow.class);
        clearTable(MyOfferPlanningToolContent.class);
        clearTable(MyOfferPlanningTool.class);
        clearTable(DMTOption.class);
        clearTable(DMTScene.class);
        clearTable(DMT.class);
        clearTable(Block.class);
        clearTable(SaleStage.class);
    }

    /**
     * Follows the same one-at-a-time pattern for the three HSSE tables.
     */
    public static void clearHsseTables() {
        clearTable(Hsse.class);
        clearTable(HsseRule.class);
        clearTable(HsseOtherRule.class);
    }

    /**
     * Returns the shared array itself, not a copy, so changing its elements changes what every
     * later create, clear or count covers.
     */
    public static Class<?>[] getEntityClasses() {
        return entityClasses;
    }

}
