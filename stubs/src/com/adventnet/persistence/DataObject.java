/*
 * Stand-in for the server framework's DataObject: rows per table in order. It remembers which rows
 * are new or changed, so DataAccess.add/update write only those.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataObject {

    private final Map<String, List<Row>> rows = new LinkedHashMap<>();
    private final Set<Row> newRows = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Set<Row> changedRows = Collections.newSetFromMap(new IdentityHashMap<>());

    private List<Row> rowsOf(String tableName) {
        return rows.getOrDefault(tableName.toLowerCase(), Collections.emptyList());
    }

    public void addRow(Row row) {
        addSavedRow(row);
        newRows.add(row);
    }

    public void updateRow(Row row) {
        if (!rowsOf(row.getTableName()).contains(row)) {
            addSavedRow(row);
        }
        if (!newRows.contains(row)) {
            changedRows.add(row);
        }
    }

    public Iterator getRows(String tableName) {
        return new ArrayList<>(rowsOf(tableName)).iterator();
    }

    /** The first row of the table that the criteria matches, or null. */
    public Row getRow(String tableName, Criteria criteria) throws Exception {
        for (Row row : rowsOf(tableName)) {
            if (criteria == null || criteria.matches(row)) {
                return row;
            }
        }
        return null;
    }

    public Row getFirstRow(String tableName) {
        List<Row> list = rowsOf(tableName);
        return list.isEmpty() ? null : list.get(0);
    }

    public Object getFirstValue(String tableName, String columnName) {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public boolean containsTable(String tableName) {
        return !rowsOf(tableName).isEmpty();
    }

    public boolean isEmpty() {
        return rows.values().stream().allMatch(List::isEmpty);
    }

    /** The tables that hold rows, in the order their first rows came. */
    public List<String> getTableNames() {
        List<String> names = new ArrayList<>();
        for (List<Row> list : rows.values()) {
            if (!list.isEmpty()) {
                names.add(list.get(0).getTableName());
            }
        }
        return names;
    }

    /** A row read from the database: kept, but neither new nor changed. */
    void addSavedRow(Row row) {
        rows.computeIfAbsent(row.getTableName().toLowerCase(), k -> new ArrayList<>()).add(row);
    }

    /** All rows in table order, then row order. */
    List<Row> allRows() {
        List<Row> all = new ArrayList<>();
        rows.values().forEach(all::addAll);
        return all;
    }

    boolean isNew(Row row) {
        return newRows.contains(row);
    }

    boolean isChanged(Row row) {
        return changedRows.contains(row);
    }

    void markSaved() {
        newRows.clear();
        changedRows.clear();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("<DataObject>");
        for (Row row : allRows()) {
            sb.append("\n  ").append(row);
        }
        return sb.append("\n</DataObject>").toString();
    }
}
