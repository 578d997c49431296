/*
 * Stand-in for the server framework's metadata class: one table of a data dictionary, its columns
 * in order and its primary key.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableDefinition {

    private final String tableName;
    private final Map<String, ColumnDefinition> columns = new LinkedHashMap<>();
    private final List<String> primaryKey = new ArrayList<>();

    public TableDefinition(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void addColumnDefinition(ColumnDefinition cd) {
        columns.put(cd.getColumnName().toUpperCase(), cd);
    }

    public List<String> getColumnNames() {
        List<String> names = new ArrayList<>();
        for (ColumnDefinition cd : columns.values()) {
            names.add(cd.getColumnName());
        }
        return names;
    }

    /** Case-insensitive; null for a column the table does not have. */
    public ColumnDefinition getColumnDefinitionByName(String columnName) {
        return columns.get(columnName.toUpperCase());
    }

    public List<String> getPrimaryKey() {
        return primaryKey;
    }
}
