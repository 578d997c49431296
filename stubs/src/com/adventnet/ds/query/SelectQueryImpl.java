/*
 * Stand-in for the server framework's SelectQuery implementation.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

    private final Table table;
    private final List<Column> columns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addSelectColumn(Column column) {
        columns.add(column);
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public List<Column> getSelectColumns() {
        return columns;
    }

    /**
     * Only FROM, joins and WHERE are built. The stub has no sort, group or range clauses, which
     * the framework's SelectQuery supports.
     */
    public String getFromClause(List<Object> params) throws Exception {
        StringBuilder sql = new StringBuilder(" FROM ").append(table.getTableName());
        for (Join join : joins) {
            sql.append(join.toSQL());
        }
        if (criteria != null) {
            sql.append(" WHERE ").append(criteria.toSQL(params));
        }
        return sql.toString();
    }

    @Override
    public String toString() {
        return "SelectQuery on " + table.getTableName() + " joins " + joins.size() + " columns " + columns + " criteria " + criteria;
    }
}
