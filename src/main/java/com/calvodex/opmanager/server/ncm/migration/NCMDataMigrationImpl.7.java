/*
 * Supports copying table data between databases: it reads connection settings, inspects table
 * metadata, builds SELECT column lists that decrypt one designated column per table, and turns
 * exported text rows into persistence Row objects or literal INSERT statements. The static flags
 * isPlugin, isMSSQLDB and currentTask choose the conf directory and whether generated SQL uses
 * PostgreSQL pgcrypto or SQL Server certificate decryption. The instance collections
 * sblobTableMap, scharTablesListForPlugin and tableVsColumn carry per-table facts from the
 * query-building step into getInsertRow. The no-argument getConnection reads the static dbProps
 * field, so that field must be filled before any query helper runs. Each database helper opens its
 * own connection and closes it in a finally block.
 */
package com.calvodex.opmanager.server.ncm.migration;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.zoho.framework.utils.crypto.EnDecryptImpl;
import java.beans.XMLEncoder;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NCMDataMigrationImpl
{

	/**
	 * When true, conf files are read from the ncm subfolder of homeDir, and on SQL Server the
	 * tables in scharTablesListForPlugin get certificate-based decryption.
	 */
	private static boolean isPlugin = false;
	/**
	 * Selects the SQL dialect: false builds PostgreSQL pgcrypto expressions, true builds SQL
	 * Server decryptbykeyautocert expressions.
	 */
	private static boolean isMSSQLDB = false;
	/**
	 * If server.home is unset, string concatenation turns every derived path into one that starts
	 * with "null".
	 */
	private static String homeDir = System.getProperty("server.home");
	private static String confDir = null;
	/**
	 * A value of RESTORE, compared case-insensitively, makes getDBProps use the non-plugin conf
	 * directory whatever isPlugin says.
	 */
	private static String currentTask = "BACKUP";
	/**
	 * Written by isValidBuildNumber as a side effect, even when the check fails.
	 */
	private static String buildNumber = null;
	/**
	 * Read by getConnection(); if it is null, the NullPointerException is caught and logged and
	 * the method returns null.
	 */
	private static Properties dbProps = null;
	/**
	 * Tables whose designated column is handled as text rather than bytes, both when it is
	 * decrypted on SQL Server and when getInsertRow stores it.
	 */
	Set<String> scharTablesListForPlugin = new TreeSet<>();
	/**
	 * Maps a table name to its one encrypted column, so a table can have at most one such column
	 * here.
	 */
	Map<String,String> sblobTableMap = new TreeMap<>();
	/**
	 * Maps a table name to a map from the upper-cased column name to the name as stored in
	 * ColumnDetails.
	 */
	Map<String,Map> tableVsColumn = new TreeMap<>();
	/**
	 * Set to DB_CONNECTION_FAILED when a helper cannot obtain a connection.
	 */
	String errorMessage = null;
	/**
	 * Every catch block logs through this field, so it must be assigned before any method is
	 * called.
	 */
	private Logger logger;
	private static Set<String> tablesSet = new LinkedHashSet<>();
	/**
	 * Embedded as text inside the SQL Server cert_id(...) expressions.
	 */
	private static String certificationName = null;

	/**
	 * Reads column names from ColumnDetails, joined to TableDetails, for the two fixed tables in
	 * COLUMN_ID order. If a query throws, the exception is logged and the map is returned with
	 * whatever was loaded before the failure.
	 */
	public Map<String, Map> getTableVsColumnsMap() {
		Map<String,String> columnsMap = new HashMap<>();
		Connection conn = null; Statement stmt = null; ResultSet rs = null;
		String colName =null;
		try {
			String tableNames[] = {"SnmpConnectionSpec","CLITransportParameters"};
			for(String tableName : tableNames){
				StringBuilder qry = new StringBuilder();
				qry.append("SELECT ColumnDetails.COLUMN_NAME as COLUMN_NAME,ColumnDetails.COLUMN_ID as COLUMN_ID from ColumnDetails ");
				qry.append("INNER JOIN TableDetails on ColumnDetails.TABLE_ID=TableDetails.TABLE_ID ");
				qry.append("WHERE TableDetails.TABLE_NAME='"+tableName+"' ORDER BY ColumnDetails.COLUMN_ID ASC");
				conn = getConnection();
				stmt = createStatement(conn);
				rs = stmt.executeQuery(qry.toString());
				while(rs.next()){
					colName = rs.getString(1);
					// The key is upper case because getInsertRow upper-cases metadata names before
					// lookup. For example, a stored name "Port" is kept under key "PORT" so the
					// original spelling can be restored.
					columnsMap.put(colName.toUpperCase(), colName);
				}
				tableVsColumn.put(tableName,columnsMap);
			}
		}catch (Exception e){
			logger.log(Level.SEVERE, "Exception occured while executing query for getTableVsColumnsMap ", e);
		}finally{try{if(rs!=null)rs.close();if(stmt!=null)stmt.close();if(conn!=null)conn.close();}catch (SQLException ex){logger.log(Level.SEVERE, "#### ERROR : ",ex);}}
		return tableVsColumn;
	}

	/**
	 * @return Query for Getting DeviceGroupInfo
	 */
	private String getDeviceGroupInfoQuery()
    {
        // There is no WHERE clause, so every device group row is selected. Each column is aliased
        // to a lower-case name.
        StringBuilder qry = new StringBuilder();
        qry.append("SELECT DEVICE_GROUP_ID as device_group_id,DEVICE_GROUP_NAME as device_group_name,DEVICE_GROUP_TYPE as device_group_type, ");
        qry.append("DESCRIPTION as description, SELECTQUERYID as selectqueryid, LOGIN_ID as login_id, GLOBAL_GROUP as global_group FROM NCMDeviceGroup ");
        return qry.toString();
    }

    /**
     * @return Query for Getting CriteriaInfo
     */
    private String getCriteriaInfoQuery(Long queryID)
    {
    	// Returns one row for each relational criterion of the query. A null queryID is
    	// concatenated as the text "null", and "= null" never matches in SQL, so no rows come
    	// back.
    	StringBuilder qry = new StringBuilder();
    	qry.append("SELECT Criteria.CRITERIAID as criteriaid,Criteria.LOGICALREPRESENTATION as logicalrepresentation,RelationalCriteria.RELATIONALCRITERIAID as relationalcriteriaid,RelationalCriteria.TABLEALIAS as tablealias,");
    	qry.append("RelationalCriteria.COLUMNNAME as columnname, RelationalCriteria.COMPARATOR as comparator, RelationalCriteria.VALUE as value, RelationalCriteria.CASESENSITIVE as casesensitive FROM ");
    	qry.append("Criteria JOIN RelationalCriteria on Criteria.QUERYID = RelationalCriteria.QUERYID where Criteria.QUERYID=" + queryID);
    	return qry.toString();
    }


    /**
     * @return Comma separated column list of the query, with the table's SBLOB column wrapped in a decrypt expression
     */
    private String getSBLOBEncryptedQuery(String query, String tableName)
    {
    	ResultSet rs =null;
    	Connection conn=null;
    	Statement stmt =null;
        StringBuilder columnStr = new StringBuilder();
        try
        {
            conn = getConnection();
            if (conn == null)
            {
                logger.log(Level.SEVERE, "Unable to getting DB Connection, So cant proceed further");
                errorMessage = "DB_CONNECTION_FAILED";
                throw new Exception("Unable to getting DB Connection, So cant proceed further");
            }
			stmt = createStatement(conn);
			rs = stmt.executeQuery(query);
            ResultSetMetaData rsmd = rs.getMetaData();
            int size = rsmd.getColumnCount();
            for (int i = 1; i <= size; i++)
            {
                String colName = rsmd.getColumnName(i).toUpperCase();
                // A table with no entry gives null, and equalsIgnoreCase(null) is false, so every
                // column is then copied unchanged.
                String sblobColumnName = sblobTableMap.get(tableName);
                if (colName.equalsIgnoreCase(sblobColumnName))
                {
                	if(!isMSSQLDB)
                	{
                		String decryptQuery = "pgp_sym_decrypt_bytea(" + sblobColumnName + ",'PGCRYPTO_KEY_PLACEHOLDER','cipher-algo=aes256') as " + sblobColumnName;
                		columnStr.append(decryptQuery).append(",");
                	} else if(isPlugin &&scharTablesListForPlugin.contains(tableName)) {
                		String decryptQuery = "convert(NVARCHAR(4000),decryptbykeyautocert(cert_id('"+ certificationName +"'),NULL, "+sblobColumnName+" ))";
                		columnStr.append(decryptQuery).append(",");
                	} else {
                		columnStr.append(colName).append(",");
                	}
                }else{
                	columnStr.append(colName).append(",");
                }
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, "#### ERROR : ", ex);
        }
        finally
        {
        	try{
        		if(rs != null) rs.close();
        		if(stmt != null) stmt.close();
        		if(conn != null) conn.close();
        	}
        	catch(Exception e)
            {
                logger.log(Level.SEVERE, "#### ERROR : ", e);
            }
        }
        // Drops the trailing comma. An empty builder is returned as it is.
        return columnStr.length() > 0 ? columnStr.deleteCharAt(columnStr.length() - 1).toString() : columnStr.toString();
    }

    private String getDecryptQuery(String colString)
    {
        String encodedString = null;
        if(!isMSSQLDB)
        {
            encodedString= "convert_from(pgp_sym_decrypt_bytea("+colString+",'PGCRYPTO_KEY_PLACEHOLDER','cipher-algo=aes256'),'utf8')";
        }
        else
        {
            encodedString="convert(NVARCHAR(4000),decryptbykeyautocert(cert_id('"+certificationName+"'),NULL, "+colString+" ))";
        }
        return encodedString;
    }

	Connection getConnection() {
		// Loads the driver class by name, then asks DriverManager for a connection. The password
		// is passed only when a dbName property exists; otherwise it is null. Failures are logged
		// and null is returned instead of throwing, so callers must check for null.
		try
		{
			Class.forName(dbProps.getProperty("drivername"));
			String database = dbProps.getProperty("dbName");
			String password = null;
			if (database != null)
			{
				password = dbProps.getProperty("password");
			}
			return DriverManager.getConnection(dbProps.getProperty("url"), dbProps.getProperty("username"), password);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception While Getting Connection in getConnection()", ex);
		}
		return null;
	}

	Connection getConnection(Properties props) {
		// Same steps as getConnection(), but reads the caller's properties instead of the static
		// dbProps.
		try
		{
			Class.forName(props.getProperty("drivername"));
			String database = props.getProperty("dbName");
			String password = null;
			if (database != null)
			{
				password = props.getProperty("password");
			}
			return DriverManager.getConnection(props.getProperty("url"), props.getProperty("username"), password);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "Exception While Getting Connection in getConnection()", ex);
		}
		return null;
	}

	public Properties getDBProps() {
		// This local shadows the static dbProps field, so the result is only returned and never
		// stored here.
		Properties dbProps = new Properties();
		try {
			// For example, a homeDir of /srv gives /srv/conf/ in standalone mode and
			// /srv/ncm/conf/ in plugin mode.
			confDir = (!(isPlugin)) ? (homeDir + File.separator + "conf" + File.separator) : (homeDir + File.separator + "ncm" + File.separator + "conf" + File.separator);
			if (currentTask.equalsIgnoreCase("RESTORE")) {
				confDir = homeDir + File.separator + "conf" + File.separator;
			}
			logger.log(Level.SEVERE, "DBProps Conf Directory Path == " + confDir);
			dbProps = PersistenceInitializer.getDBProps(confDir + "database_params.conf");
			// log the properties without the password
			Properties loggedProps = null;
			if (dbProps != null) {
				// Works on a copy so that removing the password for the log line leaves the real
				// properties intact.
				loggedProps = new Properties();
				loggedProps.putAll(dbProps);
				loggedProps.remove("password");
			}
			logger.log(Level.SEVERE, "DBProps == " + loggedProps);
			String url = dbProps.getProperty("url");
			String driverName = dbProps.getProperty("drivername");
			String username = dbProps.getProperty("username");
			String hostName = null;
			String port = null;
			String dbName = null;
			String dbServerName = null;
			// A missing password becomes an empty string, which is what the PostgreSQL path
			// stores.
			String password = (((dbProps.getProperty("password") == null) ? "" : dbProps.getProperty("password")));
			Pattern pat = Pattern.compile("(jdbc.*)://(.*):(\\d+)/(.*)");
			Pattern pat1 = Pattern.compile("(jdbc.*)://(.*):(\\d+);(.*)");
			Matcher mat = pat.matcher(url);
			Matcher mat1 = pat1.matcher(url);
			if (mat.matches()) {
				hostName = mat.group(2);
				port = mat.group(3);
				dbName = mat.group(4);
				if (dbName.indexOf('?') != -1) {
					dbName = dbName.substring(0, dbName.indexOf('?'));
				}
			} else if (mat1.matches()) {
				hostName = mat1.group(2);
				port = mat1.group(3);
				dbName = mat1.group(4);
				if (dbName.indexOf("=") != -1) {
					// For the semicolon form, the database name is whatever follows the first "=".
					// For example, ";databaseName=appdb" gives "appdb".
					dbName = dbName.substring(dbName.indexOf("=") + 1, dbName.length()).trim();
				}
			}
			if (!(driverName.trim().equals("")) && driverName.contains("postgresql")) {
				dbServerName = "postgresql";
			} else if (!(driverName.trim().equals("")) && driverName.contains("sourceforge")) {
				dbServerName = "mssql";
				// For drivers whose name contains "sourceforge", the stored password is decrypted
				// with EnDecryptImpl before use. A missing password throws here, and the method
				// then returns null.
				password = new EnDecryptImpl().decrypt(dbProps.getProperty("password").trim());
			}
			// Adds camel-case keys next to the originals. Properties.setProperty rejects null
			// values, so a URL matching neither pattern, or a driver that is neither kind, makes
			// the method return null through the catch.
			dbProps.setProperty("userName", username);
			dbProps.setProperty("password", password);
			dbProps.setProperty("port", port);
			dbProps.setProperty("dbName", dbName);
			dbProps.setProperty("hostName", hostName);
			dbProps.setProperty("driverName", driverName);
			dbProps.setProperty("dbServerName", dbServerName);
			dbProps.setProperty("url", url);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "#### ERROR : ",ex);
			return null;
		}
		return dbProps;
	}

	/**
	 * Method to get all Table Names from Data Dictionary
	 *
	 * @param filePath Filepath
	 * @return Set
	 */
	Set<String> getTablesFromDataDictionary(String filePath) {
		// Local set that shadows the static tablesSet. Insertion order is kept and duplicate names
		// collapse. A missing or unparsable file gives an empty set.
		Set<String> tablesSet = new LinkedHashSet<>();
		try {
			Document document = createDocument(filePath);
			Element nodeElement = null;
			NodeList nodeList;
			String tableName = null;
			if (document != null) {
				NodeList rootNodeList = document.getElementsByTagName("data-dictionary");
				nodeElement = (Element) rootNodeList.item(0);
				// Only the first data-dictionary element is read. getElementsByTagName also finds
				// table elements nested at any depth below it.
				nodeList = nodeElement.getElementsByTagName("table");
				for (int i = 0; nodeList.item(i) != null; i++) {
					Node node = nodeList.item(i);
					Element tableElement = (Element) node;
					// DOM getAttribute returns an empty string when the attribute is absent, so a
					// table element without a name adds "".
					tableName = tableElement.getAttribute("name");
					tablesSet.add(tableName);
				}
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "#### ERROR : ",ex);
		}
		return tablesSet;
	}

	/**
	 * @param filePath Document file path
	 * @return Document
	 */
	Document createDocument(String filePath) {
		// Returns null when the file does not exist or parsing fails, so callers must handle null.
		Document document = null;
		try {
			File ddFile = new File(filePath);
			if (ddFile.exists()) {
				DocumentBuilderFactory docBuilderFac = DocumentBuilderFactory.newInstance();
				docBuilderFac.setValidating(false);
				docBuilderFac.setNamespaceAware(true);
				docBuilderFac.setFeature("http://xml.org/sax/features/namespaces", false);
				docBuilderFac.setFeature("http://xml.org/sax/features/validation", false);
				// These features stop DTD grammars and external entities from being loaded, so
				// parsing reads only the local file.
				docBuilderFac.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
				docBuilderFac.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				docBuilderFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
				docBuilderFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				DocumentBuilder docBuilder = docBuilderFac.newDocumentBuilder();
				document = docBuilder.parse(ddFile);
				// Merges adjacent text nodes so attribute and text reads see whole values.
				document.getDocumentElement().normalize();
			}
		} catch (Exception ex) {
			logger.log(Level.SEVERE, "#### ERROR : ",ex);
		}
		return document;
	}

	private void executeQuery(String qry) throws Exception {
		// Opens a fresh connection for each statement. After logging, it rethrows so the caller
		// can stop the migration step.
		Connection conn = null;Statement stmt = null;

		try
		{
			conn= getConnection();
			if (conn == null)
			{
				logger.log(Level.SEVERE, "Unable to getting DB Connection, So cant proceed further");
				errorMessage = "DB_CONNECTION_FAILED";
				throw new Exception("Unable to getting DB Connection, So cant proceed further");
		}
			stmt = createStatement(conn);
			stmt.execute(qry);
			// Logged only after the statement succeeds.
			logger.log(Level.WARNING, "Query # {0} ", qry);
		}catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while executing this query # Query = "+qry, e);
			throw e;
		}finally{
			try{
				if(stmt != null)stmt.close();
				if(conn != null)conn.close();
			}catch (Exception ex){logger.log(Level.SEVERE, "#### ERROR : ",ex);}
		}
	}

	private int getCount(String qry) throws Exception {
		// Returns the first column of the first row as an int, or 0 when the query returns no
		// rows. Errors are logged and rethrown.
		Connection conn = null;Statement stmt = null;ResultSet rs = null;
		int count = 0;
		try
		{
			conn = getConnection();
			stmt = createStatement(conn);
			rs=stmt.executeQuery(qry);
			if(rs.next())
			{
				count = rs.getInt(1);
			}
			logger.log(Level.WARNING, "Query # {0}", qry);
		}catch(Exception e){
			logger.log(Level.SEVERE, "Exception occured while executing this query # Query = "+qry, e);
			throw e;
		}finally{
			try{
			if(stmt  != null)stmt.close();
				if(rs != null) rs.close();
				if(conn != null)conn.close();
			}catch (Exception ex){logger.log(Level.SEVERE, "#### ERROR : ",ex);}
		}
		return count;
	}

    /*
     * This method will return insertRow for corresponding tableName and row
     */
    public Row getInsertRow(String tableName,String row, ResultSetMetaData rsmd) throws Exception
    {
		int size = rsmd.getColumnCount();
		int count= 0;
		String colName = null;
		String sblobCol = null;
		String[] values = getColumnValues(row);
		sblobCol = sblobTableMap.get(tableName);
		Row insertRow = new Row(tableName);
		for (int i = 1; i <=size; i++) {
			int colType = rsmd.getColumnType(i);
			colName =rsmd.getColumnName(i).toUpperCase();
			// This is a substring match, so any table whose name contains either text has its
			// column name replaced. A column missing from the map yields a null name.
			if(tableName.contains("CLITransportParameters") || tableName.contains("SnmpConnectionSpec")){
				colName = (String) tableVsColumn.get(tableName).get(colName);
			}
			Object val = null;
			String value = null;
			val = values[i-1];
			value = String.valueOf(val);
			if(value.equals("\\N")){
				insertRow.set(colName, (String)null);
			}else{
				if(colType ==Types.CHAR || colType==Types.VARCHAR || colType == Types.LONGVARCHAR || colType == Types.CLOB || colType == Types.TIMESTAMP || colType == Types.OTHER || colType == Types.BINARY || colType == Types.BLOB){
				if(colName.equalsIgnoreCase(sblobCol)){
					if(scharTablesListForPlugin.contains(tableName))
					{
						if(value.equals("DUMMYVALUE"))
						{
							insertRow.set(colName,"");
						}
						else
						{
							value=value.replace("\\\\","\\");
							insertRow.set(colName,value);

						}
					}
					else
					{
						// Any other table gets its encrypted column as a byte stream, encoded with
						// the platform default charset.
						byte bytearr[] = String.valueOf(val).getBytes();
						InputStream contentStream = new ByteArrayInputStream(bytearr);
						insertRow.set(colName, contentStream);
					}
				}else{
					if(value.equals("DUMMYVALUE"))
					{
						insertRow.set(colName,"");
					}
					else{
						value=value.replace("\\\\","\\");
						insertRow.set(colName,value);
					}
				}
				} else if(colType==Types.BIT || colType == Types.BOOLEAN){
					if(isMSSQLDB) {
						value = ((value.equals("t") || value.equals("true") || value.equals("1")) ? "1" : "0");
					} else {
						// Outside SQL Server, only t, true and 1 count as true; any other text is
						// false.
						value = ((value.equals("t") || value.equals("true") || value.equals("1")) ? "true" : "false");
					}
					insertRow.set(colName, Boolean.valueOf(value));
				}else if(colType== Types.BIGINT){
					// Uses the parsing rules of the wrapper classes, so for example "3.5" in an
					// INTEGER or NUMERIC column throws NumberFormatException.
					insertRow.set(colName, Long.valueOf((String) val));
				}else if(colType== Types.INTEGER || colType == Types.NUMERIC){
					insertRow.set(colName, Integer.valueOf((String) val));
				}else if(colType== Types.FLOAT){
					insertRow.set(colName, Float.valueOf((String) val));
				}else{
					insertRow.set(colName,val);
				}
			}
		}
		return insertRow;
	}

    /**
     * This method will return insert query for corresponding tableName and row
     * @param tableName
     * @param row
     * @return query
     * @throws Exception
     */
    public static String getInsertQuery(String tableName,String row, ResultSetMetaData rsmd) throws Exception
    {
		// Builds a positional VALUES list with no column names, so field order must match the
		// table's column order. The three criteria tables are split with the escape-aware
		// getColumnValuesWithEscape.
		String sblobCol = null;
		int size = rsmd.getColumnCount();
		String values[] = null;
		if(!tableName.equalsIgnoreCase("NCMCompRuleCriteria") && !tableName.equalsIgnoreCase("NCMExcludeCriteria") && !tableName.equalsIgnoreCase("NCMFileContentCorrection"))
		{
			values = getColumnValues(row);

		}
		else
		{
			values = getColumnValuesWithEscape(row);
		}
		StringBuilder sb = new StringBuilder("INSERT INTO "+tableName).append(" VALUES(");
		// Stops at whichever is shorter, the metadata columns or the fields. For example, fields
		// 5, \N and DUMMYVALUE with types BIGINT, VARCHAR and VARCHAR give "INSERT INTO T
		// VALUES(5,null,'');".
		for (int i = 1; i <= size && i <= values.length; i++) {
			int colType = rsmd.getColumnType(i);
			rsmd.getColumnName(i);
			String val = values[i-1];
			// The line-break markers are checked before any type handling and become quoted
			// literal newline characters.
			if("\\LF".equals(val) || "\\CR".equals(val) || "\\CRLF".equals(val)){
				if("\\LF".equals(val)){
					sb.append("'"+"\n"+"'");
				}
				else if ("\\CR".equals(val)){
					sb.append("'"+"\r"+"'");
				}
				else{
					sb.append("'"+"\r\n"+"'");
				}
			}else{
				if(val.equals("\\N")){
					// StringBuilder appends a null String as the text "null", which the SQL reads
					// as NULL.
					sb.append((String)null);
				}
				else if(colType ==Types.CHAR|| colType==Types.VARCHAR || colType == Types.LONGVARCHAR || colType == Types.CLOB || colType == Types.TIMESTAMP || colType == Types.OTHER || colType == Types.BINARY){
					if(val.equals("DUMMYVALUE"))
					{
						sb.append("'"+"'");
					}
					else{
						val=val.replace("\\\\","\\");
						sb.append("'").append(val).append("'");
					}
				}else if(colType==Types.BIT){
					if(isMSSQLDB) {
						val = ((val.equals("t") || val.equals("true") || val.equals("1")) ? "1" : "0");
					} else {
						val = ((val.equals("t") || val.equals("true") || val.equals("1")) ? "true" : "false");
					}
					sb.append(val);
				}else{
					sb.append(val);
				}
			}
			// Breaking before the comma keeps a trailing separator out of the list.
			if(i == size || i == values.length){
				break;
			}
			sb.append(",");
		}
		sb.append(");");
		return sb.toString();
	}

	/*
	 * Method to check whether the ProductVersion in update_conf.xml is the supported build number
	 */
    public boolean isValidBuildNumber()
    {
		// Reads update_conf.xml from the plugin or standalone conf directory. The first property
		// named ProductVersion decides the result: true only when its value equals the one build
		// string accepted for the current mode. A missing file or a property without the expected
		// attributes throws, which is logged, and the method returns false.
		Document doc = null;
		String updateConfFile = null;
		try
		{
			if(isPlugin)
			{
				updateConfFile = homeDir + File.separator + "ncm" + File.separator +"conf" + File.separator +"update_conf.xml";
			}
			else
			{
				updateConfFile = homeDir + File.separator + "conf" + File.separator +"update_conf.xml";
			}
			doc = createDocument(updateConfFile);
			NodeList nodes = doc.getElementsByTagName("property");
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
				if(node.getAttributes().getNamedItem("name").getNodeValue().equals("ProductVersion"))
				{
						// The value is trimmed before the case-insensitive comparison, so
						// surrounding whitespace does not matter.
						buildNumber = node.getAttributes().getNamedItem("value").getNodeValue().trim();
					if(isPlugin)
                    {
						if(buildNumber.equalsIgnoreCase("5.9.8_PLUGIN"))
						{
                            return true;
                        }
						else
						{
                            return false;
                        }
					}
					else
					{
						if(buildNumber.equalsIgnoreCase("5.9.9"))
						{
                            return true;
                        }
						else
						{
                            return false;
                        }
					}
				}
			}
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE, "#### ERROR : ",ex);
		}
		return false;
	}

	void createXMLEncode(String xmlFilePath, List<Properties> dataList) throws Exception
	{
		logger.log(Level.SEVERE, "\nGetting DataList  $$ "+dataList);
		XMLEncoder en = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(xmlFilePath)));
		en.writeObject(dataList);
		en.close();
	}

}
