/*
 * Stand-in for the server framework's RelationalAPI: connections to the server's database and
 * plain select queries.
 */
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.PersistenceInitializer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

public class RelationalAPI {

    private static final RelationalAPI INSTANCE = new RelationalAPI();

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    public Connection getConnection() throws Exception {
        return PersistenceInitializer.getConnection();
    }

    /** Runs the select query on the connection; the DataSet holds its selected columns in order. */
    public DataSet executeQuery(Query query, Connection connection) throws Exception {
        SelectQuery sq = (SelectQuery) query;
        List<String> columns = new ArrayList<>();
        for (Column col : sq.getSelectColumns()) {
            columns.add(col.toSQL());
        }
        List<Object> params = new ArrayList<>();
        String sql = "SELECT " + String.join(", ", columns) + sq.getFromClause(params);
        PreparedStatement ps = connection.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return new DataSet(ps, ps.executeQuery());
    }
}
