/*
 * Stand-in for the server's REST API query helper: device-group queries on NCMDevices from the
 * map that the device-group export writes.
 */
package com.adventnet.ncm.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RESTApiQueryUtil {

    private static final RESTApiQueryUtil INSTANCE = new RESTApiQueryUtil();

    public static RESTApiQueryUtil getInstance() {
        return INSTANCE;
    }

    /** Whether no row of the table has the value in the column. */
    public boolean isUniqueColumn(String tableName, String columnName, Object value) throws Exception {
        return DataAccess.get(tableName, new Criteria(new Column(tableName, columnName), value, 0)).isEmpty();
    }

    /**
     * SpecificDeviceCriteria: RESOURCEID IN SELECTEDDEVICES. DeviceByCriteria: each CRITERIA_LIST
     * entry (Field, Comparator and/or, Condition, Value) as a criteria, joined left to right.
     */
    public SelectQuery getSelectQuery(HashMap map) throws Exception {
        SelectQuery sq = new SelectQueryImpl(new Table("NCMDevices"));
        sq.addSelectColumn(new Column("NCMDevices", "*"));
        if ("SpecificDeviceCriteria".equalsIgnoreCase((String) map.get("ComponentSelection"))) {
            sq.setCriteria(new Criteria(new Column("NCMDevices", "RESOURCEID"), map.get("SELECTEDDEVICES"), 8));
            return sq;
        }
        Criteria criteria = null;
        for (Object entry : (List) map.get("CRITERIA_LIST")) {
            Map condition = (Map) entry;
            String value = String.valueOf(condition.get("Value"));
            Column column = new Column("NCMDevices", (String) condition.get("Field"));
            Criteria next;
            switch ((String) condition.get("Condition")) {
                case "EQUAL": next = new Criteria(column, value, 0); break;
                case "NOT_EQUAL": next = new Criteria(column, value, 1); break;
                case "LIKE": next = new Criteria(column, "*" + value + "*", 2); break;
                case "STARTS_WITH": next = new Criteria(column, value + "*", 2); break;
                case "ENDS_WITH": next = new Criteria(column, "*" + value, 2); break;
                case "NOT_LIKE": next = new Criteria(column, "*" + value + "*", 3); break;
                default: throw new IllegalArgumentException("Unknown condition " + condition.get("Condition"));
            }
            if (criteria == null) {
                criteria = next;
            } else {
                criteria = "or".equalsIgnoreCase((String) condition.get("Comparator")) ? criteria.or(next) : criteria.and(next);
            }
        }
        sq.setCriteria(criteria);
        return sq;
    }
}
