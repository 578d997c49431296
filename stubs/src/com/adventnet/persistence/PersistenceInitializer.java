/*
 * Stand-in for the server framework's start-up class: reads the database settings of the server
 * home, connects through JDBC and, from the module data dictionaries, creates the missing tables
 * and records them in TableDetails and ColumnDetails.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PersistenceInitializer {

    private static Properties dbProps = null;
    private static String confDir = null;

    /** The properties of the file; a missing file gives empty properties. */
    public static Properties getDBProps(String file) throws Exception {
        Properties props = new Properties();
        if (new File(file).isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            }
        }
        return props;
    }

    /** Takes the connection settings from confDir + "database_params.conf". */
    public static void initializeDB(String confDir) throws Exception {
        Properties props = getDBProps(confDir + "database_params.conf");
        if (props.getProperty("url") == null) {
            throw new IllegalStateException("No database settings in " + confDir + "database_params.conf");
        }
        Class.forName(props.getProperty("drivername"));
        PersistenceInitializer.confDir = confDir;
        dbProps = props;
    }

    public static Connection getConnection() throws Exception {
        if (dbProps == null) {
            throw new IllegalStateException("initializeDB has not run");
        }
        return DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), dbProps.getProperty("password", ""));
    }

    /** Reads every confDir/<module>/data-dictionary.xml, creates the missing tables and records them. */
    public static void initializeMickey(boolean ignored) throws Exception {
        if (dbProps == null) {
            throw new IllegalStateException("initializeDB has not run");
        }
        List<TableDefinition> tables = new ArrayList<>();
        File[] modules = new File(confDir).listFiles(File::isDirectory);
        Arrays.sort(modules);
        for (File module : modules) {
            File dd = new File(module, "data-dictionary.xml");
            if (dd.isFile()) {
                tables.addAll(readDataDictionary(dd));
            }
        }
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            for (TableDefinition td : tables) {
                MetaDataUtil.addTableDefinition(td);
                StringBuilder ddl = new StringBuilder("CREATE TABLE IF NOT EXISTS " + td.getTableName() + " (");
                for (String col : td.getColumnNames()) {
                    ddl.append(col).append(' ').append(td.getColumnDefinitionByName(col).getSQLType()).append(", ");
                }
                ddl.append("PRIMARY KEY (").append(String.join(", ", td.getPrimaryKey())).append("))");
                stmt.executeUpdate(ddl.toString());
            }
            for (TableDefinition td : tables) {
                recordTable(conn, td);
            }
        }
    }

    private static void recordTable(Connection conn, TableDefinition td) throws Exception {
        try (PreparedStatement ps = conn.prepareStatement("SELECT TABLE_ID FROM TableDetails WHERE TABLE_NAME = ?")) {
            ps.setString(1, td.getTableName());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return;
                }
            }
        }
        long tableId;
        try (Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT COALESCE(MAX(TABLE_ID), 0) + 1 FROM TableDetails")) {
            rs.next();
            tableId = rs.getLong(1);
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO TableDetails (TABLE_ID, TABLE_NAME) VALUES (?, ?)")) {
            ps.setLong(1, tableId);
            ps.setString(2, td.getTableName());
            ps.executeUpdate();
        }
        try (PreparedStatement ps = conn.prepareStatement("INSERT INTO ColumnDetails (TABLE_ID, COLUMN_ID, COLUMN_NAME, DATA_TYPE) VALUES (?, ?, ?, ?)")) {
            long columnId = 1;
            for (String col : td.getColumnNames()) {
                ps.setLong(1, tableId);
                ps.setLong(2, columnId++);
                ps.setString(3, col);
                ps.setString(4, td.getColumnDefinitionByName(col).getDataType());
                ps.executeUpdate();
            }
        }
    }

    private static List<TableDefinition> readDataDictionary(File file) throws Exception {
        List<TableDefinition> tables = new ArrayList<>();
        NodeList tableNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getElementsByTagName("table");
        for (int i = 0; i < tableNodes.getLength(); i++) {
            Element table = (Element) tableNodes.item(i);
            TableDefinition td = new TableDefinition(table.getAttribute("name"));
            NodeList columns = table.getElementsByTagName("column");
            for (int j = 0; j < columns.getLength(); j++) {
                Element column = (Element) columns.item(j);
                NodeList generator = column.getElementsByTagName("generator-name");
                UniqueValueGeneration uvg = generator.getLength() > 0 ? new UniqueValueGeneration(generator.item(0).getTextContent().trim()) : null;
                String type = column.getElementsByTagName("data-type").item(0).getTextContent().trim();
                td.addColumnDefinition(new ColumnDefinition(column.getAttribute("name"), type, uvg));
            }
            NodeList pk = table.getElementsByTagName("primary-key-column");
            for (int j = 0; j < pk.getLength(); j++) {
                td.getPrimaryKey().add(pk.item(j).getTextContent().trim());
            }
            tables.add(td);
        }
        return tables;
    }
}
