/*
 * Stand-in for the server framework's Column of a query: a table's column, "*" for all of them,
 * or the maximum of a column.
 */
package com.adventnet.ds.query;

public class Column {

    private final String tableAlias;
    private final String columnName;
    private final boolean maximum;

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, false);
    }

    private Column(String tableAlias, String columnName, boolean maximum) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.maximum = maximum;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public Column maximum() {
        return new Column(tableAlias, columnName, true);
    }

    /** The column as SQL text. */
    public String toSQL() {
        String sql = tableAlias + "." + columnName;
        return maximum ? "MAX(" + sql + ")" : sql;
    }

    @Override
    public String toString() {
        return toSQL();
    }
}
