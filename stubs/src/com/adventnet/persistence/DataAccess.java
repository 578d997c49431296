/*
 * Stand-in for the server framework's DataAccess: reads and writes rows over JDBC, by the table
 * definitions of the data dictionaries. SCHAR and SBLOB columns are encrypted on write and
 * decrypted on read; a null column with a generator gets the next value of its SeqGenState
 * generator. Every value goes to the database as a parameter.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataAccess {

    /** The key literal that the program's own SQL passes to pgp_sym_decrypt_bytea. */
    private static final String KEY = "PGCRYPTO_KEY_PLACEHOLDER";
    private static final String ENCRYPT = "pgp_sym_encrypt_bytea(?, ?, 'cipher-algo=aes256')";

    private static TableDefinition definition(String tableName) {
        TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        if (td == null) {
            throw new IllegalArgumentException("No table definition for " + tableName);
        }
        return td;
    }

    private static PreparedStatement prepare(Connection conn, String sql, List<Object> params) throws Exception {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    /** One Row per distinct table row; a joined table whose columns are all null is left out. */
    public static DataObject get(SelectQuery query) throws Exception {
        List<String> selected = new ArrayList<>();
        for (Column col : query.getSelectColumns()) {
            if (!selected.contains(col.getTableAlias())) {
                selected.add(col.getTableAlias());
            }
        }
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ");
        for (String table : selected) {
            TableDefinition td = definition(table);
            for (String col : td.getColumnNames()) {
                if (td.getColumnDefinitionByName(col).isEncrypted()) {
                    sql.append("pgp_sym_decrypt_bytea(").append(table).append('.').append(col).append(", ?, 'cipher-algo=aes256'), ");
                    params.add(KEY);
                } else {
                    sql.append(table).append('.').append(col).append(", ");
                }
            }
        }
        sql.setLength(sql.length() - 2);
        sql.append(query.getFromClause(params));
        DataObject result = constructDataObject();
        List<Set<List<Object>>> seen = new ArrayList<>();
        selected.forEach(t -> seen.add(new HashSet<>()));
        try (Connection conn = PersistenceInitializer.getConnection(); PreparedStatement ps = prepare(conn, sql.toString(), params);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                int index = 1;
                for (int t = 0; t < selected.size(); t++) {
                    TableDefinition td = definition(selected.get(t));
                    Row row = new Row(td.getTableName());
                    List<Object> values = new ArrayList<>();
                    boolean allNull = true;
                    for (String col : td.getColumnNames()) {
                        Object value = rs.getObject(index++);
                        if (value != null && td.getColumnDefinitionByName(col).getDataType().equals("SCHAR")) {
                            value = new String((byte[]) value, StandardCharsets.UTF_8);
                        }
                        allNull &= value == null;
                        row.set(col, value);
                        values.add(value instanceof byte[] ? new String((byte[]) value, StandardCharsets.ISO_8859_1) : value);
                    }
                    if (!allNull && seen.get(t).add(values)) {
                        result.addSavedRow(row);
                    }
                }
            }
        }
        return result;
    }

    /** The rows of the table equal to the given row on its set columns. */
    public static DataObject get(String tableName, Row row) throws Exception {
        Criteria criteria = null;
        for (String col : row.getColumns()) {
            Criteria c = new Criteria(new Column(tableName, col), row.get(col), 0);
            criteria = criteria == null ? c : criteria.and(c);
        }
        return get(tableName, criteria);
    }

    /** The rows of the table that meet the criteria; null criteria: all rows. */
    public static DataObject get(String tableName, Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.addSelectColumn(new Column(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    /** Inserts the new rows of the object and marks them saved. */
    public static DataObject add(DataObject dataObject) throws Exception {
        try (Connection conn = PersistenceInitializer.getConnection()) {
            for (Row row : dataObject.allRows()) {
                if (dataObject.isNew(row)) {
                    insert(conn, row);
                }
            }
        }
        dataObject.markSaved();
        return dataObject;
    }

    /** Updates the changed rows by primary key, inserts the new ones, and marks them saved. */
    public static DataObject update(DataObject dataObject) throws Exception {
        try (Connection conn = PersistenceInitializer.getConnection()) {
            for (Row row : dataObject.allRows()) {
                if (dataObject.isNew(row)) {
                    insert(conn, row);
                } else if (dataObject.isChanged(row)) {
                    TableDefinition td = definition(row.getTableName());
                    List<Object> params = new ArrayList<>();
                    StringBuilder sql = new StringBuilder("UPDATE " + td.getTableName() + " SET ");
                    for (String col : td.getColumnNames()) {
                        if (!td.getPrimaryKey().contains(col)) {
                            sql.append(col).append(" = ").append(bind(td.getColumnDefinitionByName(col), row.get(col), params)).append(", ");
                        }
                    }
                    sql.setLength(sql.length() - 2);
                    sql.append(" WHERE ");
                    for (String pk : td.getPrimaryKey()) {
                        sql.append(pk).append(" = ").append(bind(td.getColumnDefinitionByName(pk), row.get(pk), params)).append(" AND ");
                    }
                    sql.setLength(sql.length() - 5);
                    try (PreparedStatement ps = prepare(conn, sql.toString(), params)) {
                        ps.executeUpdate();
                    }
                }
            }
        }
        dataObject.markSaved();
        return dataObject;
    }

    public static int update(UpdateQuery query) throws Exception {
        TableDefinition td = definition(query.getTableName());
        List<Object> params = new ArrayList<>();
        StringBuilder sql = new StringBuilder("UPDATE " + td.getTableName() + " SET ");
        for (Map.Entry<String, Object> entry : query.getUpdateColumns().entrySet()) {
            sql.append(entry.getKey()).append(" = ").append(bind(column(td, entry.getKey()), entry.getValue(), params)).append(", ");
        }
        sql.setLength(sql.length() - 2);
        if (query.getCriteria() != null) {
            sql.append(" WHERE ").append(query.getCriteria().toSQL(params));
        }
        try (Connection conn = PersistenceInitializer.getConnection(); PreparedStatement ps = prepare(conn, sql.toString(), params)) {
            return ps.executeUpdate();
        }
    }

    /** Deletes the rows of the criteria's table that meet it. */
    public static int delete(Criteria criteria) throws Exception {
        String tableName = criteria.getLeaves().get(0).getColumn().getTableAlias();
        List<Object> params = new ArrayList<>();
        String sql = "DELETE FROM " + tableName + " WHERE " + criteria.toSQL(params);
        try (Connection conn = PersistenceInitializer.getConnection(); PreparedStatement ps = prepare(conn, sql, params)) {
            return ps.executeUpdate();
        }
    }

    /** The next value of the generator of the table's column, above its present maximum. */
    public static synchronized long generateValue(String tableName, String columnName) throws Exception {
        try (Connection conn = PersistenceInitializer.getConnection()) {
            return generateValue(conn, definition(tableName), columnName);
        }
    }

    private static synchronized long generateValue(Connection conn, TableDefinition td, String columnName) throws Exception {
        String generator = column(td, columnName).getUniqueValueGeneration().getGeneratorName();
        long next = 0;
        boolean known = false;
        try (PreparedStatement ps = conn.prepareStatement("SELECT CURRENTBATCHEND FROM SeqGenState WHERE SEQNAME = ?")) {
            ps.setString(1, generator);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    known = true;
                    next = rs.getLong(1);
                }
            }
        }
        try (PreparedStatement ps = conn.prepareStatement("SELECT MAX(" + columnName + ") FROM " + td.getTableName()); ResultSet rs = ps.executeQuery()) {
            rs.next();
            next = Math.max(next, rs.getLong(1)) + 1;
        }
        String sql = known ? "UPDATE SeqGenState SET CURRENTBATCHEND = ? WHERE SEQNAME = ?" : "INSERT INTO SeqGenState (CURRENTBATCHEND, SEQNAME) VALUES (?, ?)";
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, next);
            ps.setString(2, generator);
            ps.executeUpdate();
        }
        return next;
    }

    private static ColumnDefinition column(TableDefinition td, String columnName) {
        ColumnDefinition cd = td.getColumnDefinitionByName(columnName);
        if (cd == null) {
            throw new IllegalArgumentException("No column " + columnName + " in " + td.getTableName());
        }
        return cd;
    }

    /** The placeholder for the value, which is added to params (encrypted for SCHAR and SBLOB). */
    private static String bind(ColumnDefinition cd, Object value, List<Object> params) throws Exception {
        params.add(cd.convert(value));
        if (cd.isEncrypted() && value != null) {
            params.add(KEY);
            return ENCRYPT;
        }
        return "?";
    }

    private static void insert(Connection conn, Row row) throws Exception {
        TableDefinition td = definition(row.getTableName());
        for (String col : row.getColumns()) {
            column(td, col);
        }
        List<String> columns = new ArrayList<>();
        List<String> marks = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        for (String col : td.getColumnNames()) {
            ColumnDefinition cd = td.getColumnDefinitionByName(col);
            if (row.get(col) == null && cd.getUniqueValueGeneration() != null) {
                row.set(col, generateValue(conn, td, col));
            }
            if (row.get(col) != null) {
                columns.add(col);
                marks.add(bind(cd, row.get(col), params));
            }
        }
        String sql = "INSERT INTO " + td.getTableName() + " (" + String.join(", ", columns) + ") VALUES (" + String.join(", ", marks) + ")";
        try (PreparedStatement ps = prepare(conn, sql, params)) {
            ps.executeUpdate();
        }
    }
}
