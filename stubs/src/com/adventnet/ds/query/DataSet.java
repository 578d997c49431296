/*
 * Stand-in for the server framework's DataSet: the result of RelationalAPI.executeQuery.
 */
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DataSet {

    private final Statement statement;
    private final ResultSet resultSet;

    public DataSet(Statement statement, ResultSet resultSet) {
        this.statement = statement;
        this.resultSet = resultSet;
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    /** The value of the 1-based column of the current row. */
    public Object getValue(int index) throws SQLException {
        return resultSet.getObject(index);
    }

    public void close() throws SQLException {
        resultSet.close();
        statement.close();
    }
}
