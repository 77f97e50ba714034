/*
 * ORMLite entity for one demo tool's text in a locale: title, disclaimer, description and language
 * name, tied to its demo tool by foreign key. It resolves its locale string to a CVPLocale through
 * LocaleManager on first use and caches it. Equality and hashing use only the generated id, while
 * sorting follows the resolved CVPLocale.
 */
package com.cynovia.commercial.sales.cvp.db.models.demotool;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.cynovia.commercial.sales.cvp.util.LocaleManager;
import com.cynovia.commercial.sales.cvp.db.models.lang.CVPLocale;

@DatabaseTable(tableName = "dt_translations")
public class DTTranslation implements Comparable<DTTranslation> {
    public static final String COLUMN_DEMO_TOOL_ID = "demo_tool_id";

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private String title, locale, language;

    @DatabaseField
    private String disclaimer, description;

    @DatabaseField(columnName = COLUMN_DEMO_TOOL_ID, foreign = true)
    private DemoTool demoTool;

    /**
     * No DatabaseField annotation, so this cache is never persisted and starts empty on every
     * loaded row.
     */
    private CVPLocale cvpLocale;

    public int getId() {
        return id;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    /**
     * A null lookup result is not cached, so the lookup repeats on each call until it succeeds;
     * once a non-null value is cached, later setLocale calls do not change it.
     */
    public CVPLocale getCVPLocale() {
        if (cvpLocale == null) {
            cvpLocale = LocaleManager.findLocale(locale);
        }

        return cvpLocale;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDisclaimer() {
        return disclaimer;
    }

    public void setDisclaimer(String disclaimer) {
        this.disclaimer = disclaimer;
    }

    public String getLanguageName() {
        return language;
    }

    public void setLanguageName(String language) {
        this.language = language;
    }

    public DemoTool getDemoTool() {
        return demoTool;
    }

    public void setDemoTool(DemoTool demoTool) {
        this.demoTool = demoTool;
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the database id only, so two unsaved instances, both with id 0, count as
        // equal whatever their text.
        return o instanceof DTTranslation && this.id == ((DTTranslation) o).getId();
    }

    @Override
    public int compareTo(DTTranslation another) {
        // A translation whose locale cannot be resolved sorts after the one it is compared with.
        CVPLocale cvpLocale = getCVPLocale();
        if (cvpLocale == null) {
            return 1;
        }

        return cvpLocale.compareTo(another.getCVPLocale());
    }

    @Override
    public int hashCode() {
        // Matches equals, which also looks only at the id.
        return id;
    }
}
