/*
 * Stand-in for the server framework's QueryUtil: stores a select query's criteria as rows of
 * SelectQuery, Criteria (LOGICALREPRESENTATION such as "(1&(2|3))") and RelationalCriteria (one
 * row per condition, array values joined by "::"), and reads them back.
 */
package com.adventnet.ds.query.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class QueryUtil {

    /** Adds the query's rows, under a new QUERYID, to the object and returns its SelectQuery row. */
    public static Row addSelectQueryIntoDO(SelectQuery query, DataObject dataObject) throws Exception {
        long queryId = DataAccess.generateValue("SelectQuery", "QUERYID");
        Row queryRow = new Row("SelectQuery");
        queryRow.set("QUERYID", queryId);
        dataObject.addRow(queryRow);
        Criteria criteria = query.getCriteria();
        // Only the query id and criteria rows are written. The framework also stores the query's
        // tables, select columns and joins, which this stub leaves out.
        if (criteria != null) {
            Row criteriaRow = new Row("Criteria");
            criteriaRow.set("QUERYID", queryId);
            String representation = representation(criteria, new int[]{1});
            criteriaRow.set("LOGICALREPRESENTATION", representation.startsWith("(") ? representation : "(" + representation + ")");
            dataObject.addRow(criteriaRow);
            int id = 1;
            for (Criteria leaf : criteria.getLeaves()) {
                Row relational = new Row("RelationalCriteria");
                relational.set("QUERYID", queryId);
                relational.set("RELATIONALCRITERIAID", (long) id++);
                relational.set("TABLEALIAS", leaf.getColumn().getTableAlias());
                relational.set("COLUMNNAME", leaf.getColumn().getColumnName());
                relational.set("COMPARATOR", leaf.getComparator());
                relational.set("VALUE", valueText(leaf.getValue()));
                // CASESENSITIVE is always false in this stub, because its Criteria carries no case
                // flag, unlike the framework's.
                relational.set("CASESENSITIVE", false);
                dataObject.addRow(relational);
            }
        }
        return queryRow;
    }

    private static String representation(Criteria criteria, int[] next) {
        if (criteria.getColumn() != null) {
            return String.valueOf(next[0]++);
        }
        String left = representation(criteria.getLeftCriteria(), next);
        String operator = criteria.getOperator().equalsIgnoreCase("OR") ? "|" : "&";
        return "(" + left + operator + representation(criteria.getRightCriteria(), next) + ")";
    }

    private static String valueText(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return value == null ? null : value.toString();
        }
        List<String> items = new ArrayList<>();
        for (int i = 0; i < Array.getLength(value); i++) {
            items.add(String.valueOf(Array.get(value, i)));
        }
        return String.join("::", items);
    }

    /** The stored query, with its criteria tree; an IN value on a BIGINT column comes back as long[]. */
    public static SelectQuery getSelectQuery(Long queryId) throws Exception {
        DataObject stored = DataAccess.get("RelationalCriteria", new Criteria(new Column("RelationalCriteria", "QUERYID"), queryId, 0));
        Map<String, Criteria> leaves = new HashMap<>();
        String baseTable = null;
        Iterator it = stored.getRows("RelationalCriteria");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            String table = (String) row.get("TABLEALIAS");
            String column = (String) row.get("COLUMNNAME");
            int comparator = ((Number) row.get("COMPARATOR")).intValue();
            Object value = row.get("VALUE");
            if ((comparator == 8 || comparator == 9) && value != null) {
                String[] items = value.toString().split("::");
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(table);
                ColumnDefinition cd = td == null ? null : td.getColumnDefinitionByName(column);
                if (cd != null && cd.getDataType().equals("BIGINT")) {
                    long[] ids = new long[items.length];
                    for (int i = 0; i < items.length; i++) {
                        ids[i] = Long.parseLong(items[i].trim());
                    }
                    value = ids;
                } else {
                    value = items;
                }
            }
            baseTable = baseTable == null ? table : baseTable;
            leaves.put(String.valueOf(row.get("RELATIONALCRITERIAID")), new Criteria(new Column(table, column), value, comparator));
        }
        // Only the base table and the criteria come back: no select columns or joins are restored.
        // Without RelationalCriteria rows, the table is a fixed NCMDevices.
        SelectQuery query = new SelectQueryImpl(new Table(baseTable == null ? "NCMDevices" : baseTable));
        Object representation = DataAccess.get("Criteria", new Criteria(new Column("Criteria", "QUERYID"), queryId, 0)).getFirstValue("Criteria", "LOGICALREPRESENTATION");
        if (representation != null && !leaves.isEmpty()) {
            StringTokenizer tokens = new StringTokenizer(representation.toString(), "()&|", true);
            List<String> list = new ArrayList<>();
            while (tokens.hasMoreTokens()) {
                String token = tokens.nextToken().trim();
                if (!token.isEmpty()) {
                    list.add(token);
                }
            }
            query.setCriteria(parse(list, new int[]{0}, leaves));
        }
        return query;
    }

    private static Criteria parse(List<String> tokens, int[] pos, Map<String, Criteria> leaves) {
        Criteria criteria = term(tokens, pos, leaves);
        while (pos[0] < tokens.size() && (tokens.get(pos[0]).equals("&") || tokens.get(pos[0]).equals("|"))) {
            boolean and = tokens.get(pos[0]++).equals("&");
            Criteria right = term(tokens, pos, leaves);
            criteria = and ? criteria.and(right) : criteria.or(right);
        }
        return criteria;
    }

    private static Criteria term(List<String> tokens, int[] pos, Map<String, Criteria> leaves) {
        String token = tokens.get(pos[0]++);
        if (token.equals("(")) {
            Criteria inner = parse(tokens, pos, leaves);
            pos[0]++;
            return inner;
        }
        Criteria leaf = leaves.get(token);
        if (leaf == null) {
            throw new IllegalArgumentException("No RelationalCriteria " + token);
        }
        return leaf;
    }
}
