/*
 * Resolves the SQL table names that ORMLite uses for eight entity classes once, when the class is
 * loaded, and exposes them as constants. Each value comes from
 * DatabaseTableConfig.extractTableName, which reads the entity's table annotation or derives a
 * name from the class.
 */
package com.cynovia.commercial.sales.cvp.db;

import com.j256.ormlite.table.DatabaseTableConfig;
import com.cynovia.commercial.sales.cvp.db.models.Resource;
import com.cynovia.commercial.sales.cvp.db.models.clientfolder.ClientFolderField;
import com.cynovia.commercial.sales.cvp.db.models.clientfolder.ClientFolderFieldType;
import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheetElement;
import com.cynovia.commercial.sales.cvp.db.models.discoverysheet.DiscoverySheetModule;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.ValueCalculatorColumn;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.ValueCalculatorModule;
import com.cynovia.commercial.sales.cvp.db.models.valuecalculator.ValueCalculatorRow;

public final class TableNames {

    public static final String clientFolderFieldTable = DatabaseTableConfig.extractTableName(ClientFolderField.class);
    public static final String clientFolderFieldTypeTable = DatabaseTableConfig.extractTableName(ClientFolderFieldType.class);
    public static final String discoverySheetElementTable = DatabaseTableConfig.extractTableName(DiscoverySheetElement.class);
    public static final String discoverySheetModuleTable = DatabaseTableConfig.extractTableName(DiscoverySheetModule.class);
    /**
     * These three value-calculator classes are not in DatabaseManager's entity list, so
     * createTables and clearAllTables do not touch their tables. Their names are still resolved
     * here from the classes alone.
     */
    public static final String valueCalculatorColumnTable = DatabaseTableConfig.extractTableName(ValueCalculatorColumn.class);
    public static final String valueCalculatorModuleTable = DatabaseTableConfig.extractTableName(ValueCalculatorModule.class);
    public static final String valueCalculatorRowTable = DatabaseTableConfig.extractTableName(ValueCalculatorRow.class);
    public static final String resourceTable = DatabaseTableConfig.extractTableName(Resource.class);
}
