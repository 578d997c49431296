/*
 * Stand-in for the server framework's Criteria: a condition on a column, or two criteria joined by
 * AND or OR. Comparators: 0 =, 1 !=, 2 LIKE, 3 NOT LIKE, 8 IN, 9 NOT IN; LIKE values use * as the
 * wildcard and IN takes an array.
 */
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.Row;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Criteria {

    private static final String[] OPERATORS = {"=", "!=", "LIKE", "NOT LIKE", null, null, null, null, "IN", "NOT IN"};
    private static final Pattern TEXT = Pattern.compile("\\(\\s*(\\w+)\\.(\\w+)\\s+(=|!=|LIKE|NOT LIKE|IN|NOT IN)\\s+(.*)\\)", Pattern.DOTALL);

    private Column column;
    private Object value;
    private int comparator;
    private Criteria leftCriteria;
    private Criteria rightCriteria;
    private String operator;

    public Criteria(Column column, Object value, int comparator) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
    }

    /** Parses "(Table.COLUMN OP value)": a quoted value gives a String, a (a,b) list a String[]. */
    public Criteria(String text) {
        Matcher m = TEXT.matcher(text.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a criteria: " + text);
        }
        this.column = new Column(m.group(1), m.group(2));
        this.comparator = java.util.Arrays.asList(OPERATORS).indexOf(m.group(3));
        String val = m.group(4).trim();
        if (val.startsWith("(") && val.endsWith(")")) {
            String[] items = val.substring(1, val.length() - 1).split(",");
            for (int i = 0; i < items.length; i++) {
                items[i] = items[i].trim();
            }
            this.value = items;
        } else if (val.startsWith("'") && val.endsWith("'") && val.length() > 1) {
            this.value = val.substring(1, val.length() - 1);
        } else {
            this.value = val;
        }
    }

    private Criteria(Criteria left, String operator, Criteria right) {
        this.leftCriteria = left;
        this.operator = operator;
        this.rightCriteria = right;
    }

    public Criteria and(Criteria criteria) {
        return new Criteria(this, "AND", criteria);
    }

    public Criteria or(Criteria criteria) {
        return new Criteria(this, "OR", criteria);
    }

    public Column getColumn() {
        return column;
    }

    public int getComparator() {
        return comparator;
    }

    public Object getValue() {
        return value;
    }

    public Criteria getLeftCriteria() {
        return leftCriteria;
    }

    public Criteria getRightCriteria() {
        return rightCriteria;
    }

    public String getOperator() {
        return operator;
    }

    /** The leaf criteria from left to right. */
    public List<Criteria> getLeaves() {
        List<Criteria> leaves = new ArrayList<>();
        if (column != null) {
            leaves.add(this);
        } else {
            leaves.addAll(leftCriteria.getLeaves());
            leaves.addAll(rightCriteria.getLeaves());
        }
        return leaves;
    }

    private ColumnDefinition columnDefinition() {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(column.getTableAlias());
        return td == null ? null : td.getColumnDefinitionByName(column.getColumnName());
    }

    private Object convert(Object item) throws Exception {
        ColumnDefinition cd = columnDefinition();
        return cd == null || item == null ? item : cd.convert(item);
    }

    private List<Object> values() throws Exception {
        List<Object> items = new ArrayList<>();
        if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(convert(Array.get(value, i)));
            }
        } else if (value instanceof Iterable) {
            for (Object item : (Iterable<?>) value) {
                items.add(convert(item));
            }
        } else {
            items.add(convert(value));
        }
        return items;
    }

    private static String likePattern(Object value) {
        return String.valueOf(value).replace('*', '%');
    }

    /** The criteria as SQL text with ? for each value, which is added to params. */
    public String toSQL(List<Object> params) throws Exception {
        if (column == null) {
            return "(" + leftCriteria.toSQL(params) + " " + operator + " " + rightCriteria.toSQL(params) + ")";
        }
        String col = column.toSQL();
        List<Object> items = values();
        // This stub handles only comparators 0 to 3, 8 and 9. The framework's ordering
        // comparisons, such as greater than or less than, throw IllegalArgumentException here.
        switch (comparator) {
            case 0:
            case 1:
                if (items.get(0) == null) {
                    return col + (comparator == 0 ? " IS NULL" : " IS NOT NULL");
                }
                params.add(items.get(0));
                return col + (comparator == 0 ? " = ?" : " <> ?");
            case 2:
            case 3:
                params.add(likePattern(value));
                return "CAST(" + col + " AS varchar)" + (comparator == 2 ? " LIKE ?" : " NOT LIKE ?");
            case 8:
            case 9:
                if (items.isEmpty()) {
                    return comparator == 8 ? "FALSE" : "TRUE";
                }
                params.addAll(items);
                return col + (comparator == 8 ? " IN (" : " NOT IN (") + String.join(",", java.util.Collections.nCopies(items.size(), "?")) + ")";
            default:
                throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
    }

    /** Whether the row, of the criteria's table, meets the criteria. */
    public boolean matches(Row row) throws Exception {
        if (column == null) {
            boolean left = leftCriteria.matches(row);
            return "OR".equalsIgnoreCase(operator) ? left || rightCriteria.matches(row) : left && rightCriteria.matches(row);
        }
        Object actual = convert(row.get(column.getColumnName()));
        // Row matching covers the same comparators as toSQL, so an ordering comparator throws here
        // as well.
        switch (comparator) {
            case 0: return Objects.equals(actual, values().get(0));
            case 1: return !Objects.equals(actual, values().get(0));
            case 2:
            case 3:
                String regex = Pattern.quote(String.valueOf(value)).replace("*", "\\E.*\\Q");
                boolean like = actual != null && String.valueOf(actual).matches(regex);
                return comparator == 2 ? like : !like;
            case 8: return values().contains(actual);
            case 9: return !values().contains(actual);
            default: throw new IllegalArgumentException("Unknown comparator " + comparator);
        }
    }

    @Override
    public String toString() {
        if (column == null) {
            return "(" + leftCriteria + " " + operator + " " + rightCriteria + ")";
        }
        Object shown = value != null && value.getClass().isArray() ? java.util.Arrays.deepToString(new Object[]{value}) : value;
        return "(" + column + " " + OPERATORS[comparator] + " " + shown + ")";
    }
}
