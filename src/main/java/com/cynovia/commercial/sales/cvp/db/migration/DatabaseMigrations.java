/*
 * Holds an ordered list of schema upgrades, each tagged with the database version that introduced
 * it, and applies those newer than the database's current version. The constructor builds the full
 * list once; upgrade then walks it in insertion order and hands each qualifying SchemaUpgrade the
 * raw SQLCipher database and the ORMLite connection source. Versions are listed in ascending
 * order, so later upgrades see the columns and tables that earlier ones made. Only versions that
 * changed the schema have an entry, so gaps such as 106 or 110 have none.
 */
package com.cynovia.commercial.sales.cvp.db.migration;

import com.j256.ormlite.support.ConnectionSource;
import com.cynovia.commercial.sales.cvp.db.TableNames;
import com.cynovia.commercial.sales.cvp.db.foldertype.DocumentType;
import com.cynovia.commercial.sales.cvp.db.models.FileCategory;
import com.cynovia.commercial.sales.cvp.db.models.Resource;
import com.cynovia.commercial.sales.cvp.db.models.StepWizard;
import com.cynovia.commercial.sales.cvp.db.models.StepWizardCAT;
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
import com.cynovia.commercial.sales.cvp.db.models.document.PrivateDocument;
import com.cynovia.commercial.sales.cvp.db.models.document.PublicDocumentVersion;
import com.cynovia.commercial.sales.cvp.db.models.folder.FolderPrivateDocument;
import com.cynovia.commercial.sales.cvp.db.models.hsse.Hsse;
import com.cynovia.commercial.sales.cvp.db.models.hsse.HsseOtherRule;
import com.cynovia.commercial.sales.cvp.db.models.hsse.HsseRule;
import com.cynovia.commercial.sales.cvp.db.models.lang.CategoryI18n;
import com.cynovia.commercial.sales.cvp.db.models.lang.ChallengeI18n;
import com.cynovia.commercial.sales.cvp.db.models.lang.TagI18n;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.VCCurrency;

import java.util.Iterator;
import java.util.LinkedList;

import net.sqlcipher.database.SQLiteDatabase;

public final class DatabaseMigrations {
    /**
     * The version the stored database is at before upgrading; only upgrades with a greater version
     * run.
     */
    private int currentVersion;
    /**
     * Kept in insertion order, which upgrade relies on; new entries belong at the end with a
     * version above every earlier one.
     */
    private LinkedList<SchemaUpgrade> upgrades = new LinkedList<>();

    public DatabaseMigrations(int currentVersion) {
        // Every upgrade is registered here regardless of currentVersion; the filtering happens
        // only in upgrade.
        this.currentVersion = currentVersion;
        // Column definitions carry only a name, which SQLite accepts, giving the new column no
        // declared type.
        this.upgrades.add(SchemaUpgrade.forVersion(67).addColumn("folders", "packageAndSendFailed").addColumn("documents", "isUpdated"));
        // Tables are created before the column statements run, because SchemaUpgrade.apply always
        // creates first, then clears, then executes SQL.
        this.upgrades.add(SchemaUpgrade.forVersion(105).addTablesToCreate(PublicDocumentVersion.class, FileCategory.class, PrivateDocument.class, FolderPrivateDocument.class, Resource.class, TagI18n.class, CategoryI18n.class, ChallengeI18n.class).addColumn("userSettings", "type").addColumn("userSettings", "alias_urban_airship").addColumn("userSettings", "dateExpirationToken").addColumn("folders", "dirtyState").addColumn(TableNames.discoverySheetModuleTable, "moduleId"));
        // The three userSettings, categories and folders columns are added to tables that existed
        // before this version.
        this.upgrades.add(SchemaUpgrade.forVersion(107).addTablesToCreate(StepWizard.class, StepWizardCAT.class, ClientFolderField.class, ClientFolderFieldType.class, ClientFolderStructure.class).addColumn("userSettings", "branchName").addColumn("categories", "sortId").addColumn("folders", "description"));
        this.upgrades.add(SchemaUpgrade.forVersion(109).addColumn("userSettings", "isCVPUser").addColumn("userSettings", "isAcademyUser"));
        // update is an SQL keyword, so the column name is wrapped in double quotes to be accepted
        // as an identifier.
        this.upgrades.add(SchemaUpgrade.forVersion(112).addTablesToCreate(UserSurvey.class, MySurvey.class, Survey.class, OfferPlanningToolRow.class, OfferPlanningTool.class, MyOPTValue.class, MyOfferPlanningToolRow.class, MyOfferPlanningToolContent.class, MyOfferPlanningTool.class, DMTOption.class, DMTScene.class, DMT.class, Block.class, SaleStage.class).addColumn("categories", "parentId").addColumn("documentVersions", "\"update\""));
        // Within this step the creates run first, then VCCurrency and UserSettings are emptied,
        // then the five renames and the images column; the renames move tables whose old names
        // contain a dollar sign onto the names held in TableNames.
        this.upgrades.add(SchemaUpgrade.forVersion(114).addTablesToCreate(DemoTool.class, DTTranslation.class, DTInteraction.class, DTInteractionContent.class, DTInteractionOptions.class, DTInteractionAnimation.class, DTContentPosition.class, DTContentTranslation.class, DTScene.class, DTSceneTransition.class).addRenameTable("clientfolderstructure$clientfolderfield", TableNames.clientFolderFieldTable).addRenameTable("valuecalculator$valuecalculatormodule", TableNames.valueCalculatorModuleTable).addRenameTable("valuecalculator$valuecalculatorrow", TableNames.valueCalculatorRowTable).addRenameTable("discoverysheet$discoverysheetmodule", TableNames.discoverySheetModuleTable).addRenameTable("discoverysheet$discoverysheetelement", TableNames.discoverySheetElementTable).addTablesToClear(VCCurrency.class, UserSettings.class).addColumn("documentVersions", "images"));
        this.upgrades.add(SchemaUpgrade.forVersion(115).addColumn("dt_interactions", "type_id"));
        this.upgrades.add(SchemaUpgrade.forVersion(117).addColumn("demo_tools", "background_file_name").addColumn("dt_interaction_content", "icon_name"));
        // Each column here becomes its own ALTER TABLE statement, run in the order added.
        this.upgrades.add(SchemaUpgrade.forVersion(118).addColumn("dt_interaction_options", "choice").addColumn("dt_interaction_options", "option").addColumn("dt_interaction_options", "frame"));
        this.upgrades.add(SchemaUpgrade.forVersion(119).addColumn("dt_interaction_options", "direction"));
        this.upgrades.add(SchemaUpgrade.forVersion(120).addColumn("dt_interaction_content", "icon_version"));
        this.upgrades.add(SchemaUpgrade.forVersion(121).addColumn("documentVersions", "frames").addColumn("documentVersions", "sounds"));
        this.upgrades.add(SchemaUpgrade.forVersion(122).addColumn("userSettings", "isInitialized"));
        // Builds UPDATE documentVersions SET isDownloaded=0 WHERE type="ValueCalculator"; name()
        // yields the enum constant's declared name.
        this.upgrades.add(SchemaUpgrade.forVersion(123).addUpdate("documentVersions", "isDownloaded", "0", "type=\"" + DocumentType.ValueCalculator.name() + "\""));
        // Hsse, HsseRule and HsseOtherRule tables are created in this step, in that order.
        this.upgrades.add(SchemaUpgrade.forVersion(125).addTablesToCreate(Hsse.class, HsseRule.class, HsseOtherRule.class).addColumn("userSettings", "hsse_complete").addColumn("documentVersions", "datePublished").addColumn("material", "dateCreated"));
        this.upgrades.add(SchemaUpgrade.forVersion(133).addColumn("userSettings", "legal_complete"));
        this.upgrades.add(SchemaUpgrade.forVersion(134).addColumn("documentVersions", "need_notify_update"));
        // For example, a database at version 133 runs only 134 and 135, while one at 135 runs
        // nothing.
        this.upgrades.add(SchemaUpgrade.forVersion(135).addColumn("documentVersions", "number_notified"));
    }

    /** Applies every upgrade newer than the current database version. */
    public final void upgrade(SQLiteDatabase db, ConnectionSource connectionSource) {
        Iterator<SchemaUpgrade> it = this.upgrades.iterator();
        while (it.hasNext()) {
            SchemaUpgrade upgrade = it.next();
            // Strictly greater, so the upgrade tagged with the current version itself is skipped;
            // the version field is never advanced, so a second call applies the same steps again.
            if (this.currentVersion < upgrade.getVersion()) {
                upgrade.apply(db, connectionSource);
            }
        }
    }
}
