/*
 * Stand-in for the server framework's UpdateQuery.
 */
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery extends Query {

    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    String getTableName();

    Map<String, Object> getUpdateColumns();
}
