/*
 * Stand-in for the server framework's metadata class: one column of a data dictionary, with its
 * data type (BIGINT, INTEGER, CHAR, BOOLEAN, TIMESTAMP, SCHAR, SBLOB) and its generator.
 */
package com.adventnet.db.persistence.metadata;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;

public class ColumnDefinition {

    private final String columnName;
    private final String dataType;
    private final UniqueValueGeneration uniqueValueGeneration;

    public ColumnDefinition(String columnName, String dataType, UniqueValueGeneration uniqueValueGeneration) {
        this.columnName = columnName;
        this.dataType = dataType;
        this.uniqueValueGeneration = uniqueValueGeneration;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public UniqueValueGeneration getUniqueValueGeneration() {
        return uniqueValueGeneration;
    }

    /** The SQL type the column is created with. */
    public String getSQLType() {
        switch (dataType) {
            case "BIGINT": return "bigint";
            case "INTEGER": return "integer";
            case "BOOLEAN": return "boolean";
            case "TIMESTAMP": return "timestamp";
            case "SCHAR": case "SBLOB": return "bytea";
            // Data types the framework has beyond those listed, such as DOUBLE or DATE, fall to
            // varchar in this stub, and their values are passed on as text.
            default: return "varchar";
        }
    }

    public boolean isEncrypted() {
        return dataType.equals("SCHAR") || dataType.equals("SBLOB");
    }

    /** Turns a value as rows, files and criteria hold it into the JDBC value of this column. */
    public Object convert(Object value) throws Exception {
        if (value == null) {
            return null;
        }
        switch (dataType) {
            case "BIGINT":
                return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
            case "INTEGER":
                return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString().trim());
            case "BOOLEAN":
                if (value instanceof Boolean) {
                    return value;
                }
                String flag = value.toString().trim();
                return flag.equalsIgnoreCase("true") || flag.equals("1") || flag.equalsIgnoreCase("t");
            case "TIMESTAMP":
                if (value instanceof Timestamp) {
                    return value;
                }
                return value instanceof Number ? new Timestamp(((Number) value).longValue()) : Timestamp.valueOf(value.toString().trim());
            case "SCHAR":
            case "SBLOB":
                if (value instanceof byte[]) {
                    return value;
                }
                if (value instanceof InputStream) {
                    return ((InputStream) value).readAllBytes();
                }
                // SCHAR and SBLOB values become plain UTF-8 bytes with no encryption in this stub,
                // unlike the framework, which stores these types encrypted.
                return value.toString().getBytes(StandardCharsets.UTF_8);
            default:
                return value.toString();
        }
    }
}
