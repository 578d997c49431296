package com.calvodex.opmanager.server.ncm.migration;

import com.adventnet.ds.query.Criteria;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NCMDataMigrationImpl {

    private static String backupDir = null;
    Map<String, Map> tableVsColumn = new TreeMap<String, Map>();

    String errorMessage = null;

    private Logger logger;

    private static Long maxTaskID = -1L;
    private static Long maxSchedID = -1L;
    private static Long maxInstID = -1L;
    private static Long maxEmailID = -1L;

    void setSeqGenStateMaxValues() {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            // Read the current SeqGenState values into the max ID fields.
            String query = "SELECT * from SeqGenState  where  SEQNAME in  ( 'SCHEDULEID', 'TASKID', 'TASK_INPUT_ID', 'Email.INPUT_ID' ) order by SEQNAME";
            conn = getConnection();
            stmt = createStatement(conn);
            rs = stmt.executeQuery(query);
            while(rs.next()) {
                String seqName = rs.getString("SEQNAME");
                if ("SCHEDULEID".equalsIgnoreCase(seqName)) {
                    maxSchedID = rs.getLong(2);
                } else if ("TASKID".equalsIgnoreCase(seqName)) {
                    maxTaskID = rs.getLong(2);
                } else if ("Email.INPUT_ID".equalsIgnoreCase(seqName)) {
                    maxEmailID = rs.getLong(2);
                } else {
                    maxInstID = rs.getLong(2);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "#### ERROR : ", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "#### ERROR : ", ex);
            }
        }
    }

    void frameQueryBasedMapDetails(String query, String fileName) {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            stmt = createStatement(conn);
            rs = stmt.executeQuery(query);
            List<Map> returnList = new ArrayList<Map>();
            while(rs.next()) {
                Long key_id = rs.getLong("keyid");
                Long query_id = rs.getLong("queryid");
                Map toReturn = new HashMap();
                query = getCriteriaInfoQuery(query_id);
                HashMap queryContents = new HashMap();
                getCriteriaInformationMap(queryContents, query);
                toReturn.put("KeyID", key_id);
                toReturn.put("DeviceByCriteria", queryContents.remove("DeviceByCriteria"));
                toReturn.put("SelectQueryContents", queryContents);
                returnList.add(toReturn);
            }
            logger.log(Level.INFO, "\nQueryID Base Details :" + returnList);
            if (!returnList.isEmpty()) {
                doFrameDetailsIntoXML(returnList, fileName);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "#### ERROR : ", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "#### ERROR : ", ex);
            }
        }
    }

    private void doFrameDetailsIntoXML(List<Map> returnList, String fileName) throws Exception {
        List<Properties> toReturn = new ArrayList<Properties>();
        for(Map map : returnList) {
            Properties prop = new Properties();
            prop.put("KeyID", (Long)map.get("KeyID"));
            if ((Boolean)map.get("DeviceByCriteria")) {
                prop.put("ComponentSelection", "DeviceByCriteria");
                HashMap queryConstants = (HashMap)map.get("SelectQueryContents");
                LinkedHashMap criteriaMap = (LinkedHashMap)queryConstants.get("CRITERIA_MAP");
                LinkedHashMap logicalOperatorMap = (LinkedHashMap)queryConstants.get("LOGICAL_OPERATOR_MAP");
                LinkedList list = new LinkedList();
                for (Iterator itr = criteriaMap.keySet().iterator(); itr.hasNext(); ) {
                    list.add(itr.next());
                }
                List<Properties> criteriaList = new ArrayList<Properties>();
                Object key = null;
                for (int i = (list.size() - 1); i >= 0; i--) {
                    key = list.get(i);
                    Criteria cri = (Criteria) criteriaMap.get(key);
                    String columnName = cri.getColumn().getColumnName();
                    String logicalCri = (String) logicalOperatorMap.get(key);
                    criteriaList.addAll(makeCriteriaList(columnName, logicalCri, cri.getComparator(), cri.getValue()));
                }
                prop.put("CRITERIA_LIST", criteriaList);
            } else {
                prop.put("ComponentSelection", "SpecificDeviceCriteria");
                HashMap queryConstants = (HashMap)map.get("SelectQueryContents");
                LinkedHashMap criteriaMap = (LinkedHashMap)queryConstants.get("CRITERIA_MAP");
                Criteria cri = (Criteria) criteriaMap.get("RESOURCEID");
                String[] resArr = (String[])(String[])cri.getValue();
                List<String> devicesList = new ArrayList<String>();
                Collections.addAll(devicesList, resArr);
                prop.put("SELECTEDDEVICES", devicesList);
            }
            toReturn.add(prop);
        }
        try {
            if (!toReturn.isEmpty()) {
                String xmlFilePath = backupDir + File.separator + "Backup_Tables" + File.separator + fileName + ".xml";
                createXMLEncode(xmlFilePath, toReturn);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "#### ERROR : ", ex);
        }
    }

    void getBackupProxyDetails(String query, String fileName, String comment) {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String value = null;
        try {
            conn = getConnection();
            stmt = createStatement(conn);
            rs = stmt.executeQuery(query);
            ResultSetMetaData rsmd = rs.getMetaData();
            int columnCount = rsmd.getColumnCount();
            Properties props = new Properties();
            while(rs.next()) {
                props.put((rs.getString("propertyname")), (rs.getString("propertyvalue")));
            }
            String propsPath = (backupDir + File.separator + "Backup_Tables" + File.separator + fileName + ".properties");
            File configFile = new File(propsPath);
            if (!configFile.exists()) {
                configFile.createNewFile();
            }
            FileWriter writer = new FileWriter(configFile, false);
            props.store(writer, comment);
            writer.close();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "#### ERROR : ", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "#### ERROR : ", ex);
            }
        }
    }

    void getBackupIntoPropertiesFile(String query, String fileName, String comment) {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String value = null;
        try {
            conn = getConnection();
            stmt = createStatement(conn);
            rs = stmt.executeQuery(query);
            ResultSetMetaData rsmd = rs.getMetaData();
            int size = rsmd.getColumnCount();
            Properties props = new Properties();
            while(rs.next()) {
                for(int i = 1; i < (size + 1); i++) {
                    String colName = rsmd.getColumnName(i).toUpperCase();
                    Object val = rs.getObject(i);
                    if (val != null) {
                        props.put(colName, String.valueOf(val));
                    } else {
                        props.put(colName, "");
                    }
                }
            }
            String propsPath = (backupDir + File.separator + "Backup_Tables" + File.separator + fileName + ".properties");
            File configFile = new File(propsPath);
            if (!configFile.exists()) {
                configFile.createNewFile();
            }
            FileWriter writer = new FileWriter(configFile, false);
            props.store(writer, comment);
            writer.close();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "#### ERROR : ", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "#### ERROR : ", ex);
            }
        }
    }

    void writeConfigProperties(String query, String fileName, String comment) {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            stmt = createStatement(conn);
            rs = stmt.executeQuery(query);
            Properties props = new Properties();
            while(rs.next()) {
                props.setProperty((rs.getString("name")), (String.valueOf(rs.getLong("id"))));
            }
            String propsPath = (backupDir + File.separator + "Backup_Tables" + File.separator + fileName + ".properties");
            File configFile = new File(propsPath);
            if (!configFile.exists()) {
                configFile.createNewFile();
            }
            FileWriter writer = new FileWriter(configFile, false);
            props.store(writer, comment);
            writer.close();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "#### ERROR : ", ex);
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "#### ERROR : ", ex);
            }
        }
    }

    boolean doRestore(Set<String> tableSet) {
        logger.info("******************** Restore Started *****************************");
        boolean toReturn = false;
        String restoreFileDest = null;
        Set<String> filesSet = new LinkedHashSet<String>();
        ExecutorService executor = null;
        try {
            logger.log(Level.WARNING, "Delete Table Entries Started :: ");
            executor = Executors.newFixedThreadPool(11);
            List list = new ArrayList();
            Properties props = new Properties();
            tableVsColumn.putAll(getTableVsColumnsMap());
            restoreFileDest = backupDir + File.separator + "Backup_Tables";
            File backupFolderPath = new File(restoreFileDest);
            if (!backupFolderPath.isDirectory() && !backupFolderPath.exists()) {
                errorMessage = "RESTORE_FAILED";
                logger.log(Level.SEVERE, "Backup zip is not available ::: ");
            } else {
                long startTime = System.currentTimeMillis();
                deleteRestoreTableEntries(tableSet);
                File[] listOfFiles = backupFolderPath.listFiles();
                int totalFiles = listOfFiles.length;
                for(File file : listOfFiles) {
                    filesSet.add(file.getName());
                }
                ArrayBlockingQueue<String> configQueue = new ArrayBlockingQueue<String>(filesSet.size(), true, filesSet);
                props.put("restoreQueue", configQueue);
                props.put("zipFilePath", restoreFileDest);
                list.add(new RestoreThread(props));
                List<Future> taskResults = executor.invokeAll(list);
                for(Future taskResult : taskResults) {
                    taskResult.get();
                }
                doEnableConstraints(tableSet);
                long endTime = System.currentTimeMillis();
                logger.log(Level.INFO, "\nRestore Time Taken :: " + (endTime - startTime));
                toReturn = true;
            }
        } catch (Exception ex) {
            errorMessage = "RESTORE_FAILED";
            logger.log(Level.SEVERE, "Exception occured while restore data ", ex);
            return toReturn;
        } finally {
            if ((executor != null) && (!executor.isShutdown())) {
                executor.shutdownNow();
            }
        }
        return toReturn;
    }

    // Restores every queued backup file; files whose table name contains '#' are
    // collected and restored as SBLOB data once the queue is empty.
    class RestoreThread implements Callable<Integer> {

        BlockingQueue<String> queue;
        Properties inputs;
        String tableName;
        String restoreFileDest;
        boolean isBLOBAvail;
        List<String> sblobFilesList = new ArrayList<String>();

        RestoreThread(Properties inputs) {
            this.inputs = inputs;
            queue = (BlockingQueue<String>)inputs.get("restoreQueue");
            restoreFileDest = (String)inputs.get("zipFilePath");
        }

        public Integer call() throws Exception {
            String fileName = null;
            try {
                logger.log(Level.WARNING, "INSIDE TO RESTORE $$$$$$$ ");
                while(true) {
                    fileName = queue.poll();
                    isBLOBAvail = false;
                    try {
                        if (fileName != null) {
                            tableName = fileName.substring(0, fileName.lastIndexOf('.'));
                            logger.log(Level.WARNING, "Restore TableName :: {0} ", tableName);
                            if (tableName.indexOf("#") != -1) {
                                sblobFilesList.add(fileName);
                                isBLOBAvail = true;
                            }
                            if (!isBLOBAvail) {
                                fileName = restoreFileDest + File.separator + fileName;
                                tableName = (tableName.equalsIgnoreCase("Resources") ? "NCMDevices" : tableName);
                                tableName = (tableName.equalsIgnoreCase("InetService") ? "NMS_InetService" : tableName);
                                if ((getFileExtension(new File(fileName)).equalsIgnoreCase("xml")) && 
                                        (!fileName.contains( "UserDetails" ) ) && 
                                        (!fileName.contains( "NCMDeviceGroupDetails" ) ) && 
                                        (!fileName.contains( "NCMPollingCriteria" ) )
                                        ) {
                                    try {
                                        restoreXML2DOConverter(fileName);
                                    } catch (Exception ex) {
                                        logger.log(Level.SEVERE, "#### ERROR : ", ex);
                                    }
                                } else {
                                    try {
                                        restoreBackupData(fileName, tableName);
                                    } catch (Exception ex) {
                                        logger.log(Level.SEVERE, "#### ERROR : tableName :::: " + tableName, ex);
                                    }
                                }
                            }
                        } else {
                            logger.log(Level.WARNING, "SBLOBL FILES LIST $$$$ " + sblobFilesList);
                            doRestoreSBLOB(sblobFilesList);
                            break;
                        }
                    } catch (Exception ex) {
                        throw ex;
                    }
                }
            } catch (Exception e) {
                throw e;
            }
            return 0;
        }
    }

    private void restoreBackupData(String fileName, String tableName) throws Exception {
        Connection conn = null;
        Statement stmt = null;
        Statement stmt1 = null;
        ResultSet rs = null;
        String qry = null;
        String delQry = null;
        BufferedReader input = null;
        try {
            input = new BufferedReader(new FileReader(fileName));
            String line = input.readLine();
            Pattern pattern = Pattern.compile("</EOR>");
            if (line != null) {
                conn = getConnection();
                if (conn == null) {
                    logger.log(Level.SEVERE, "Unable to getting DB Connection, So cant proceed further");
                    errorMessage = "DB_CONNECTION_FAILED";
                    throw new Exception("Unable to getting DB Connection, So cant proceed further");
                }
                stmt = createStatement(conn);
                rs = stmt.executeQuery(getSelQuery(tableName));
                stmt1 = createStatement(conn);
                ResultSetMetaData rsmd = rs.getMetaData();
                StringBuilder builder = new StringBuilder();
                boolean insertQueryAvailable = false;
                while (line != null) {
                    Matcher m = pattern.matcher(line);
                    if (m.find()) {
                        String rowData = builder.toString();
                        builder.setLength(0);
                        qry = getInsertQuery(tableName, rowData, rsmd);
                        logger.log(Level.SEVERE, "Query # {0} ", qry);
                        if ((qry != null) && (qry.length() > 0)) {
                            try {
                                insertQueryAvailable = true;
                                stmt1.addBatch(qry);
                            } catch (Exception ex) {
                                logger.log(Level.SEVERE, "#### ERROR : ", ex);
                            } finally {
                                if (stmt != null) {
                                    stmt.close();
                                }
                            }
                        }
                    } else {
                        builder.append(line);
                    }
                    builder.append(System.getProperty("line.separator"));
                    line = input.readLine();
                }
                if (insertQueryAvailable) {
                    try {
                        stmt1.executeBatch();
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "#### ERROR : ", ex);
                    } finally {
                        if (stmt1 != null) {
                            stmt1.close();
                        }
                        if (conn != null) {
                            conn.close();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                logger.log(Level.SEVERE, "#### ERROR : ", ex);
            }
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException ex) {
                logger.log(Level.SEVERE, "#### ERROR : ", ex);
            }
        }
    }

}
