package com.calvodex.opmanager.server.ncm.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.security.authorization.Coding;
import com.calvodex.opmanager.server.util.DBConfPopulator;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NCMDataMigrationImpl {

    private static boolean isPlugin = false;
    private static boolean isMSSQLDB = false;

    private static String homeDir = System.getProperty("server.home");
    private static String backupDir = null;

    Set<String> scharTablesList = new TreeSet<>();
    Map<String, String> sblobTableMap = new TreeMap<>();

    private Logger logger;
    private static Set<String> tablesSet = new LinkedHashSet<>();

    /**
     * <p>
     * Inserts the mail server settings from the backed up MailConfiguration.properties into the table 'MailServer',
     * if no mail server is configured yet.
     */

    void doUpdateMailServerDetails() {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        Coding c = new Coding();
        try {
            String propfileName = backupDir + File.separator + "Backup_Tables" + File.separator + "MailConfiguration.properties";
            String query = "SELECT * from MailServer";
            conn = getConnection();
            stmt = createStatement(conn);
            rs = stmt.executeQuery(query);
            if (!rs.next()) {
                Properties props = loadConfigProperties(propfileName);
                // copy of the properties without the password, for logging
                Properties logProps = new Properties();
                logProps.putAll(props);
                logProps.remove("PASSWORD");
                logger.log(Level.SEVERE, "Mail Server Config Properties :: " + logProps);
                // single quotes are doubled so the values stay inside their SQL literals
                String serverName = props.getProperty("SERVER", "").replace("'", "''");
                String serverPort = props.getProperty("PORT", "").replace("'", "''");
                String strAuth = "no";
                String emailid = props.getProperty("TOADDRESS", "").replace("'", "''");
                String fromemailid = props.getProperty("FROMADDRESS", "").replace("'", "''");
                String mailuserName = props.getProperty("USERNAME", "").replace("'", "''");
                String mailpassword = props.getProperty("PASSWORD", "");
                mailpassword = c.convertToNewBase(mailpassword);
                mailpassword = mailpassword == null ? null : mailpassword.replace("'", "''");
                if (props.getProperty("USERNAME") != null) {
                    strAuth = "yes";
                }
                String settId = props.getProperty("settingsId", "1");
                String securemode = props.getProperty("securemode", "").replace("'", "''");
                String timeout = props.getProperty("timeout", "5").replace("'", "''");
                String tlsMode = props.getProperty("tlsMode", "off").replace("'", "''");
                logger.log(Level.SEVERE, "Mail Server Added Properties :: " + logProps);
                try {
                    String sql = "insert into MailServer values (" + settId + ",'" + serverName + "','" + serverPort + "','" + strAuth + "','" + mailuserName + "','" + mailpassword + "','" + emailid + "','" + "0" + "','" + fromemailid + "','" + securemode + "','" + timeout + "','" + tlsMode + "')";
                    String loggedSql = (mailpassword == null || mailpassword.isEmpty()) ? sql : sql.replace(mailpassword, "*****");
                    logger.log(Level.SEVERE, "Mail Server Insert Query :: " + loggedSql);
                    stmt.executeUpdate(sql);
                }
                catch (Exception ex) {
                    logger.log(Level.SEVERE, "#### ERROR : ", ex);
                }
            }
            else {
                logger.log(Level.SEVERE, "Already MailServer Configured, So will not migrate mail server configurations");
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "#### ERROR : ", ex);
        }
        finally {
            try {
                if (rs != null) {rs.close();}
                if (stmt != null) { stmt.close();}
                if (conn != null) { conn.close();}
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "#### ERROR : ", ex);
            }
        }
    }

    /**
     * <p>
     * Replaces the backed up device group ids with the current ids of 'NCMDeviceGroup' in the tables that refer to them
     */
    void doUpdateDeviceGroupIDs() {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            String propfileName = backupDir + File.separator + "Backup_Tables" + File.separator + "NCMDeviceGroup.properties";
            Properties configProps = loadConfigProperties(propfileName);
            Map oldDGIds = new HashMap();
            Map newDGIds = new HashMap();
            Iterator it = configProps.keySet().iterator();
            while (it.hasNext()) {
                Object key = it.next();
                Long oldIds = new Long(String.valueOf(configProps.get(key)));
                oldDGIds.put(oldIds, key);
            }
            String query = "SELECT DEVICE_GROUP_ID AS device_group_id,DEVICE_GROUP_NAME as device_group_name FROM NCMDeviceGroup";
            conn = getConnection();
            stmt = createStatement(conn);
            rs = stmt.executeQuery(query);
            String[] refTables = {"NCMPollingDeviceGroup", "NCMUserDeviceGroupInfo", "NCMCMRuleDGMap", "NCMPolicyDGMap"};
            logger.log(Level.SEVERE, "For Updating Device Group ID's :::\n" + configProps);
            while (rs.next()) {
                String grpName = rs.getString("device_group_name");
                Long newID = rs.getLong("device_group_id");
                newDGIds.put(newID, grpName);
            }
            boolean looping = false;
            if (newDGIds != null && newDGIds.size() > 0) {
                while (true) {
                    logger.log(Level.SEVERE, " Row ::: newDGIds = " + newDGIds + "\n oldDGIds = " + oldDGIds);
                    Long newID = null;
                    String grpName = "";
                    Long existingID = null;

                    looping = false;

                    Iterator<Object> itt = newDGIds.keySet().iterator();
                    while (itt.hasNext()) {
                        Object obj = itt.next();
                        newID = (Long) obj;
                        grpName = (String) newDGIds.get(obj);
                        if (configProps.containsKey(grpName) && configProps.getProperty(grpName) != null) {
                            existingID = Long.valueOf(configProps.getProperty(grpName));
                            if (!oldDGIds.containsKey(newID)) {
                                looping = true; // group is in the backup and its current id is not one of the backed up ids
								break;
							}
                            else {
                                existingID = null;
                            }
                        }
                    }
                    if (!looping) {
                        break;
                    }
                    oldDGIds.remove(existingID);
                    newDGIds.remove(newID);
                    if (existingID != null && newID != null) {
                        /* UPDATE the tables */
                        for (String tableName : refTables) {
                            logger.log(Level.SEVERE, "TableName = " + tableName + " ExistingDeviceGroupID = " + existingID + " NewDeviceGroupID = " + newID);
                            UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
                            updateQuery.setUpdateColumn("DEVICE_GROUP_ID", newID);
                            Criteria updateCriteria = new Criteria(new Column(tableName, "DEVICE_GROUP_ID"), existingID, 0);
                            updateQuery.setCriteria(updateCriteria);
                            DataAccess.update(updateQuery);
                        }
                        try {
                            UpdateQuery updateQuery = new UpdateQueryImpl("NCMCustomReportDefinition");
                            updateQuery.setUpdateColumn("SELECTEDDEVICEGROUP", newID + "");
                            Criteria updateCriteria = new Criteria(new Column("NCMCustomReportDefinition", "SELECTEDDEVICEGROUP"), existingID + "", 0);
                            updateQuery.setCriteria(updateCriteria);
                            DataAccess.update(updateQuery);
                        }
                        catch (Exception e) {
                            // ignored
                        }
                        if (!looping) {
                            break;
                        }
                    }
                    else {
                        break;
                    }
                }

            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "################## Exception ", ex);
        }
        finally {
            try {
                if (rs != null) {rs.close();}
                if (stmt != null) { stmt.close();}
                if (conn != null) { conn.close();}
            }
            catch (Exception ex) {
                logger.log(Level.SEVERE, "#### ERROR : ", ex);
            }
        }
    }

    void doUpdateQueryIDDetails() {
        String fileName = null;
        try {

            Map<String, String> columnVsTable = new HashMap<String, String>();
            columnVsTable.put("NCMPollingCriteria", "INSTANCE_ID");
            columnVsTable.put("NCMApprovalDevicesRQ", "REQUEST_ID");

            for (Map.Entry<String, String> tableMap : columnVsTable.entrySet()) {
                String tableName = tableMap.getKey();
                String columnName = tableMap.getValue();

                fileName = backupDir + File.separator + "Backup_Tables" + File.separator + tableName + ".xml";
                logger.log(Level.SEVERE, "FileName for Updating QueryID Details :: " + fileName);
                if (new File(fileName).exists()) {
                    XMLDecoder decode = new XMLDecoder(new BufferedInputStream(new FileInputStream(fileName)));
                    List<Properties> list = (List<Properties>) decode.readObject();
                    for (Properties prop : list) {
                        Map<String, Object> map = new HashMap<String, Object>((Map) prop);
                        DataObject dobj = DataAccess.constructDataObject();
                        if (((String) map.get("ComponentSelection")).equalsIgnoreCase("SpecificDeviceCriteria")) {
                            List resList = (List) map.get("SELECTEDDEVICES");
                            String[] resArr = (String[]) resList.toArray(new String[resList.size()]);
                            map.put("SELECTEDDEVICES", resArr);
                        }
                        Long id = (Long) map.get("KeyID");
                        SelectQuery sq = RESTApiQueryUtil.getInstance().getSelectQuery((HashMap) map);
                        QueryUtil.addSelectQueryIntoDO(sq, dobj);
                        DataAccess.add(dobj);
                        Long sq_id = (Long) dobj.getFirstValue("SelectQuery", "QUERYID");
                        UpdateQuery updateQuery = new UpdateQueryImpl(tableName);
                        if (tableName.equalsIgnoreCase("NCMApprovalDevicesRQ")) {
                            updateQuery.setUpdateColumn("QUERY_ID", sq_id);
                        }
                        else {
                            updateQuery.setUpdateColumn("QUERYID", sq_id);
                        }
                        Criteria updateCriteria = new Criteria(new Column(tableName, columnName), id, 0);
                        updateQuery.setCriteria(updateCriteria);
                        DataAccess.update(updateQuery);
                    }
                }
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "#### ERROR : ", ex);
        }
    }

    void doExecuteTemplateDataQuery() {
        try {
            executeQuery("INSERT INTO Template_Data SELECT TEMPLATE_ID,'COMPLIANCE_FILE_TYPE','String','0' FROM Templates WHERE NAME='DevicePoller'");
            executeQuery("INSERT INTO Template_Variables SELECT TEMPLATE_ID,'COMPLIANCE_FILE_TYPE',-1 FROM Templates WHERE NAME='DevicePoller'");
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "#### ERROR : ", ex);
        }
    }

    /**
     * <p> Removes and adds again the workflow template details of the template SchedulePCIReviewWF in the database
     */
    void doDBPopulateForPCISchedule() {
        String value = isMSSQLDB ? "0" : "false";
        try {
            if (isMSSQLDB) {
                executeQuery("DELETE from Workflow_Unit WHERE WORKFLOW_UNIT_ID in (SELECT TEMPLATE_ID FROM Templates where NAME like 'SchedulePCIReviewWF%')");
                int stmtMaxID = getCount("SELECT MAX(STATEMENT_ID) FROM Statements");
                int workFlowUnitMaxID = getCount("SELECT MAX(WORKFLOW_UNIT_ID) FROM Workflow_Unit");
                stmtMaxID = stmtMaxID + 1;
                workFlowUnitMaxID = workFlowUnitMaxID + 1;
                executeQuery("INSERT INTO Statements VALUES (" + stmtMaxID + ")");
                executeQuery("INSERT INTO Workflow_Unit VALUES (" + workFlowUnitMaxID + ")");
                executeQuery("INSERT INTO Templates VALUES (" + workFlowUnitMaxID + ",'SchedulePCIReviewWF',NULL,'NotAvailable','0.0')");
                executeQuery("INSERT INTO Workflow_Templates VALUES (" + workFlowUnitMaxID + "," + value + "," + value + ",1)");
                executeQuery("INSERT INTO Workflow_Statements VALUES (" + workFlowUnitMaxID + "," + stmtMaxID + "," + workFlowUnitMaxID + "," + stmtMaxID + ")");
                executeQuery("INSERT INTO Task_Templates VALUES (" + workFlowUnitMaxID + "," + workFlowUnitMaxID + ",NULL," + value + ")");
                executeQuery("INSERT INTO Java_Api VALUES (" + workFlowUnitMaxID + ",'com.adventnet.ncm.devicemgmt.polling.task.GenericScheduleTask','User Task')");
            }
            else {
                executeQuery("DELETE FROM UVHValues WHERE FILEID IN (SELECT FILEID FROM ConfFile WHERE URL LIKE '%SchedulePCIReviewWF.xml')");
                executeQuery("DELETE from Workflow_Unit WHERE WORKFLOW_UNIT_ID in (SELECT TEMPLATE_ID FROM Templates where NAME like 'SchedulePCIReviewWF%')");
                logger.log(Level.SEVERE, "Populate PCI Schedule ");
                System.setProperty("server.dir", homeDir);

                DBConfPopulator dbPopulator = new DBConfPopulator();
                String confFile = "devicemgmt/SchedulePCIReviewWF.xml";
                dbPopulator.populate(confFile, "ncm");
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while Populate for PCI Schedule ", ex);
        }
    }

    /**
     * <p> Enables constraint on certain tables. This would enable all the constraints on the table
     *
     * @param tablesSet Set list of table names on which we need to enable foreign key constraints
     * @throws Exception
     */
    private void doEnableConstraints(Set<String> tablesSet) throws Exception {
        String query = null;
        try {
            Object[] listArr = tablesSet.toArray();
            for (int i = listArr.length - 1; i >= 0; i--) {
                String tableName = (String) listArr[i];
                if (isMSSQLDB) {
                    if (tableName.equalsIgnoreCase("NCMTemplate")) {
                        String[] referenceTables = {"NCMSysOIDCustomTemplate", "NCMDeviceCustomTemplate", "NCMDeviceSyslogTemplate"}; //No I18N
                        for (String refTable : referenceTables) {
                            query = "ALTER TABLE " + refTable + " CHECK CONSTRAINT ALL";
                            executeQuery(query);
                        }
                    }
                    query = "ALTER TABLE " + tableName + " CHECK CONSTRAINT ALL";
                }
                else {
                    query = "ALTER TABLE " + tableName + " ENABLE TRIGGER ALL";
                }
                executeQuery(query);
            }
        }
        catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while enable constraints = " + query, ex);
            throw ex;
        }
    }

    /**
     * It is used to get selection statement for table.
     *
     * @param tableName table name string
     * @return String query
     */
    public static String getSelQuery(String tableName) {
        if (isMSSQLDB) {
            return "SELECT TOP 1 * FROM " + tableName;
        }
        return "SELECT * from " + tableName + " limit 1";
    }

    /**
     * Collects the names of the tables having SCHAR columns into scharTablesList.
     */
    public void getSCHARTablesList() {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String query = "select DISTINCT(TableDetails.TABLE_NAME) as TABLE_NAME from ColumnDetails inner join TableDetails on ColumnDetails.TABLE_ID=TableDetails.TABLE_ID where (ColumnDetails.DATA_TYPE='SCHAR')";
        try {
            conn = getConnection();
            stmt = createStatement(conn);
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                scharTablesList.add(rs.getString(1));
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while executing query for schar tables list", e);
        }
        finally {
            try {
                if (rs != null) {rs.close();}
                if (stmt != null) {stmt.close();}
                if (conn != null) {conn.close();}
            }
            catch (SQLException ex) {
                logger.log(Level.SEVERE, "#### ERROR : ", ex);
            }
        }
    }

    /**
     * It is used to get the SBLOB tables (also SCHAR tables for the plugin) with their column names
     *
     * @return Map of table name to column name
     */
    public Map<String, String> getSBLOBTableMap() {
        Map<String, String> sblobTableMap = new HashMap<String, String>();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String tableName = null;
        String criteria = isPlugin ? "(ColumnDetails.DATA_TYPE='SBLOB' or ColumnDetails.DATA_TYPE='SCHAR')" : "(ColumnDetails.DATA_TYPE='SBLOB')";
        String query = "select DISTINCT(TableDetails.TABLE_NAME) as TABLE_NAME, ColumnDetails.COLUMN_NAME as COLUMN_NAME from ColumnDetails inner join TableDetails on ColumnDetails.TABLE_ID=TableDetails.TABLE_ID where " + criteria;
        try {
            conn = getConnection();
            stmt = createStatement(conn);
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                tableName = rs.getString(1);
                sblobTableMap.put(tableName, rs.getString(2));
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occured while executing query for sblob tables list", e);
        }
        finally {
            try {
                if (rs != null) {rs.close();}
                if (stmt != null) {stmt.close();}
                if (conn != null) {conn.close();}
            }
            catch (SQLException ex) {
                logger.log(Level.SEVERE, "#### ERROR : ", ex);
            }
        }
        return sblobTableMap;
    }

}
