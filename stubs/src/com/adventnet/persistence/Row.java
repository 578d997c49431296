/*
 * Stand-in for the server framework's Row: the values of one table row, by column name
 * (case-insensitive), as JDBC gives them.
 */
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

public class Row {

    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String columnName, Object value) {
        values.put(columnName.toUpperCase(), value);
    }

    public Object get(String columnName) {
        return values.get(columnName.toUpperCase());
    }

    /** The upper-case names of the columns that were set, in the order they were set. */
    public Iterable<String> getColumns() {
        return values.keySet();
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
