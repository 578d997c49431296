/*
 * Stand-in for the server framework's Join: the referenced table joined to the base table on
 * pairs of columns; type 1 is a left outer join, any other an inner join.
 */
package com.adventnet.ds.query;

public class Join {

    private final String baseTable;
    private final String referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final int joinType;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
    }

    /** The join as SQL text. */
    public String toSQL() {
        StringBuilder sql = new StringBuilder(joinType == 1 ? " LEFT JOIN " : " JOIN ").append(referencedTable).append(" ON ");
        for (int i = 0; i < baseColumns.length; i++) {
            sql.append(i > 0 ? " AND " : "").append(baseTable).append('.').append(baseColumns[i])
                .append(" = ").append(referencedTable).append('.').append(referencedColumns[i]);
        }
        return sql.toString();
    }
}
