/*
 * Stand-in for the server framework's SelectQuery.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {

    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    List<Column> getSelectColumns();

    /** FROM, joins and WHERE as SQL text; the criteria's values are added to params. */
    String getFromClause(List<Object> params) throws Exception;
}
