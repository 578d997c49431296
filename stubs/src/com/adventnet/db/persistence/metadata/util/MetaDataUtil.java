/*
 * Stand-in for the server framework's metadata registry: the table definitions of the data
 * dictionaries that PersistenceInitializer.initializeMickey has read.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.persistence.metadata.TableDefinition;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {

    private static final Map<String, TableDefinition> TABLES = new ConcurrentHashMap<>();

    public static void addTableDefinition(TableDefinition td) {
        TABLES.put(td.getTableName().toLowerCase(), td);
    }

    /** Case-insensitive; null for a table that no data dictionary defines. */
    public static TableDefinition getTableDefinitionByName(String tableName) {
        return TABLES.get(tableName.toLowerCase());
    }
}
