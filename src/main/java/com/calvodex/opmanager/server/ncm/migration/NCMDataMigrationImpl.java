/*
 * Runs a one-shot migration of NCM data. The constructor prepares a thread pool, a log file and a
 * migration folder. doStartMigration then performs a backup, a restore, or a backup followed by a
 * restore, depending on the task string. Backup copies selected folders and builds a table list
 * from module data-dictionary files plus fixed task-engine and extra tables, minus those named in
 * SkippedTables.txt. It then dumps those tables and several query results under Backup_Tables and
 * zips the result. Restore unpacks that zip, reloads the same table list and runs a chain of
 * fix-up steps. Static fields such as tablesSet, dbProps and isMSSQLDB carry state from the backup
 * phase into the restore phase.
 */
package com.calvodex.opmanager.server.ncm.migration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.security.authorization.Coding;
import com.adventnet.tools.update.CommonUtil;
import com.calvodex.opmanager.server.util.DBConfPopulator;
import com.zoho.framework.utils.crypto.EnDecryptImpl;
import java.beans.XMLDecoder;
import java.beans.XMLEncoder;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The class-level statics below are shared by every instance, so the maxima set by one backup run
 * stay in effect for any later run.
 */
/**
 *
 * This NCMDataMigration class will help to migrate all the 
 * NCM related information.
 *
 */
public class NCMDataMigrationImpl {

    /**
     * Selects between the standalone and plugin folder layouts for the backup folder,
     * data-dictionary paths and restore sources; the constructor resets it to false on every
     * construction.
     * When true, the task-engine backup reloads dbProps for a RESTORE phase and then a BACKUP
     * phase around reading the maxima.
     * When true, conf files are read from the ncm subfolder of homeDir, and on SQL Server the
     * tables in scharTablesListForPlugin get certificate-based decryption.
     * When true, "Resources" is read as NCMDevices during the sequence update, and the RESOURCEID
     * criterion value is cast to String[] instead of long[] when device groups are framed.
     */
    private static boolean isPlugin = false;
    /**
     * Static, so every instance uses the same switch. It picks the ROW_NUMBER paging query in
     * getOffsetRowsQuery and, in doBackup, the doBackupSBLOBTableDataForPlugin path instead of
     * the thread-pool path.
     * Selects the SQL dialect: false builds PostgreSQL pgcrypto expressions, true builds SQL
     * Server decryptbykeyautocert expressions.
     * Chooses how doBackupNCMTemplateTableDetails reads template rows. When true, backup_enabled
     * becomes "1"/"0" and template_contents is read as a Blob; when false, the flag becomes
     * "true"/"false" and the contents are read as text. Because it is static, every instance
     * shares it.
     */
    private static boolean isMSSQLDB = false;
    /**
     * Read once when the class loads; the constructor replaces it with plugin.home when that
     * property is set.
     * If server.home is unset, string concatenation turns every derived path into one that starts
     * with "null".
     */
    private static String homeDir = System.getProperty("server.home");
    private static String confDir = null;
    /**
     * Root folder shared by all instances; getBackupFolderName creates Backup_Tables beneath it,
     * and writeZipFile places each archive directly in it.
     * Root folder for the device-group XML; the file goes to
     * backupDir/Backup_Tables/NCMDeviceGroupDetails.xml.
     */
    private static String backupDir = null;
    /**
     * Starts as BACKUP and switches to RESTORE when a RESTORE task is requested or when the backup
     * zip is found during a restore.
     * Only ever set to "RESTORE" or "BACKUP" by the code shown; it is switched just before each
     * getDBProps call in the plugin path.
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
     * Filled by getSCHARTablesList(); in plugin mode its contents are moved into
     * scharTablesListForPlugin and this set is emptied.
     * Tables in this set are written by doBackupSCHARTableData as XML instead of CSV during
     * the first phase of doBackup.
     */
    Set<String> scharTablesList = new TreeSet<>();
    /**
     * In doBackupSBLOBTableDataForPlugin, a table in this set has its named column copied as
     * text instead of being read through getSBLOBStringContent.
     * Tables whose designated column is handled as text rather than bytes, both when it is
     * decrypted on SQL Server and when getInsertRow stores it.
     */
    Set<String> scharTablesListForPlugin = new TreeSet<>();
    /**
     * Keyed by table name and kept sorted; in plugin mode three entries are removed after it is
     * filled.
     * Maps table name to the column that needs special handling. doBackup walks every entry in
     * sorted key order after the first phase, whether or not the table was in the requested
     * set.
     * Maps a table name to its one encrypted column, so a table can have at most one such column
     * here.
     */
    Map<String,String> sblobTableMap = new TreeMap<>();
    /**
     * Maps a table name to a map from the upper-cased column name to the name as stored in
     * ColumnDetails.
     */
    Map<String,Map> tableVsColumn =new TreeMap<>();
    /**
     * Holds the status code that doStartMigration returns, for example BUILD_NUMBER_NOT_VALID,
     * BACKUP_SUCCESS or RESTORE_FAILED; the last value assigned is the one returned.
     * Set to "DB_CONNECTION_FAILED" or "BACKUP_FAILED" by doBackup when it returns false; left
     * unchanged on success.
     * Set to DB_CONNECTION_FAILED when a helper cannot obtain a connection.
     */
    String errorMessage = null;
    /**
     * Every catch block logs through this field, so it must be assigned before any method is
     * called.
     * Receives the errors that nearly every method below logs and swallows, including those raised
     * inside the inner formatters.
     */
    private Logger logger;
    private static final int BUFFER_SIZE = 4096;
    /* Tasks */
    private static final String BACKUP = "BACKUP";
    private static final String RESTORE = "RESTORE";
    private static final String BACKUP_AND_RESTORE = "BACKUP_AND_RESTORE";
    /**
     * Folder names relative to homeDir; they are copied into backupDir before a backup and copied
     * back after a successful restore.
     */
    private static final List<String> BACKUPFOLDERS = Arrays.asList(new String[]{"config_backup", "schedule_results", "tftp_files", "templates"});
    /**
     * LinkedHashSet keeps insertion order: data-dictionary tables in module order, then
     * task-engine tables, then the fixed extras. Because it is static, its contents persist across
     * instances in the same JVM.
     * Static and insertion-ordered, so it is shared by every instance and tables are processed in
     * the order they were added; when empty, doUpdateSeqGenStateValues does nothing.
     */
    private static Set<String> tablesSet = new LinkedHashSet<>();
    /**
     * Tables in this set are skipped by the first phase of doBackup only; the sblobTableMap
     * phase does not consult it.
     */
    private static Set<String> taskEngineTables = new LinkedHashSet<>();
    /**
     * Pending split backup chunks, keyed by their row offset; workers remove their entry when done.
     * Keyed by a backup thread's starting file counter; that thread removes its key in its finally
     * block whether it succeeded or failed. Hashtable is synchronized, so several threads can
     * remove entries at once.
     */
    Hashtable<Integer, Integer> splitRowsProgress = new Hashtable<>();
    /**
     * Keyed by restore file name; the restore thread for that file removes its entry on every exit
     * path.
     */
    Hashtable<String,String> restoreSBLOBProgress = new Hashtable<>();
    /**
     * Embedded as text inside the SQL Server cert_id(...) expressions.
     */
    private static String certificationName = null;
    /**
     * These IDs start at -1. maxInstID is concatenated into the NCMPollingCriteria query text, so
     * its value at that moment shifts every keyid read there.
     * The four maxima start at -1, which doBackupTaskEngineTables reads as "not loaded" for the
     * schedule, task and instance values.
     */
    private static Long maxTaskID = -1L;
    private static Long maxSchedID = -1L;
    private static Long maxInstID = -1L;
    private static Long maxEmailID = -1L;
    /**
     * Set when the object is built and used for the elapsed-seconds figure in the final status
     * log.
     */
    Long timer = -1L;
    /**
     * Shut down in the finally block of doStartMigration.
     * Must be assigned before doBackup reaches a split table off MSSQL, because
     * doBackupSCHARTableDataBySplit submits each page to it.
     */
    ExecutorService threadpool_service = null;

    public NCMDataMigrationImpl() {
        this.timer = System.currentTimeMillis();
        // The thread count comes from the ncm.threadcount property and defaults to "10"; a
        // non-numeric value makes parseInt throw before the logger exists.
        String threadCountStr = System.getProperty("ncm.threadcount", "10");
        int threadCount = Integer.parseInt(threadCountStr);
        threadpool_service = Executors.newFixedThreadPool(threadCount);
        // Must run before the next line, because logger stays null until initLogger assigns it.
        initLogger();
        logger.log(Level.INFO, "\nGoing to Migrate NCM Data ....");
        // Since homeDir is static, this override also applies to later instances in the same JVM.
        if (System.getProperty("plugin.home") != null) {
            homeDir = System.getProperty("plugin.home");
        }
        isPlugin = false;
        if (isPlugin) {
            backupDir = homeDir + File.separator + "ncm" + File.separator + "ncmmigration";
        } else {
            // For example, a homeDir of /opt/app gives /opt/app/ncmmigration.
            backupDir = homeDir + File.separator + "ncmmigration";
        }
        //Creating a dir.
        File folder = new File(backupDir);
        // mkdirs also creates missing parent folders; its result is not checked, so a failure only
        // surfaces when files are later written there.
        if (!folder.exists()) {
            folder.mkdirs();
        }
    }

    /**
     * Passes confDir exactly as it is, then starts the Mickey layer. Any exception is logged and
     * swallowed, so the migration continues even if initialization failed.
     */
    void initializeDB(){
        try {
            PersistenceInitializer.initializeDB(confDir);
            PersistenceInitializer.initializeMickey(false);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "#### ERROR : " , ex);
        }
    }

    void initLogger() {
        try {
            // The path is built from server.home directly, so the log stays under the server home
            // even when plugin.home redirects homeDir.
            String logFileName = System.getProperty("server.home") + File.separator + "logs" + File.separator + "NCMUpgrade.txt";
            logger = getLogger("NCM_MIGRATION", logFileName, false);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "#### ERROR : " , ex);
        }
    }

    /**
     * The task is one of BACKUP, RESTORE or BACKUP_AND_RESTORE. The method returns the
     * errorMessage status and returns early when the build check fails, the DB properties are
     * empty, the backup fails or the zip cannot be created. The finally block shuts down the
     * thread pool on every path that returns or throws.
     */
    String doStartMigration(String task) throws Exception {
        try {
            if (task.equals("BACKUP_AND_RESTORE") || task.equalsIgnoreCase("BACKUP")) {
                //Checking whether the build number is valid or not.
                if (isValidBuildNumber() == false) {
                    errorMessage = "BUILD_NUMBER_NOT_VALID";
                    logger.log(Level.WARNING, "\nCurrent Build Number (" + buildNumber + ") is not qualified for NCM 12 Data migration. \nPlease upgrade and then you can migrate data into latest.\n");
                    return errorMessage;
                } else {
                    logger.log(Level.INFO, "NCM Server Running Build No :" + buildNumber);
                }
                //Taking the backup of config_backup,tftp_files,schedule_results,templates folders.
                try {
                    // The copy happens before any table backup. An exception from any folder copy
                    // is caught outside the loop, so it skips the remaining folders but not the
                    // migration.
                    for (String folderName : BACKUPFOLDERS) {
                        String src = homeDir + File.separator + folderName;
                        if (new File(src).exists()) {
                            String dest = backupDir + File.separator + folderName;
                            copyFolder(new File(src), new File(dest));
                        }
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "#### ERROR : " , ex);
                    logger.log(Level.WARNING, "Exception while backup configuration related folders : ");
                }
            }
            // For a RESTORE-only run, the switch happens here, before the zip is checked.
            if (task.equalsIgnoreCase("RESTORE")) {
                currentTask = "RESTORE";
            }
            logger.log(Level.INFO, "\n\n************************************   NCM {0} STARTED **********************************************\n", new Object[]{task});
            logger.log(Level.WARNING, "Backup Directory Path :: " + backupDir);
            // The DB properties are read before any database initialization; an empty result ends
            // the run with DATABASE_PROPERTIES_EMPTY.
            dbProps = getDBProps();
            logger.log(Level.WARNING, "Database Properties :: " + dbProps);
            if (dbProps == null || dbProps.isEmpty()) {
                errorMessage = "DATABASE_PROPERTIES_EMPTY";
                return errorMessage;
            }
            logger.log(Level.INFO, "\nInitailizing Database ...\n");
            // Every task, BACKUP_AND_RESTORE included, starts the persistence framework here.
            initializeDB();
            /* Modules whose data dictionary files are read */
            List<String> modulesList = new ArrayList<>(Arrays.asList("ncm","topology","snmp","WorkEngine"));
            if (!isPlugin) {
                modulesList.add("I18n");
            }
            String dataDictionaryFilePath = null;
            for (String module : modulesList) {
                // For example, the snmp module in the standalone layout resolves to
                // <homeDir>/conf/snmp/data-dictionary.xml.
                dataDictionaryFilePath = !isPlugin ? homeDir + File.separator + "conf" + File.separator + module + File.separator : homeDir + File.separator + "ncm" + File.separator + "conf" + File.separator + module + File.separator;
                dataDictionaryFilePath = dataDictionaryFilePath + "data-dictionary.xml";
                //Based on the data disctionary file, we will add the tables into tablesSet for backup.
                logger.log(Level.WARNING, module + " Data-Dictionary Path :: " + dataDictionaryFilePath);
                Set<String> tables = getTablesFromDataDictionary(dataDictionaryFilePath);
                tablesSet.addAll(tables);
            }
            logger.log(Level.WARNING, "Backup Tables List : " + tablesSet);
            /* Task Engine Tables */
            taskEngineTables.add("TaskEngine_Task");
            taskEngineTables.add("Scheduled_Task");
            taskEngineTables.add("Task_Input");
            taskEngineTables.add("Schedule");
            taskEngineTables.add("Calendar");
            taskEngineTables.add("Composite");
            taskEngineTables.add("Periodic");
            taskEngineTables.add("Default_Task_Input");
            taskEngineTables.add("Workflow_Template_Task");
            taskEngineTables.add("Email_Task_Input");
            taskEngineTables.add("To_Address");
            taskEngineTables.add("Schedule_Audit");
            tablesSet.addAll(taskEngineTables);
            tablesSet.add("AAARadiusConfig");
            tablesSet.add("Workflow_Unit_PIDX");
            tablesSet.add("ConnectionSpec");
            tablesSet.add("CLIConnectionSpec");
            tablesSet.add("CLITransportParameters");
            tablesSet.add("TftpIPParams");
            tablesSet.add("TftpConnectionSpec");
            /* Reading SkippedTables.txt and adding toSet for exclude those tables from backup */
            List tablesToBeRemoved = new ArrayList();
            // readFile returns an empty string when SkippedTables.txt is missing, which splits
            // into one blank entry that the blank check ignores, so nothing is skipped. A file
            // holding "Foo\n  Bar \n\n" removes Foo and Bar.
            String tablesTobeSkiped = readFile(backupDir + File.separator + "SkippedTables.txt");
            String[] tables = tablesTobeSkiped.split("\n");
            for (int i = 0; i < tables.length; i++) {
                String tabletobeskipped = tables[i].trim();
                if (!"".equals(tabletobeskipped.trim())) {
                    tablesSet.remove(tabletobeskipped);
                    tablesToBeRemoved.add(tabletobeskipped);
                }
            }
            tablesSet.removeAll(tablesToBeRemoved);
            // These lookups run after tablesSet is final; the plugin branch then narrows both
            // collections.
            sblobTableMap.putAll(getSBLOBTableMap());
            getSCHARTablesList();
            if(isPlugin){
                scharTablesListForPlugin.addAll(scharTablesList);
                scharTablesList.clear();
                sblobTableMap.remove("APIKey");
                sblobTableMap.remove("NCMUserInput");
                sblobTableMap.remove("NCMTftpScpSyslogIpAddress");
            }
            logger.log(Level.WARNING, "Tables List for SCHAR Column Types :: " + scharTablesList);
            logger.log(Level.WARNING, "Tables List for SBLOB Column Types :: " + sblobTableMap);
            logger.log(Level.WARNING, "Tables List for SBLOB Column Types :: " + scharTablesListForPlugin);
            if (task.equalsIgnoreCase("BACKUP") || task.equalsIgnoreCase("BACKUP_AND_RESTORE")) {
                logger.log(Level.WARNING, "Backup Tables List :: " + tablesSet);
                logger.log(Level.WARNING, "Tables to be skipped tables {0} at the time of backup", new Object[]{tablesToBeRemoved});
                logger.log(Level.INFO, "\nTotal Number of Tables {0} will be backup ", new Object[]{tablesSet.size()});
                //Checking database type
                String dbName = dbProps.getProperty("driverName").equals("org.postgresql.Driver") ? "postgres" : "mssql";
                logger.log(Level.WARNING, "Backup Database :: " + dbName);
                if (dbName.equalsIgnoreCase("MSSQL")) {
                    isMSSQLDB = true;
                    certificationName = "ZOHO_CERT";
                    logger.log(Level.SEVERE, "Backup Certification Name :: " + certificationName);
                }
                logger.log(Level.INFO, "\nPlease wait ! Backup tables started  .....");
                // The outcome of doBackup gates everything after it; on failure, nothing else,
                // including the zip, is produced.
                boolean isBackupSuccess = doBackup(tablesSet);
                //False Case then we will exit, then no need to proceed further.
                if (!isBackupSuccess) {
                    errorMessage = "BACKUP_FAILED";
                    logger.log(Level.SEVERE, "\nBACKUP Failed :: Please check the logs for further proceedings ... ");
                    return errorMessage;
                }
                errorMessage = "BACKUP_SUCCESS";

                // Device groups are backed up separately, after the table dump succeeds.
                if (isPlugin) {
                    doBackupNCMDeviceGroupForPlugin();
                } else {
                    doBackupNCMDeviceGroups();
                }
                // The inner joins require a login, account, password and role. The left joins keep
                // users without contact info, device group or device criteria, so one user can
                // yield several rows, one per role, group and device combination. The admin login
                // is excluded. Rows go to Backup_Tables/UserDetails.xml, and any exception is only
                // logged.
                try {
                    StringBuilder query = new StringBuilder("SELECT AAALOGIN.NAME as name,"
                          + "AAACONTACTINFO.EMAILID as emailID,"
                          + "AAAROLE.NAME as role,"
                          + "AAAPASSWORD.PASSWORD as password,"
                          + "AAAPASSWORD.SALT as salt,"
                          + "NCMDeviceGroup.DEVICE_GROUP_NAME as deviceGroup,"
                          + "AAALOGIN.DOMAINNAME as domain,"
                          + "RelationalCriteria.VALUE as devices");
                    query.append(" FROM AAAUSER "
                          + "JOIN AAALOGIN ON AAAUSER.USER_ID=AAALOGIN.USER_ID "
                          + "JOIN AAAACCOUNT ON AAALOGIN.LOGIN_ID = AAAACCOUNT.LOGIN_ID "
                          + "JOIN AAAACCPASSWORD ON AAAACCPASSWORD.ACCOUNT_ID=AAAACCOUNT.ACCOUNT_ID");
                    query.append(" JOIN AAAPASSWORD ON AAAPASSWORD.PASSWORD_ID=AAAACCPASSWORD.PASSWORD_ID");
                    query.append(" JOIN AAAAUTHORIZEDROLE ON AAAAUTHORIZEDROLE.ACCOUNT_ID=AAAACCOUNT.ACCOUNT_ID "
                          + "JOIN AAAROLE ON AAAROLE.ROLE_ID=AAAAUTHORIZEDROLE.ROLE_ID "
                          + "LEFT JOIN AAAUSERCONTACTINFO ON AAAUSERCONTACTINFO.USER_ID=AAAUSER.USER_ID "
                          + "LEFT JOIN AAACONTACTINFO ON AAACONTACTINFO.CONTACTINFO_ID=AAAUSERCONTACTINFO.CONTACTINFO_ID "
                          + "LEFT JOIN NCMUserDeviceGroupInfo on NCMUserDeviceGroupInfo.LOGIN_ID=AAALOGIN.LOGIN_ID");
                    query.append(" LEFT JOIN NCMDeviceGroup on NCMDeviceGroup.DEVICE_GROUP_ID=NCMUserDeviceGroupInfo.DEVICE_GROUP_ID LEFT JOIN NCMUserDevicesInfo ON NCMUserDevicesInfo.LOGIN_ID=AAALOGIN.LOGIN_ID");
                    query.append(" LEFT JOIN RelationalCriteria on RelationalCriteria.QUERYID=NCMUserDevicesInfo.QUERY_ID AND RelationalCriteria.TABLEALIAS "
                          + "LIKE 'Resources' AND RelationalCriteria.COLUMNNAME LIKE 'RESOURCEID' where AAALOGIN.NAME NOT IN ('admin')");
                    logger.log(Level.SEVERE, "\nQuery to get user datas $$ " + query.toString());
                    List<Properties> dataList = getUserDetails(query.toString());
                    String xmlFilePath = backupDir + File.separator + "Backup_Tables" + File.separator + "UserDetails.xml";
                    createXMLEncode(xmlFilePath, dataList);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "#### ERROR : " , ex);
                }

                // Each query aliases its columns as id and name and orders by id, matching what
                // writeConfigProperties is given for each table.
                writeConfigProperties("SELECT DEVICE_GROUP_ID AS id, DEVICE_GROUP_NAME AS name FROM NCMDeviceGroup ORDER BY id asc", "NCMDeviceGroup", "Existing DeviceGroupName Vs DeviceGroupID Details");
                writeConfigProperties("SELECT AaaUser.USER_ID AS id, AaaUser.FIRST_NAME AS name FROM AaaUser ORDER BY id asc", "AaaUser", "Existing UserName Vs UserID Details");
                writeConfigProperties("SELECT PORT as id,SYSLOGSERVERNAME as name FROM SyslogCollectors ORDER BY id asc", "SyslogCollectors", "Syslog Port Configurations");
                doBackupTaskEngineTables();
                getBackupIntoPropertiesFile("SELECT SERVER as server,PORT as port,FROMADDRESS as fromaddress,TOADDRESS as toaddress,"
                    + "USERNAME as username,PASSWORD as password from ACMailConfig","MailConfiguration","Getting Mail Configuration");
                // The PROPERTYVALUE column is read through the expression that getDecryptQuery
                // builds, the same way the SNMP write community is read below.
                getBackupProxyDetails("SELECT PROPERTYNAME as propertyname,"+getDecryptQuery("PROPERTYVALUE")+" as propertyvalue "
                 + "from NCMClientProps where propertyname in ('DIRECT_CONNECTION_TO_INTERNET','PROXY_PORT','PROXY_PASSWORD',"
                    + "'PROXY_HOST','PROXY_USERNAME')","ProxyConfiguration","Getting Proxy Configuration");
                try {
                    StringBuilder query = new StringBuilder("select profile.PROFILENAME as profilename,"
                            + "snmp.SnmpVersion as snmpversion,"
                            + "snmp.Community as readcommunity,");
                    query.append(getDecryptQuery("snmp.WriteCommunity"));
                    query.append(" as writecommunity,"
                            + " snmp.Protocol as protocol,"
                            + "params.SSParamsID as snmpv3enabled,"
                            + "snmpv3.ContextName as contextname,"
                            + "params.UserName as username,"
                            + "params.AuthPassword as authpwd,"
                            + "params.AuthProtocol as authprotocol,"
                            + "params.PrivPassword as privpwd,"
                            + "params.PrivProtocol as privprotocol "
                            + "from NCMSharedProfile profile join SnmpConnectionSpec snmp on ");
                    // The string concatenation operator depends on the database: + on MSSQL and ||
                    // on PostgreSQL. Both produce '$' followed by the profile name, so a profile
                    // "core" matches the ConnectionID "$core".
                    if (isMSSQLDB) {
                        query.append("'$'+profile.PROFILENAME=snmp.ConnectionID ");
                    } else {
                        query.append("'$' || profile.PROFILENAME=snmp.ConnectionID ");
                    }
                    // The left joins keep profiles that have no SNMPv3 settings, leaving those
                    // columns null in the exported rows.
                    query.append("left join SnmpV3ConnectionSpec snmpv3 on snmp.ConnectionID=snmpv3.ConnectionID left join USMParams params "
                            + "on snmpv3.ConnectionID=params.SSParamsID");
                    logger.log(Level.SEVERE, "\nQuery to get snmp credentials $$ " + query.toString());
                    List<Properties> dataList = getSNMPCredDetails(query.toString());
                    String xmlFilePath = backupDir + File.separator + "Backup_Tables" + File.separator + "SNMPCredentialDetails.xml";
                    createXMLEncode(xmlFilePath,dataList);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "#### ERROR : " , ex);
                }
                // maxInstID is embedded into the SQL text as a number; if it were 500, an
                // INSTANCE_ID of 7 would give a keyid of 507.
                frameQueryBasedMapDetails("SELECT INSTANCE_ID+"+maxInstID+" AS keyid,QUERYID AS queryid FROM NCMPollingCriteria","NCMPollingCriteria");
                frameQueryBasedMapDetails("SELECT REQUEST_ID AS keyid,QUERY_ID AS queryid FROM NCMApprovalDevicesRQ","NCMApprovalDevicesRQ");
                logger.log(Level.INFO, "\nBackup Finished Successfully ::: Please wait a min for zip creation ");
                // A failure here returns BACKUP_ZIP_CREATION_FAILED, which also stops the restore
                // half of a combined task.
                boolean isBackupZIPSuccess = createZipFile(getBackupFolderName());
                if (!isBackupZIPSuccess) {
                    errorMessage = "BACKUP_ZIP_CREATION_FAILED";
                    logger.log(Level.SEVERE, "\nZip File Creation Failed ::: Please check the logs ...\n");
                    return errorMessage;
                }
                logger.log(Level.INFO, "\nBackup zip file successfully created and is located under :: {0} ", backupDir);
            }

            if (task.equalsIgnoreCase("RESTORE") || task.equalsIgnoreCase("BACKUP_AND_RESTORE")) {
                // The restore always looks for Backup_Tables.zip directly inside backupDir.
                String backupZIP = backupDir + File.separator + "Backup_Tables.zip";
                logger.log(Level.INFO, "\n\nRestore Started ......\n");
                logger.log(Level.INFO, "Backup ZIP File :: {0} \n", backupZIP);
                if (new File(backupZIP).exists()) {
                    currentTask = "RESTORE";
                    //Checking the database connection.
                    dbProps = getDBProps();
                    logger.log(Level.WARNING, "Restore Database Properties :: " + dbProps);
                    if (dbProps == null || dbProps.isEmpty()) {
                        errorMessage = "DB_CONNECTION_FAILED";
                        return errorMessage;
                    }
                    //unzip the backup zip
                    unzip(backupZIP, backupDir + File.separator + "Backup_Tables");
                    //Checking database type
                    String dbName = dbProps.getProperty("driverName").equals("org.postgresql.Driver") ? "postgres" : "mssql";
                    logger.log(Level.WARNING, "Restore Database :: " + dbName);
                    if (dbName.equalsIgnoreCase("MSSQL")) {
                        isMSSQLDB = true;
                    }
                    // The restore reuses tablesSet as built above, so tables listed in
                    // SkippedTables.txt are left out of the restore as well.
                    boolean isRestoreSuccess = doRestore(tablesSet);
                    //False Case then we will exit, then no need to proceed further.
                    if (!isRestoreSuccess) {
                        errorMessage = "RESTORE_FAILED";
                        logger.log(Level.SEVERE, "\n\nRestore Failed ::: Please check the logs ..");
                        return errorMessage;
                    }
                    errorMessage = "RESTORE_SUCCESS";
                    logger.log(Level.INFO, "\n\nRestore Finished Successfully ::: \n");
                    try {
                        for (String folderName : BACKUPFOLDERS) {
                            // This copy runs in the opposite direction from the backup: from
                            // backupDir to homeDir in the standalone layout, or from homeDir/ncm
                            // in plugin mode.
                            String src = isPlugin ? homeDir + File.separator + "ncm" + File.separator + folderName : backupDir + File.separator + folderName;
                            if (new File(src).exists()) {
                                String dest = homeDir + File.separator + folderName;
                                copyFolder(new File(src), new File(dest));
                            }
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "#### ERROR : " , ex);
                        logger.log(Level.WARNING, "Exception while restore configuration related folders : ");
                    }
                    // The fix-up steps run in this fixed order, after the tables and folders are
                    // restored. Device groups are restored before their IDs are updated, and the
                    // sequence-generator update runs after all data steps except the PCI schedule
                    // population.
                    doRestoreNCMDeviceGroups();
                    doUpdateDeviceGroupIDs();
                    doUpdateMailServerDetails();
                    doRestoreSNMPCredDetails();
                    doUpdateProxyServerDetails();
                    doUpdateSyslogPortDetails();
                    doUpdateQueryIDDetails();
                    doExecuteTemplateDataQuery();
                    //Updating Seq Gen values;
                    doUpdateSeqGenStateValues();
                    //Executing Data Query for PCI Schedules;
                    doDBPopulateForPCISchedule();
                    //Rename the plugin server.xml
                    try {
                        // In plugin mode, server.xml under ncm/conf is renamed to
                        // server_12200.xml; a failed rename or a missing file is only logged.
                        if (isPlugin) {
                            File oldFile = new File(homeDir + File.separator + "ncm" + File.separator + "conf" + File.separator + "server.xml");
                            if (oldFile.exists()) {
                                File newFile = new File(homeDir + File.separator + "ncm" + File.separator + "conf" + File.separator + "server_12200.xml");
                                if (oldFile.renameTo(newFile)) {
                                    logger.log(Level.SEVERE, "Successfully renamed server.xml under ncm plugin : ");
                                } else {
                                    logger.log(Level.SEVERE, "Failure to rename server.xml under ncm plugin : ");
                                }
                            } else {
                                logger.log(Level.SEVERE, "Can't find server.xml file under ncm directory " + oldFile);
                            }
                        }
                    } catch (Exception ex) {
                        logger.log(Level.SEVERE, "#### ERROR : " , ex);
                    }
                    //Dummy file marking the restore for the startup task.
                    String dummyFile = backupDir + File.separator + "DummyFileForStartupTask.tmp";
                    File tmpFile = new File(dummyFile);
                    if (!tmpFile.exists()) {
                        tmpFile.createNewFile();
                    }
                } else {
                    // A missing zip sets RESTORE_FAILED without returning, so control falls
                    // through to the final status log.
                    errorMessage = "RESTORE_FAILED";
                    logger.log(Level.SEVERE, "Backup ZIP not available :: {0} , So we cant proceed to restore further", backupZIP);
                }
            }
            // Elapsed time uses integer division, so 125400 ms is logged as 125 seconds.
            logger.log(Level.INFO, "\nNCM :: Backup & Restore Status = " + errorMessage + " Time Taken ::: " + (System.currentTimeMillis() - timer) / 1000 + " Seconds");
            if (!isPlugin) {
                // In the standalone layout, the JVM stops here with status 1 whatever errorMessage
                // holds. System.exit does not return, so the return and the finally block run only
                // in plugin mode.
                System.exit(1);
            }
            return errorMessage;
        } finally {
            threadpool_service.shutdown();
        }
    }

    /**
     * Appends "\n" after every line, including the last, so lines A and B give "A\nB\n". A missing
     * or unreadable file is logged at INFO, and whatever was read so far is returned, which is an
     * empty string for a missing file; the result is never null.
     */
    public String readFile(String fileName) {
        String line = null;
        StringBuffer buf = new StringBuffer();
        try {
            FileReader fileReader = new FileReader(fileName);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            while ((line = bufferedReader.readLine()) != null) {
                buf.append(line + "\n");
            }
            // Reached only when reading completes; an exception jumps to the catch blocks before
            // this close.
            bufferedReader.close();

        } catch (FileNotFoundException ex) {
            logger.log(Level.INFO, "Unable to open file '" + fileName + "'");
        } catch (IOException ex) {
            logger.log(Level.INFO, "Error reading file '" + fileName + "'");
        }
        return buf.toString();
    }

    /*
     * Backs up database tables into files under a backup folder, choosing a format per table. doBackup
     * runs in two phases: tables in tableSet go to an XML file if listed in scharTablesList, or to a
     * delimited CSV file otherwise. Tables in sblobTableMap are then written one row per file, and for
     * large NCMVersion or NCMOperationAudit tables in pages of 500 rows. Off MSSQL those pages are
     * handed to a thread pool, and splitRowsProgress tracks them until all finish. The CSV formats
     * share one encoding: fields joined by "#NCM#", each row ended by "#NCM#\r\n</EOR>\r\n", and "\N"
     * for SQL NULL.
     */
    // Backup routines that write table data to files, both for plain tables and for tables
    // with large binary columns.
          /**
           * Turns a plain select into a paging template with $NEXTROWS and $COUNT placeholders,
           * which doBackup fills per page. Only NCMVersion and NCMOperationAudit are rewritten;
           * any other table gets the query back unchanged.
           */
          private String getOffsetRowsQuery(String tableName, String query, String colString) {
              try{
                if(isMSSQLDB) {
                    if(tableName.equalsIgnoreCase("NCMVersion")) {
                          // ROW_NUMBER is 1-based and BETWEEN is inclusive, so the caller fills
                          // $NEXTROWS with the first row and $COUNT with the last row, e.g. 1 and
                          // 500, then 501 and 1000.
                          query = "SELECT "+colString+" FROM (SELECT "+colString+", ROW_NUMBER() OVER (ORDER BY VERSION_ID) AS RowNum FROM NCMVersion) AS MyDerivedTable WHERE MyDerivedTable.RowNum BETWEEN $NEXTROWS AND $COUNT";
                    }
                    else if(tableName.equalsIgnoreCase("NCMOperationAudit")) {
                          query = "SELECT "+colString+" FROM (SELECT "+colString+", ROW_NUMBER() OVER (ORDER BY OPERATION_AUDIT_ID) AS RowNum FROM NCMOperationAudit) AS MyDerivedTable WHERE MyDerivedTable.RowNum BETWEEN $NEXTROWS AND $COUNT";
                    }
                }
                else if(tableName.equalsIgnoreCase("NCMVersion")) {
                        // This query ignores both query and colString and uses a fixed column
                        // list. An inner PostgreSQL-style LIMIT/OFFSET picks one page of
                        // VERSION_IDs in ascending order, and the join then fetches those rows
                        // with FILE_CONTENTS decrypted by pgp_sym_decrypt_bytea using aes256.
                        query = "SELECT t.VERSION_ID,t.VERSION_NO,t.BACKEDUP_BY,t.CHANGED_BY,t.CHANGE_TYPE,t.TIMESTAMP,t.ANNOTATION,"
                            + "pgp_sym_decrypt_bytea(t.FILE_CONTENTS,"
                            + "'PGCRYPTO_KEY_PLACEHOLDER','cipher-algo="+"aes256"+"') "
                            + "as FILE_CONTENTS,t.COMMENTS,t.APPROVED_BY " +
                        "FROM (select VERSION_ID from NCMVersion ORDER BY VERSION_ID ASC LIMIT $COUNT OFFSET $NEXTROWS " +
                                ") q join NCMVersion t on t.VERSION_ID=q.VERSION_ID";
                }
                else if(tableName.equalsIgnoreCase("NCMOperationAudit")) {
                        // Here $COUNT is the page size and $NEXTROWS the zero-based offset.
                        // Ordering by the id keeps the pages from overlapping.
                        query = query+" ORDER BY OPERATION_AUDIT_ID ASC LIMIT $COUNT OFFSET $NEXTROWS";
                }
               }catch(Exception ex) {
                   logger.log(Level.SEVERE, "#### ERROR : ",ex);
               }
                // If an exception occurs before any reassignment, the caller gets back the query
                // it passed in.
                return query;
            }

          /**
           * find is a regular expression, which is why callers escape the leading dollar as
           * "\\$COUNT". replace is a replacement string where "$" and "\" are special; the numeric
           * strings passed here contain neither.
           */
          public String findAndReplaceAll(String source, String find, String replace) {
            return Pattern.compile(find).matcher(source).replaceAll(replace);
        }

         /**
          * Returns true only if both phases finish without an exception. A failed connection or
          * any exception returns false with errorMessage set, and files already written are left
          * in place.
          */
         boolean doBackup(Set<String> tableSet) {
          Connection conn = null;
          Statement stmt = null;
          String dirName = null,fileName = null;
          File csvFile;
          String query = null,tableName = null,columnName = null;
          boolean toReturn = false;
          try {
            conn = this.getConnection();
            if(conn == null)
             {
               logger.log(Level.SEVERE, "Unable to getting DB Connection, So cant proceed further");
               errorMessage = "DB_CONNECTION_FAILED";
               return toReturn;
             }
              // This single statement is reused for every first-phase table. The sblobTableMap
              // writers open their own connections instead.
              stmt = this.createStatement(conn);
              dirName = this.getBackupFolderName();

             // The first phase writes one file per table as dirName plus table name, with ".xml"
             // for scharTablesList tables and ".csv" for the rest.
             for (String tableName1 : tableSet) {
                 if(!taskEngineTables.contains(tableName1)){
                    if(scharTablesList.contains(tableName1)) {
                         fileName = dirName + tableName1;
                         logger.log(Level.WARNING, "Backup TableName :: {0} ", tableName1);
                         query = "SELECT * FROM "+tableName1;
                         doBackupSCHARTableData(stmt, tableName1, query, fileName+".xml");
                     }else{
                                fileName = dirName + tableName1;
                                // sblobTableMap tables are skipped here and written only by the
                                // second loop, so they never get a single combined CSV.
                                if(!sblobTableMap.containsKey(tableName1)){
                                     csvFile = new File(fileName + ".csv");
                                     // The file is created before the query runs, so a table with
                                     // no rows still leaves an empty CSV behind.
                                     csvFile.createNewFile();
                                     logger.log(Level.WARNING, "Backup TableName :: {0} ", tableName1);
                                     query = "SELECT * FROM "+tableName1;
                                     doBackupOtherTableData(stmt, tableName1, query, csvFile);
                                }
                    }
                }
        }
        // defaultCount is the page size; nextStartingRows is the running offset. All paging
        // variables are reset at the top of each table's iteration.
        int defaultCount = 500,nextStartingRows = 0,totalCount = 0;
        boolean splitRows = false;
        String tempQuery = null,colStr = null;
        for(Map.Entry<String,String> map : sblobTableMap.entrySet()) {
                             tableName = map.getKey();
                             columnName =  map.getValue();
                             logger.log(Level.SEVERE, "Before Calling SBLOB Backup TableName :: tableName =" + tableName+ " colName = "+ columnName);

                             fileName = dirName + tableName;
                             logger.log(Level.SEVERE, "SBLOB Backup TableName :: {0} ", tableName);
                             // The row count is taken once, before any page is read. It decides
                             // whether to split and how many pages to issue; rows added later are
                             // not counted.
                             totalCount = getCount("SELECT COUNT(*) FROM " + tableName);
                             logger.log(Level.SEVERE, "TableName :: "+tableName+" , Total Rows Count = "+totalCount);
                             defaultCount = 500;
                             nextStartingRows = 0;
                             splitRows = false;
                             tempQuery = null;
                             // The column list built here is the select list for the plain query.
                             // getOffsetRowsQuery also reuses it, except for NCMVersion off MSSQL.
                             colStr = this.getSBLOBEncryptedQuery( getSelQuery(tableName), tableName);
                             query = "SELECT "+ colStr +" FROM "+ tableName;
                             logger.log(Level.SEVERE, "Query with column names : "+ query);
                                // Only these two tables are ever paged, and only once they reach
                                // 500 rows. Every other sblobTableMap table is read with a single
                                // query.
                                if(totalCount >= defaultCount && (tableName.equalsIgnoreCase("NCMOperationAudit") || tableName.equalsIgnoreCase("NCMVersion"))) {
                                    splitRows = true;
                                }
                            // On MSSQL the pages run one after another on this thread. Otherwise
                            // they go to threadpool_service.
                            if(!isMSSQLDB) {
                                 logger.log(Level.SEVERE, "SBLOB Backup query :: {0} ", query);
                                    if(splitRows) {
                                            query = getOffsetRowsQuery(tableName,query,colStr);
                                            tempQuery = query;
                                            // A fresh map per table means the wait loop below only
                                            // counts this table's pending pages.
                                            splitRowsProgress = new Hashtable<Integer, Integer>();
                                            // Trace for 1200 rows: the first pass leaves 700 and
                                            // issues offset 0 with key 500. The second leaves 200
                                            // and issues offset 500 with key 1000. The tail branch
                                            // then issues offset 1000 with key 1500. With exactly
                                            // 1000 rows the loop issues two pages and the tail is
                                            // skipped, because the remainder is 0.
                                            do {
                                               totalCount -= defaultCount;
                                               // Substitution works on a copy; query is restored
                                               // from tempQuery after each page so the next page
                                               // starts from the untouched placeholders.
                                               query = findAndReplaceAll(findAndReplaceAll(query, "\\$COUNT",String.valueOf(defaultCount)), "\\$NEXTROWS",String.valueOf(nextStartingRows));
                                               logger.log(Level.SEVERE, "OFFSET Query :: {0} ", query);
                                               nextStartingRows += defaultCount;
                                               doBackupSCHARTableDataBySplit(tableName,columnName,query, fileName, nextStartingRows);
                                               query = tempQuery;
                                            }while(totalCount >= defaultCount);
                                        // Covers the last partial page left when the loop stops
                                        // with fewer than defaultCount rows remaining. LIMIT still
                                        // asks for a full page and simply returns fewer rows.
                                        if(totalCount != 0 && totalCount < defaultCount) {
                                                query = findAndReplaceAll(findAndReplaceAll(query, "\\$COUNT",String.valueOf(defaultCount)), "\\$NEXTROWS",String.valueOf(nextStartingRows));
                                                logger.log(Level.SEVERE, "OFFSET Query :: {0} ", query);
                                                nextStartingRows += defaultCount;
                                                doBackupSCHARTableDataBySplit(tableName,columnName,query, fileName, nextStartingRows);
                                            }
                                            boolean allSplitDone = false;
                                            logger.log(Level.SEVERE, "###### allSplitDone:: {0} ", allSplitDone);
                                            // Wait until every split worker has finished
                                            do {
                                               logger.log(Level.SEVERE, "###### splitRowsProgress.size():: {0} ", splitRowsProgress.size());
                                               // The loop polls every 10 seconds and only ends when
                                               // the map is empty. Progress depends on the workers
                                               // removing their keys; doBackup blocks until they
                                               // do.
                                               if(splitRowsProgress.size() > 0) {
                                                   try {
                                                        Thread.sleep(10000);
                                                   }catch(Exception e){}
                                               }
                                               else {
                                                   allSplitDone = true;
                                               }
                                            }while(!allSplitDone);
                                            logger.log(Level.SEVERE, "###### allSplitDone:: {0} ", allSplitDone);
                                    }
                                    else {
                                           // Unsplit tables off MSSQL are written on this thread
                                           // with count 0, so their per-row files are numbered
                                           // from #0.
                                           doBackupSCHARTableDataForPlugin(tableName,columnName,query, fileName, nextStartingRows);
                                    }
                              }else {
                                    // The MSSQL branch uses the same page arithmetic but calls the
                                    // writer directly, so no waiting is needed.
                                    if(splitRows) {
                                            query = getOffsetRowsQuery(tableName,query, colStr);
                                            tempQuery = query;
                                        do {
                                           totalCount -= defaultCount;
                                           // This converts offset and size into the inclusive
                                           // 1-based range that the ROW_NUMBER query expects. With
                                           // nextStartingRows 500, $NEXTROWS becomes 501 and
                                           // $COUNT becomes 1000.
                                           query = findAndReplaceAll(findAndReplaceAll(query, "\\$COUNT",String.valueOf(nextStartingRows+defaultCount)), "\\$NEXTROWS",String.valueOf(nextStartingRows+1));
                                           logger.log(Level.SEVERE, "OFFSET Query :: {0} ", query);
                                           nextStartingRows += defaultCount;
                                           doBackupSBLOBTableDataForPlugin(tableName,columnName,query, fileName, nextStartingRows);
                                           query = tempQuery;
                                        }while(totalCount >= defaultCount);
                                        // Here $COUNT is the end of a full page. Once it passes
                                        // the last existing row, BETWEEN simply returns the rows
                                        // that remain.
                                        if(totalCount != 0 && totalCount < defaultCount) {
                                                query = findAndReplaceAll(findAndReplaceAll(query, "\\$COUNT",String.valueOf(nextStartingRows+defaultCount)), "\\$NEXTROWS",String.valueOf(nextStartingRows+1));
                                                logger.log(Level.SEVERE, "OFFSET Query :: {0} ", query);
                                                nextStartingRows += defaultCount;
                                                doBackupSBLOBTableDataForPlugin(tableName,columnName,query, fileName, nextStartingRows);
                                            }
                                    }
                                    else {
                                           // An unsplit table on MSSQL uses the same per-row
                                           // writer with count 0.
                                           doBackupSBLOBTableDataForPlugin(tableName,columnName,query, fileName, nextStartingRows);
                                    }
                              }
        }
         // Reached only after every table, and every pool page of a split table, has finished.
         toReturn = true;
       }
       catch(Exception ex)
       {
          errorMessage = "BACKUP_FAILED";
          logger.log(Level.SEVERE, "Exception occured while getting backup ", ex);
       }
      finally {
        // Each close is wrapped on its own so a failure on one does not skip the other or replace
        // the method's result.
        if(conn != null) {
               try {
                conn.close();
            } catch (Exception ex) {}
        }
        if (stmt != null) {
            try {
                stmt.close();
            }catch(Exception ex) {}
        }
       }
       return toReturn;
    }

          /**
           * Streams selQry into file in the shared CSV encoding. For example, row (5, "a\b", NULL)
           * becomes 5#NCM#a\\b#NCM#\N#NCM# followed by \r\n</EOR>\r\n. Exceptions are logged and
           * rethrown to doBackup.
           */
          void doBackupOtherTableData(Statement stmt,String tableName, String selQry, File file) throws Exception {
            ResultSet rs = null;
             BufferedOutputStream bw = null;
             StringBuilder sb = new StringBuilder(500);
             try {
                 // Opening the stream creates or truncates the file before the query runs, so an
                 // empty result still leaves an empty file.
                 bw = new BufferedOutputStream(new FileOutputStream(file));
                 String val = null, data = null;
                 rs = stmt.executeQuery(selQry);
                 // isBeforeFirst is false when the result has no rows, so nothing is written.
                 if(!rs.isBeforeFirst()) {
                     return;
                 }

                 ResultSetMetaData rsmd = rs.getMetaData();
                 int size = rsmd.getColumnCount(),colType = -100,rowCount = 0;
                 while (rs.next()) {
                         for (int i = 1; i <= size; i++) {
                             if ((val = rs.getString(i)) != null) {
                                      colType = rsmd.getColumnType(i);
                                     // Only a value that is exactly one newline sequence is
                                     // swapped for a marker; line breaks inside longer text are
                                     // copied as they are.
                                     if("\n".equals(val) || "\r".equals(val) ||  "\r\n".equals(val)) {
                                              if("\n".equals(val)) {
                                                  sb.append("\\LF");
                                              }
                                              else if("\r".equals(val)) {
                                                  sb.append("\\CR");
                                              }
                                              else {
                                                  sb.append("\\CRLF");
                                              }
                                      }
                                      else if(colType == Types.INTEGER || colType == Types.NUMERIC || colType == Types.BIGINT || colType == Types.FLOAT){
                                          sb.append(val);
                                      }
                                      else if(colType == Types.CHAR || colType == Types.VARCHAR || colType == Types.LONGVARCHAR || colType == Types.CLOB || colType == Types.TIMESTAMP){
                                        data = String.valueOf(val);
                                        sb.append(data.replace("\\", "\\\\"));
                                      }
                                      else
                                       sb.append(val);
                             }
                             else {
                                 // Stands for SQL NULL and is the only case where getString
                                 // returned null.
                                 sb.append("\\N");
                             }
                             if(i < size)
                             sb.append("#NCM#");
                         }
                         // The trailing separator plus the </EOR> line marks the end of a row,
                         // since field values may themselves span lines.
                         sb.append("#NCM#");
                        sb.append("\r\n</EOR>\r\n");
                         // The post-increment compares the old value, so the buffer is written
                         // after every 51st row, not every 50th.
                         if(rowCount++ == 50) {
                             bw.write(sb.toString().getBytes("UTF-8"));
                             sb.setLength(0);
                             rowCount = 0;
                             bw.flush();
                         }
                 }
                 // Writes whatever remains after the last full batch of rows.
                 bw.write(sb.toString().getBytes("UTF-8"));
                 bw.flush();
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occured while backup other table datas ", ex);
                throw ex;
            } finally {
                if(rs != null) {
                     rs.close();
                 }
                if(bw != null) {
                     bw.close();
                 }
            }
           }

          /**
           * The result of selQry only decides whether an XML file is produced. The data itself is
           * loaded again through DataAccess.get and written by Do2XmlConverter, so selQry does not
           * filter the output.
           */
          void doBackupSCHARTableData(Statement stmt,String tableName,String selQry, String fileName) throws Exception  {
            ResultSet rs = null;
            SelectQueryImpl selQuery = null;
             try {
                 rs = stmt.executeQuery(selQry);
                 // An empty table produces no XML file at all, unlike the CSV path, which leaves
                 // an empty file.
                 if(!rs.isBeforeFirst()) {
                     logger.log(Level.WARNING, "No Rows are available in this table :: {0}",tableName);
                     return;
                 }
                 // The select covers every column of the whole table.
                 selQuery = new SelectQueryImpl(new Table(tableName));
                 selQuery.addSelectColumn(new Column(tableName, "*"));
                 DataObject dataDO = DataAccess.get(selQuery);
                 Do2XmlConverter.transform(dataDO, fileName,true);
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occured while backup schar table datas ", ex);
                throw ex;
            } finally {
                if(rs != null) {
                     rs.close();
                 }
            }
           }

           /**
            * Writes each row of selQry to its own file named fileName#count.csv, with count
            * increasing by one per row. It opens its own connection and statement. A null
            * connection returns silently without setting errorMessage, so doBackup carries on.
            */
           private void doBackupSBLOBTableDataForPlugin(String tableName, String columnName, String selQry, String fileName, int count) throws Exception  {
            ResultSet rs = null;
             BufferedOutputStream bw = null;
             StringBuilder sb = null;
             Statement stmt = null;
             File csvFile = null;
             Connection conn = null;
             try {
                 // A private connection lets this method run apart from the statement doBackup
                 // holds open.
                 conn = getConnection();
                if(conn == null) {
                     logger.log(Level.SEVERE, "Unable to getting DB Connection, So cant proceed further");
                     return;
                }
                stmt = conn.createStatement();
                 String val = null, data = null;
                 rs = stmt.executeQuery(selQry);
                 if(!rs.isBeforeFirst()) {
                     return;
                 }

                 ResultSetMetaData rsmd = rs.getMetaData();
                 int size = rsmd.getColumnCount(),colType = -100;
                 String colName = null;
                 // One file per row
                 while (rs.next()) {
                       sb = new StringBuilder();
                       sb.setLength(0);
                       // On the split path count is the page's end offset. The page starting at
                       // row 1 therefore writes #500 to #999, which keeps file names from
                       // colliding across pages.
                       csvFile = new File(fileName + "#" + (count++) + ".csv");
                       csvFile.createNewFile();
                       bw = new BufferedOutputStream(new FileOutputStream(csvFile));
                         for (int i = 1; i <= size; i++) {
                             if ((val = rs.getString(i)) != null) {
                                      colType = rsmd.getColumnType(i);
                                    colName = rsmd.getColumnName(i);
                                     if(colType == Types.INTEGER || colType == Types.NUMERIC || colType == Types.BIGINT || colType == Types.FLOAT){
                                          sb.append(val);
                                      }
                                      else if((colType == Types.CHAR || colType == Types.VARCHAR || colType == Types.LONGVARCHAR || colType == Types.CLOB || colType == Types.TIMESTAMP || colType == Types.BINARY || colType == Types.BLOB)){
                                            // The column is matched by name regardless of case. It
                                            // reaches this branch only when getString returned
                                            // non-null, so a NULL blob is written as "\N".
                                            if(colName.equalsIgnoreCase(columnName) && !scharTablesListForPlugin.contains(tableName)) {
                                               val = getSBLOBStringContent(getBlob(i, rs));
                                               sb.append(val.replace("\\", "\\\\"));
                                            }
                                            else {
                                            data = String.valueOf(val);
                                            sb.append(data.replace("\\", "\\\\"));
                                            }
                                      }
                                       else
                                       sb.append(val);
                             }
                             else {
                                 sb.append("\\N");
                             }
                             if(i < size)
                             sb.append("#NCM#");
                         }
                         sb.append("#NCM#");
                        sb.append("\r\n</EOR>\r\n");
                         // Each row's file is written and closed inside the loop, so a failure
                         // midway keeps the earlier row files.
                         bw.write(sb.toString().getBytes("UTF-8"));
                         bw.flush();
                       bw.close();
                 }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occured while backup other table datas ", ex);
                throw ex;
            } finally {
                // Closing happens in reverse order of opening. Any close failure is logged and not
                // rethrown, so it cannot hide an exception from the try block.
                try {
                 if(rs != null) {
                     rs.close();
                 }
                if(stmt != null) {
                     stmt.close();
                 }
                if(conn != null) {
                     conn.close();
                 }
                if(bw != null) {
                     bw.close();
                 }
                }catch(Exception ex) {
                      logger.log(Level.SEVERE, "#### ERROR : ",ex);
                 }
            }
           }

          /**
           * Returns null when the column holds SQL NULL; otherwise returns the blob's binary
           * stream, which is read from the still-open result set.
           */
          public InputStream getBlob(int columnIndex, ResultSet rs) throws SQLException
        {
                Blob blob = rs.getBlob(columnIndex);

                if (null != blob)
                {
                        return blob.getBinaryStream();
                }
                return null;
        }

           /**
            * Schedules one page for a pool worker and returns at once; the rows are written
            * asynchronously.
            */
           private void doBackupSCHARTableDataBySplit(String tableName, String columnName, String selQry, String fileName, int count) throws Exception  {
              // The key is added before the task is submitted, so the wait loop in doBackup cannot
              // see an empty map while a page is still pending. Keys are page end offsets, which
              // differ by 500, so pages of one table do not overwrite each other.
              splitRowsProgress.put(count, count);
              BackupSCharTablesThread runnerThread = new BackupSCharTablesThread(tableName, columnName,selQry,fileName, count);
              // threadpool_service must be non-null here, or execute throws and doBackup fails the
              // whole backup.
              threadpool_service.execute(runnerThread);
          }

           /**
            * Same one-row-per-file output as doBackupSBLOBTableDataForPlugin, but the named column
            * is always read as raw bytes and converted by streamDataToString.
            * scharTablesListForPlugin is not consulted.
            */
           private void doBackupSCHARTableDataForPlugin(String tableName, String columnName, String selQry, String fileName, int count) throws Exception  {
            ResultSet rs = null;
             BufferedOutputStream bw = null;
             StringBuilder sb = null;
             Statement stmt = null;
             File csvFile = null;
             Connection conn = null;
             try {
                 conn = getConnection();
                if(conn == null) {
                     logger.log(Level.SEVERE, "Unable to getting DB Connection, So cant proceed further");
                     return;
                }
                stmt = conn.createStatement();
                 String val = null, data = null;
                 rs = stmt.executeQuery(selQry);
                 if(!rs.isBeforeFirst()) {
                     return;
                 }

                 ResultSetMetaData rsmd = rs.getMetaData();
                 int size = rsmd.getColumnCount(),colType = -100;
                 String colName = null;
                 // One file per row
                 while (rs.next()) {
                       sb = new StringBuilder();
                       sb.setLength(0);
                       csvFile = new File(fileName + "#" + (count++) + ".csv");
                       csvFile.createNewFile();
                       bw = new BufferedOutputStream(new FileOutputStream(csvFile));
                         for (int i = 1; i <= size; i++) {
                             if ((val = rs.getString(i)) != null) {
                                      colType = rsmd.getColumnType(i);
                                    colName = rsmd.getColumnName(i);
                                     if(colType == Types.INTEGER || colType == Types.NUMERIC || colType == Types.BIGINT || colType == Types.FLOAT){
                                          sb.append(val);
                                      }
                                      else if((colType == Types.CHAR || colType == Types.VARCHAR || colType == Types.LONGVARCHAR || colType == Types.CLOB || colType == Types.TIMESTAMP || colType == Types.BINARY || colType == Types.BLOB)){
                                            // A matching column is read from its raw bytes, and its
                                            // backslashes are doubled like those of the other text
                                            // columns.
                                            if(colName.equalsIgnoreCase(columnName)) {
                                                byte[] temp = rs.getBytes(i);
                                                // If getBytes returns null, nothing is appended for
                                                // the field, not even the "\N" marker, and only the
                                                // separator follows.
                                                if (null != temp) {
                                                   InputStream inp = new ByteArrayInputStream(temp);
                                                   String data1 = streamDataToString(inp);
                                                   sb.append(data1.replace("\\", "\\\\"));
                                                }
                                            }
                                            else {
                                            data = String.valueOf(val);
                                            sb.append(data.replace("\\", "\\\\"));
                                            }
                                      }
                                       else
                                       sb.append(val);
                             }
                             else {
                                 sb.append("\\N");
                             }
                             if(i < size)
                             sb.append("#NCM#");
                         }
                         sb.append("#NCM#");
                        sb.append("\r\n</EOR>\r\n");
                         bw.write(sb.toString().getBytes("UTF-8"));
                         bw.flush();
                       bw.close();
                 }
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception occured while backup other table datas ", ex);
                throw ex;
            } finally {
                try {
                 if(rs != null) {
                     rs.close();
                 }
                if(stmt != null) {
                     stmt.close();
                 }
                if(conn != null) {
                     conn.close();
                 }
                if(bw != null) {
                     bw.close();
                 }
                }catch(Exception ex) {
                      logger.log(Level.SEVERE, "#### ERROR : ",ex);
                 }
            }
                  }

    /*
     * Exports NCM device-group definitions and the task-engine schedule data behind NCM workflows so
     * they can be carried into another database. Device groups are read either through the persistence
     * layer or, in plugin mode, straight from the result set. Each group becomes a map that is handed
     * to doFrameDetailsIntoXML. The task-engine export first loads the maximum sequence values into
     * shared static fields. It then builds one SELECT per table that adds those maxima to every ID
     * column, and writes each result to its own CSV file in a fixed order.
     */
	/**
     * Name        :  doBackupNCMDeviceGroups()
     * Description :  Fetch NCM DeviceGroups
     * Input       :  NONE
     * Output      :  NONE
     */
   private void doBackupNCMDeviceGroups(){
       Connection conn=null;
       Statement stmt=null;
       ResultSet rs=null;
       
       StringBuilder qry;
       String query=null;
       qry = new StringBuilder();
       qry.append("SELECT DEVICE_GROUP_ID as device_group_id,DEVICE_GROUP_NAME as device_group_name,DEVICE_GROUP_TYPE as device_group_type, ");
       qry.append("DESCRIPTION as description, SELECTQUERYID as selectqueryid, LOGIN_ID as login_id, GLOBAL_GROUP as global_group FROM NCMDeviceGroup ");
       
       query=qry.toString();
       logger.log(Level.SEVERE, "NCM Device Group Query ",query);
       try{
    	  
    	   conn = getConnection();
           stmt = createStatement(conn);
           rs = stmt.executeQuery(query);
           List<Map> ncmDevGrpList=new ArrayList<Map>();
           
           while(rs.next()){
        	   // Only the ID is taken from the raw query; the name, description, global flag
        	   // and query ID are re-read through DataAccess, so they reflect the persisted row
        	   // for that ID.
        	   Object dg_id = rs.getObject("device_group_id");
        	   Map toReturn = new HashMap();
        	   Row dg_row = new Row("NCMDeviceGroup");
        	   dg_row.set("DEVICE_GROUP_ID",dg_id);
        	  DataObject dg_details = DataAccess.get("NCMDeviceGroup", dg_row);
        	  dg_row = dg_details.getFirstRow("NCMDeviceGroup");
        	  String dg_name = (String) dg_row.get("DEVICE_GROUP_NAME");
        	  
        	  String dg_description = (String) dg_row.get("DESCRIPTION");
        	  
        	  Boolean isGlobalDG = (Boolean) dg_row.get("GLOBAL_GROUP");
        	  
        	  toReturn.put("DEVICE_GROUP_NAME", dg_name);
        	  toReturn.put("DG_DESCRIPTION", dg_description);
        	  toReturn.put("GLOBAL_DEVICE_GROUP", isGlobalDG);
        	  
        	  // JDBC getLong returns 0 for an SQL NULL, so a group without a login is stored with
        	  // LOGIN_ID 0 rather than null.
        	  Long userID = rs.getLong("login_id");
          	  toReturn.put("LOGIN_ID", userID);
        		
          		Long query_id =  (Long) dg_row.get("SELECTQUERYID");
              	SelectQuery sq = null;
              	
              	// With no SELECTQUERYID, sq stays null and that null is what
              	// fillupQueryInformation and specificDeviceInfo receive.
              	if(query_id != null){
              	 sq = QueryUtil.getSelectQuery(query_id);
              	}
              	HashMap queryContents = new HashMap();
              	
              	//JUST FILLUP WHOLE QUERY INFORMATION
              	fillupQueryInformation(sq, queryContents);
              	toReturn.put("SelectQueryContents", queryContents);
              	
              	//CHECKING WHETHER SPECIFIC DEVICE OR COMPONENT SELECTED
              	boolean isSelected = isSpecificDeviceComponentSelected(queryContents);
              	// A group with no select query counts as "specific selection". For example, a null
              	// query_id forces isSelected to true, so DeviceByCriteria is stored as false
              	// whatever the contents check returned.
              	isSelected = query_id==null ? true : isSelected;
              	toReturn.put("DeviceByCriteria", !isSelected);
              	
              	specificDeviceInfo(sq, toReturn);
          	ncmDevGrpList.add(toReturn);
           }
           logger.log(Level.INFO, "\nNCM Device Group With Criteria Details List .."+ncmDevGrpList);
           
           // XML is produced only when at least one group was read. An exception inside the loop
           // skips this call entirely, so a partial list is never written.
           if(!ncmDevGrpList.isEmpty()){
        	   doFrameDetailsIntoXML(ncmDevGrpList);
           }
           
       }
       catch(Exception e){
           logger.log(Level.SEVERE,"Exception occured while executing query for schar tables list",e);
       }
       finally{
           // Closing happens in reverse order of opening, and a failure on any close is logged
           // without rethrowing.
           try{
               if(rs!=null){
                   rs.close();
               }
               if(stmt!=null){
                   stmt.close();
               }
               if(conn!=null){
                   conn.close();
               }
           }catch(SQLException ex){
        	   logger.log(Level.SEVERE,"#### ERROR : ", ex);
           }
         
       }
   }

   
   /**
    * Plugin-mode counterpart of doBackupNCMDeviceGroups that takes every field from the result of
    * getDeviceGroupInfoQuery instead of re-reading rows through DataAccess. The criteria details
    * come from a second query per group, built by getCriteriaInfoQuery. The resulting maps use the
    * same keys, so doFrameDetailsIntoXML handles both paths alike.
    */
   private void doBackupNCMDeviceGroupForPlugin() {
       Connection conn = null;
       Statement stmt = null;
       ResultSet rs = null;
       try {
           String query = getDeviceGroupInfoQuery();
           
           conn = getConnection();
           stmt = createStatement(conn);
           rs = stmt.executeQuery(query);
           List<Map> ncmDevGrpList=new ArrayList<Map>();
           while (rs.next()) {
               Map toReturn = new HashMap();
               String dg_name = rs.getString("device_group_name");
               String dg_description = rs.getString("description");
               // getBoolean yields false for an SQL NULL, so a missing flag is exported as a
               // non-global group.
               Boolean isGlobalDG = rs.getBoolean("global_group");
          	  toReturn.put("DEVICE_GROUP_NAME", dg_name);
        	  toReturn.put("DG_DESCRIPTION", dg_description);
        	  toReturn.put("GLOBAL_DEVICE_GROUP", isGlobalDG);
        	  
        	  Long userID = rs.getLong("login_id");
          	  toReturn.put("LOGIN_ID", userID);
               
          	// A NULL SELECTQUERYID arrives here as 0 because of getLong, so getCriteriaInfoQuery
          	// is always given a number, never null. The local query variable is reused for the
          	// criteria SQL.
          	Long query_id =  rs.getLong("selectqueryid");
          	query = getCriteriaInfoQuery(query_id);
              	HashMap queryContents = new HashMap();
              	getCriteriaInformationMap(queryContents, query);
              	// DeviceByCriteria is moved out of the criteria map into the group map, so
              	// SelectQueryContents carries only query details. If the key is absent, remove
              	// returns null and null is stored.
              	toReturn.put("DeviceByCriteria", queryContents.remove("DeviceByCriteria"));
              	toReturn.put("SelectQueryContents", queryContents);
          	
          	ncmDevGrpList.add(toReturn);
           }
           
           logger.log(Level.INFO, "\nNCM Device Group With Criteria Details List .."+ncmDevGrpList);
           
           if(!ncmDevGrpList.isEmpty()){
        	   doFrameDetailsIntoXML(ncmDevGrpList);
           }
           
       } catch (Exception ex) {
           logger.log(Level.SEVERE,"#### ERROR : ", ex);
       } finally {
           try {
               if (stmt != null) {
                   stmt.close();
               }
               if (rs != null) {
                   rs.close();
               }
               if (conn != null) {
                   conn.close();
               }
           } catch (Exception ex) {
               logger.log(Level.SEVERE,"#### ERROR : ", ex);
           }
       }
   }	
    
    
	
	/**
	 * doBackupTaskEngineTables
	 *  Backs up the Task Engine tables, with their IDs shifted
	 *  by the current maximum sequence values, into CSV files.
	 */
	void doBackupTaskEngineTables() {
		// Insertion order decides the order in which CSV files are written: core task-engine
		// tables first, then the NCM reference tables, then the workflow and email tables.
		Map<String, String> tableVsQuery = new LinkedHashMap<String, String>();
		
		String dirName = null; 
		String tableName = null;
		String fileName = null;
		String query = null;
		String subQuery = null;
		Connection conn=null;
		Statement stmt=null;
		
		try {
			
			// The maxima are read while currentTask is "RESTORE" and dbProps has been reloaded for
			// it; both are put back to "BACKUP" before the export queries run.
			if(isPlugin){
				currentTask="RESTORE";
				dbProps = getDBProps();
			}
			
			setSeqGenStateMaxValues();
			if(isPlugin){
				currentTask="BACKUP";
				dbProps = getDBProps();
			}
			
			// The export stops without creating any file if any of the schedule, task or instance
			// maxima is still at its initial -1. The email maximum is not part of this check.
			if(maxSchedID == -1l || maxTaskID == -1l || maxInstID ==-1l )
				return;
				
			// UNION merges and de-duplicates the IDs of schedules whose task runs
			// WorkFlowExecution, every Composite schedule, and each Schedule row that a Composite
			// uses as its main or one of its two sub-schedules.
			subQuery = "SELECT SCHEDULE_ID FROM Scheduled_Task JOIN TaskEngine_Task ON Scheduled_Task.TASK_ID=TaskEngine_Task.TASK_ID WHERE TaskEngine_Task.CLASS_NAME='com.adventnet.workengine.internal.WorkFlowExecution' union select SCHEDULE_ID from Composite union select Schedule.SCHEDULE_ID from Schedule inner join Composite on Schedule.SCHEDULE_ID=Composite.SCHEDULE_ID union select Schedule.SCHEDULE_ID from Schedule inner join Composite on Schedule.SCHEDULE_ID=Composite.SUB_SCHEDULE_ID1 union select Schedule.SCHEDULE_ID from Schedule inner join Composite on Schedule.SCHEDULE_ID=Composite.SUB_SCHEDULE_ID2";
		 
			// Each exported ID is offset by the matching maximum so it does not collide with
			// existing IDs. For example, TASK_ID 7 with maxTaskID 120 is written as 127, and every
			// table shifts that task reference by the same amount, which keeps the links intact.
			tableVsQuery.put("TaskEngine_Task","SELECT TASK_ID+"+maxTaskID+" as TASK_ID, TASK_NAME, CLASS_NAME from TaskEngine_Task WHERE TaskEngine_Task.CLASS_NAME='com.adventnet.workengine.internal.WorkFlowExecution'");
			tableVsQuery.put("Scheduled_Task","SELECT SCHEDULE_ID+"+maxSchedID+" as SCHEDULE_ID,TASK_ID+"+maxTaskID+" as TASK_ID,OFFSET_MS,SCHEDULE_MODE,ADMIN_STATUS,AUDIT_FLAG,TRANSACTION_TIME,RETRY_SCHEDULE_ID,SKIP_MISSED_SCHEDULE,REMOVE_ON_EXPIRY,RETRY_HANDLER FROM Scheduled_Task WHERE SCHEDULE_ID in ("+subQuery+")");
			tableVsQuery.put("Task_Input","SELECT INSTANCE_ID+"+maxInstID+" AS INSTANCE_ID,SCHEDULE_ID+"+maxSchedID+" AS SCHEDULE_ID,SCHEDULE_TIME,ADMIN_STATUS,IS_COMMISSIONED,TASK_ID+"+maxTaskID+" as TASK_ID,POOL_ID FROM Task_Input WHERE SCHEDULE_ID in ("+subQuery+")");
			tableVsQuery.put("Schedule","SELECT SCHEDULE_ID+"+maxSchedID+" as SCHEDULE_ID,SCHEDULE_NAME,DESCRIPTION from Schedule WHERE SCHEDULE_ID in ("+subQuery+")");
			tableVsQuery.put("Composite","SELECT SCHEDULE_ID+"+maxSchedID+" as SCHEDULE_ID, SUB_SCHEDULE_ID1+"+maxSchedID+" as SUB_SCHEDULE_ID1,OPERATOR,SUB_SCHEDULE_ID2+"+maxSchedID+" as SUB_SCHEDULE_ID2 from Composite WHERE SCHEDULE_ID in ("+subQuery+")");
			tableVsQuery.put("Calendar","SELECT SCHEDULE_ID+"+maxSchedID+" as SCHEDULE_ID,REPEAT_FREQUENCY,TIME_OF_DAY,UNIT_OF_TIME,DAY_OF_WEEK,WEEK,DATE_OF_MONTH,MONTH_OF_YEAR,YEAR_OF_DECADE,TZ,SKIP_FREQUENCY,USE_DATE_IN_REVERSE,FIRST_DAY_OF_WEEK FROM Calendar WHERE SCHEDULE_ID in ("+subQuery+")");
			tableVsQuery.put("Periodic","SELECT SCHEDULE_ID+"+maxSchedID+" as SCHEDULE_ID,START_DATE,END_DATE,TIME_PERIOD,UNIT_OF_TIME,EXECUTE_IMMEDIATELY FROM Periodic WHERE SCHEDULE_ID in ("+subQuery+")");
			// AUDIT_ID is copied unchanged, while the schedule, task-input and task references in
			// the same row are shifted.
			tableVsQuery.put("Schedule_Audit","SELECT AUDIT_ID,SCHEDULE_ID+"+maxSchedID+" as SCHEDULE_ID,SCHEDULE_NAME,TASK_INPUT_ID +"+maxInstID+" AS TASK_INPUT_ID,SCHEDULE_START_TIME,SCHEDULE_FINISH_TIME,TASK_ID+"+maxTaskID+" as TASK_ID,TASK_NAME,TASK_EXECUTION_STATUS,STATUS_MESSAGE,SCHEDULED_TIME FROM Schedule_Audit WHERE SCHEDULE_ID in ("+subQuery+")");
			tableVsQuery.put("Default_Task_Input","SELECT Default_Task_Input.INSTANCE_ID+"+maxInstID+" AS INSTANCE_ID,VARIABLE_NAME,VARIABLE_TYPE,VARIABLE_VALUE FROM Default_Task_Input JOIN Task_Input ON Default_Task_Input.INSTANCE_ID=Task_Input.INSTANCE_ID WHERE Task_Input.SCHEDULE_ID IN ("+subQuery+")");
			
			
			// The NCM tables are inserted here so their files come between Default_Task_Input and
			// the workflow and email tables.
			getNCMReferenceTables(tableVsQuery,subQuery);
			
			tableVsQuery.put("Workflow_Template_Task","SELECT Workflow_Template_Task.TASK_ID+"+maxTaskID+" as TASK_ID,TEMPLATE_ID FROM Workflow_Template_Task JOIN TaskEngine_Task ON Workflow_Template_Task.TASK_ID=TaskEngine_Task.TASK_ID WHERE TaskEngine_Task.CLASS_NAME='com.adventnet.workengine.internal.WorkFlowExecution'");
			// The email tables are not filtered by schedule. All rows are exported, with INPUT_ID
			// shifted by maxEmailID.
			tableVsQuery.put("Email_Task_Input","SELECT INPUT_ID+"+maxEmailID+" as INPUT_ID,FROM_ADDRESS,SUBJECT,MESSAGE,MSGTYPE FROM Email_Task_Input");
			tableVsQuery.put("To_Address","SELECT INPUT_ID+"+maxEmailID+" as INPUT_ID,TO_ADDRESS FROM To_Address");
			
			dirName = getBackupFolderName();
			conn    = getConnection();
			stmt    = createStatement(conn);
			/**
			 * Create CSV file and Export the data to CSV files
			 * Tablename + ".csv"
			 */
			for (Map.Entry<String, String> entry : tableVsQuery.entrySet()) {
				tableName = entry.getKey();
				query = entry.getValue();
				
				logger.log( Level.SEVERE , "TaskEngine Query : TableName ="+tableName+" Query = "+query);
				
				// No separator is added between directory and table name, so the name returned by
				// getBackupFolderName must already end with one for the files to land inside it.
				fileName = dirName + tableName;
				File csvFile = new File(fileName + ".csv");

				// createNewFile leaves an existing file in place and just returns false, so a file
				// from an earlier run is reused rather than replaced here.
				csvFile.createNewFile();
				// One statement is shared by every table, and each query runs through
				// doBackupOtherTableData in map order.
				doBackupOtherTableData(stmt, tableName, query, csvFile);
			}
		} catch (Exception ex) {
			// Any failure ends the whole loop, so tables later in the map get no CSV, while files
			// already written stay on disk.
			logger.log(Level.SEVERE,"#### ERROR : ", ex);
		} finally {
			if(conn != null){try{conn.close();}catch(Exception e){}}
			if(stmt != null){try{stmt.close();}catch(Exception e){}}
		}
	}
	
	/**
	 * Adds the NCM-specific tables to the caller's ordered map using the same offsets and schedule
	 * subquery. It must run after the maxima are loaded, because their current values are
	 * concatenated into each SQL string.
	 */
	void getNCMReferenceTables(Map<String, String> tableVsQuery,String subQuery){
		
		try{
			// Every '/' in RECURRENCE_DETAILS is rewritten to '-' in the exported value.
			tableVsQuery.put("NCMSchedule","SELECT SCHEDULE_ID+"+maxSchedID+" AS SCHEDULE_ID,LOGIN_ID,TASK_TYPE,RECURRENCE_TYPE,REPLACE(RECURRENCE_DETAILS,'/','-') AS  RECURRENCE_DETAILS,LAST_MODIFIED_BY FROM NCMSchedule WHERE SCHEDULE_ID in ("+subQuery+")");
			tableVsQuery.put("NCMPollingFile","SELECT INSTANCE_ID+"+maxSchedID+" AS INSTANCE_ID,FILENAME FROM NCMPollingFile WHERE INSTANCE_ID in ("+subQuery+")");
			tableVsQuery.put("NCMConfigAutomation","SELECT SCHEDULE_ID+"+maxSchedID+" AS SCHEDULE_ID,LOGIN_ID,ANNOTATION,EXECUTION_STATUS FROM NCMConfigAutomation WHERE SCHEDULE_ID in ("+subQuery+")");
			tableVsQuery.put("NCMComplianceReportCri","SELECT SCHEDULE_ID+"+maxSchedID+" AS SCHEDULE_ID,REPORT_CRITERIA FROM NCMComplianceReportCri WHERE SCHEDULE_ID in ("+subQuery+")");
			tableVsQuery.put("NCMDownloadScheduleRQ","SELECT REQUEST_ID,SCHEDULE_ID+"+maxSchedID+" AS SCHEDULE_ID,OPERATION_PERFORMED,LAST_MODIFIED_TIME,LAST_MODIFIED_BY FROM NCMDownloadScheduleRQ WHERE SCHEDULE_ID in ("+subQuery+")");
			// Recipients are exported for all instances, not only the filtered schedules. Both
			// INSTANCE_ID and INPUT_ID are shifted so they match the shifted Task_Input and
			// Email_Task_Input rows.
			tableVsQuery.put("NCMEmailRecipients","SELECT INSTANCE_ID+"+maxInstID+" AS INSTANCE_ID,INPUT_ID+"+maxEmailID+" AS INPUT_ID,NOTIFY_ON_ERROR,NOTIFY_ON_CONFIG_CHANGE,EXCLUDE_CONFIG_CHANGE_INMAIL FROM NCMEmailRecipients");
			tableVsQuery.put("NCMCMEmailActionInfo","SELECT RULE_ID,ACTION_ID,INPUT_ID+"+maxEmailID+" AS INPUT_ID,APPEND_DIFF,EMAIL_FORMAT FROM NCMCMEmailActionInfo");
			
			// From here on, the instance-keyed tables are exported in full, with only INSTANCE_ID
			// offset by maxInstID.
			tableVsQuery.put("NCMScheduleDiscovery","SELECT INSTANCE_ID+"+maxInstID+" AS INSTANCE_ID,STARTINGADDRESS,ENDINGADDRESS FROM NCMScheduleDiscovery");
			tableVsQuery.put("NCMPollingCriteria","SELECT INSTANCE_ID+"+maxInstID+" AS INSTANCE_ID,QUERYID FROM NCMPollingCriteria");
			tableVsQuery.put("NCMPollingDeviceGroup","SELECT INSTANCE_ID+"+maxInstID+" AS INSTANCE_ID,DEVICE_GROUP_ID FROM NCMPollingDeviceGroup");
			
			tableVsQuery.put("NCMSchDownloadCriteria","SELECT INSTANCE_ID+"+maxInstID+" AS INSTANCE_ID,QUERYID FROM NCMSchDownloadCriteria");
			tableVsQuery.put("NCMSchDownloadDeviceGroup","SELECT INSTANCE_ID+"+maxInstID+" AS INSTANCE_ID,DEVICE_GROUP_ID FROM NCMSchDownloadDeviceGroup");
			
			tableVsQuery.put("NCMScheduleReport","SELECT INSTANCE_ID+"+maxInstID+" AS INSTANCE_ID FROM NCMScheduleReport");
			tableVsQuery.put("NCMScheduleRT","SELECT INSTANCE_ID+"+maxInstID+" AS INSTANCE_ID,REPORT_NAME FROM NCMScheduleRT");
			tableVsQuery.put("NCMScheduleRTTime","SELECT INSTANCE_ID+"+maxInstID+" AS INSTANCE_ID,REPORT_DURATION FROM NCMScheduleRTTime");
			tableVsQuery.put("NCMScheduleTemplate","SELECT INSTANCE_ID+"+maxInstID+" AS INSTANCE_ID,TEMPLATE_ID,BACKUP_ENABLED FROM NCMScheduleTemplate");
			tableVsQuery.put("SchTemplateVariables","SELECT INSTANCE_ID+"+maxInstID+" AS INSTANCE_ID,CONFKEY,CONFVALUE FROM SchTemplateVariables" );
			tableVsQuery.put("NCMEmailRecipientsDR","SELECT INSTANCE_ID+"+maxInstID+" AS INSTANCE_ID,INPUT_ID+"+maxEmailID+" as INPUT_ID,TYPE FROM NCMEmailRecipientsDR");
		}
		catch(Exception ex){
			 logger.log(Level.SEVERE,"#### ERROR : ", ex);
		 }
	}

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
            prop.put("KeyID", map.get("KeyID"));
            if ((Boolean)map.get("DeviceByCriteria")) {
                prop.put("ComponentSelection", "DeviceByCriteria");
                HashMap queryContents = (HashMap)map.get("SelectQueryContents");
                LinkedHashMap criteriaMap = (LinkedHashMap)queryContents.get("CRITERIA_MAP");
                LinkedHashMap logicalOperatorMap = (LinkedHashMap)queryContents.get("LOGICAL_OPERATOR_MAP");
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
                HashMap queryContents = (HashMap)map.get("SelectQueryContents");
                LinkedHashMap criteriaMap = (LinkedHashMap)queryContents.get("CRITERIA_MAP");
                Criteria cri = (Criteria) criteriaMap.get("RESOURCEID");
                String[] resArr = (String[])cri.getValue();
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
        try {
            conn = getConnection();
            stmt = createStatement(conn);
            rs = stmt.executeQuery(query);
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

    private void doRestoreSBLOB(List<String> sblobFilesList) throws Exception
	{			
        String fileName=null;
        String tableName=null;

        try
        {
        	restoreSBLOBProgress = new Hashtable<String,String> ();    	
        	
    		for (String file : sblobFilesList) {
    			
                fileName=new File(file).getName();
                tableName = fileName.substring(0, fileName.lastIndexOf('.'));
                tableName = tableName.substring(0, tableName.lastIndexOf('#'));
                //FileName
                fileName=backupDir+File.separator+"Backup_Tables"+File.separator+fileName;
                
                restoreSBLOBBackupDataRunner(fileName,tableName);
    		}
        	
    		// Wait for all the restore thread to got completed 
    		boolean splitRestoreDone = false;
    			
    		logger.log(Level.SEVERE, "###### splitRestoreDone:: {0} ", splitRestoreDone);
    		do {
    			logger.log(Level.SEVERE,"###### restoreSBLOBProgress.size():: {0} ", restoreSBLOBProgress.size());
    			if(restoreSBLOBProgress.size()>0) {
    			   try{Thread.sleep(1000 * 10);}catch(Exception ex){}
    			}else{
    				splitRestoreDone = true;
    			}
    		}while(!splitRestoreDone);
    			
    		logger.log(Level.SEVERE, "###### splitRestoreDone:: {0} ", splitRestoreDone);    			
    			
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE, "Exception occured while restoring sblob data ", ex);
	    throw ex;
        }				
    }
	
    private void restoreSBLOBBackupDataRunner(String fileName,String tableName) throws Exception {
        restoreSBLOBProgress.put(fileName, tableName);
	RestoreSCharTablesThread runnerThread = new RestoreSCharTablesThread(tableName,fileName);
	threadpool_service.execute(runnerThread);
    }
	
	private void restoreSBLOBBackupData(String fileName,String tableName) throws Exception {
		
        BufferedReader input=null;
        Connection conn=null;
	    ResultSet rs=null;
	    Statement stmt=null;
	    RelationalAPI relapi =RelationalAPI.getInstance();
	    Row row = null;
	    
        try {
        	input = new BufferedReader(new FileReader(fileName));
            String line = input.readLine();
            Pattern pattern = Pattern.compile("</EOR>");
            if (line != null) {
                tableName=tableName.trim();         
                conn = relapi.getConnection();
                stmt=createStatement(conn);
                rs=stmt.executeQuery(getSelQuery(tableName));
                ResultSetMetaData rsmd=rs.getMetaData();
                StringBuilder builder= new StringBuilder();
                DataObject toAdd=DataAccess.constructDataObject(); 
                while (line != null) {
                	Matcher m = pattern.matcher(line);
                	if(m.find()) {
                    	String rowData=builder.toString();                      
                        builder.setLength(0);                            
                        row=getInsertRow(tableName, rowData,rsmd);
                        toAdd.addRow(row);
                		DataAccess.add(toAdd);
                    }else {
                    	builder.append(line);
                    }                         
                      builder.append(System.getProperty("line.separator"));
                     line = input.readLine();
                }              
            }			           
        } catch (Exception ex) {
            throw ex;
        }finally {
        	try{
        		if(stmt != null) {
        			stmt.close();
        		}
        		if(rs != null) {
        			rs.close();
        		}
        		if(conn != null) {
        			conn.close();
        		}
        		if(input != null) {
        			input.close();
        		}
        	}catch(Exception ex){
                logger.log(Level.SEVERE, "#### ERROR : ", ex);	
        		}
        	}
        }
    
    /**
     * Method to store the properties to specified file
     * @param propsPath
     * @param props
     * @param comment
     */
    private void doFrameDataIntoProperties(String propsPath,Properties props,String comment) {
    	
	    try{
	    	File configFile = new File(propsPath);	    	
	    	  if(!configFile.exists()){
	    		  configFile.createNewFile();
	    		}            		
	          FileWriter writer = new FileWriter(configFile,false);
	          props.store(writer,comment);
	          writer.close();
	     }catch(Exception ex){
                 logger.log(Level.SEVERE, "#### ERROR : ", ex);
	     }
    }
    
    /**
     * Method to restore the NCM Device Groups from the backup XML file
     */
    void doRestoreNCMDeviceGroups() {
    	
    	 try {
         	// Read the device group backup data from the XML file
         	String devGrpFile = backupDir+File.separator+"Backup_Tables"+File.separator+"NCMDeviceGroupDetails.xml";
         	
         	if(new File(devGrpFile).exists()) {
	         	XMLDecoder decode = new XMLDecoder(new BufferedInputStream(new FileInputStream(devGrpFile)));
 	        	List<Properties> list = (List<Properties>) decode.readObject();
 	        	decode.close();
 	        	logger.log(Level.SEVERE, "List of restore device group entries :: "+list);
 	        	Properties deviceGroupProps = new Properties();
 	        	Long device_group_id = 100000l;
	        	for (Properties prop : list) {
		        	Map<String, Object> map = new HashMap<String, Object>((Map) prop);
		        	DataObject dobj = DataAccess.constructDataObject();
		        	if(((String)map.get("ComponentSelection")).equalsIgnoreCase("SpecificDeviceCriteria")) {
		        		List resList = ((List) map.get("SELECTEDDEVICES"));
		        		String[] resArr = (String[]) resList.toArray(new String[resList.size()]);
		            	map.put("SELECTEDDEVICES",resArr);
		        	}
	        		String dg_name = (String)map.get("DEVICE_GROUP_NAME");
		            Boolean isGlobalDG = (Boolean)map.get("GLOBAL_DEVICE_GROUP");
                    				
					boolean uniqueFlag = RESTApiQueryUtil.getInstance().isUniqueColumn("NCMDeviceGroup", "DEVICE_GROUP_NAME",dg_name);
					if(uniqueFlag) {
						SelectQuery sq = RESTApiQueryUtil.getInstance().getSelectQuery((HashMap) map);
						Row sq_row = QueryUtil.addSelectQueryIntoDO(sq,dobj);
						Object sq_id = sq_row.get("QUERYID");
						Row dg_row = new Row("NCMDeviceGroup");
						dg_row.set("DEVICE_GROUP_NAME",dg_name);
						dg_row.set("DESCRIPTION", map.get("DG_DESCRIPTION"));
						dg_row.set("SELECTQUERYID", sq_id);
						dg_row.set("GLOBAL_GROUP", isGlobalDG);
						dg_row.set("DEVICE_GROUP_ID", device_group_id++);
						dg_row.set("LOGIN_ID",getLoginID("admin"));
						boolean isCriteriaBased = isCriteriaComponentSelected((HashMap) map);
						if(isCriteriaBased) {
							dg_row.set("DEVICE_GROUP_TYPE","Criteria_Group");
						} else {
							dg_row.set("DEVICE_GROUP_TYPE","Static_Group");
						}
						dobj.addRow(dg_row);
						dobj = DataAccess.add(dobj);
						//Map the device group name to the login id it belonged to
						deviceGroupProps.put(dg_name , map.get("LOGIN_ID").toString());
					}
        	    }
	        	if(!deviceGroupProps.isEmpty()) {
	        		String propsPath= backupDir+File.separator+"Backup_Tables"+File.separator+"NCMDeviceGroupVsLoginID.properties";
	        		doFrameDataIntoProperties(propsPath, deviceGroupProps, "DeviceGroup Vs LoginID Detils");
	        	}
         	}else{
            	logger.log(Level.SEVERE, "\n\nDevice Group entries are not stored properly, so cant proceed user migration ..");	
            }            	       
         } catch (Exception ex) {  
         	logger.log(Level.SEVERE, "Exception occured while restore ncm device group",ex);
         } 
    }
    
    public void deleteRestoreTableEntries(Set<String> tablesSet) throws Exception
    {
        String query=null;
        
        try
        {
        	// Copy the list of values in tablesset to listArr not the reference of it
        	Object[] listArr = tablesSet.toArray();
        	try{
	            StringBuilder customTemplate=new StringBuilder("SELECT NCMDeviceCustomTemplate.DEVICECUSTOMTEMPLATE_ID as devicecustomtemplateid,NCMTemplate.TEMPLATE_NAME AS template_name,NCMDeviceTemplate.TEMPLATENAME as templatename ");
	            customTemplate.append("FROM NCMTemplate JOIN NCMDeviceCustomTemplate ON NCMTemplate.TEMPLATE_ID=NCMDeviceCustomTemplate.TEMPLATE_ID ");
	            customTemplate.append("JOIN NCMDeviceTemplate ON NCMDeviceTemplate.DEVICETEMPLATEID=NCMDeviceCustomTemplate.DEVICETEMPLATEID ");
	            customTemplate.append("ORDER BY NCMDeviceCustomTemplate.DEVICECUSTOMTEMPLATE_ID");
	            logger.log(Level.SEVERE, "\nQuery to get NCMDeviceCustomTemplate datas $$ "+customTemplate.toString());
	            List<Properties> dataList = doBackupDetailsIntoXML(customTemplate.toString());
	            String xmlFilePath = backupDir+File.separator+"Backup_Tables"+File.separator+"NCMDeviceCustomTemplate.xml";
	            createXMLEncode(xmlFilePath, dataList);
	            
	            StringBuilder syslogTemplate=new StringBuilder("SELECT NCMDeviceSyslogTemplate.DEVICECUSTOMTEMPLATE_ID as devicecustomtemplateid,NCMTemplate.TEMPLATE_NAME AS template_name,NCMDeviceTemplate.TEMPLATENAME as templatename ");
	            syslogTemplate.append("FROM NCMTemplate JOIN NCMDeviceSyslogTemplate ON NCMTemplate.TEMPLATE_ID=NCMDeviceSyslogTemplate.TEMPLATE_ID ");
	            syslogTemplate.append("JOIN NCMDeviceTemplate ON NCMDeviceTemplate.DEVICETEMPLATEID=NCMDeviceSyslogTemplate.DEVICETEMPLATEID ");
	            syslogTemplate.append("ORDER BY NCMDeviceSyslogTemplate.DEVICECUSTOMTEMPLATE_ID");
	            logger.log(Level.SEVERE, "\nQuery to get NCMDeviceSyslogTemplate datas $$ "+syslogTemplate.toString());
	            dataList = doBackupDetailsIntoXML(syslogTemplate.toString());
	            xmlFilePath = backupDir+File.separator+"Backup_Tables"+File.separator+"NCMDeviceSyslogTemplate.xml";
	            createXMLEncode(xmlFilePath, dataList);
	            
	            StringBuilder sysOIDTemplate=new StringBuilder("SELECT NCMSysOIDCustomTemplate.NCMSYSOIDCUSTOMTEMPLATE_ID as ncmsysoidcustomtemplate_id,NCMSysOIDCustomTemplate.DEVICECUSTOMTEMPLATE_ID as devicecustomtemplateid,NCMSysOIDCustomTemplate.SYSOID as sysoid ");
	            sysOIDTemplate.append("FROM NCMSysOIDCustomTemplate ORDER BY NCMSysOIDCustomTemplate.NCMSYSOIDCUSTOMTEMPLATE_ID ");
	            logger.log(Level.SEVERE, "\nQuery to get NCMSysOIDCustomTemplate datas $$ "+sysOIDTemplate.toString());
	            dataList = doBackupDetailsIntoXML(sysOIDTemplate.toString());
	            xmlFilePath = backupDir+File.separator+"Backup_Tables"+File.separator+"NCMSysOIDCustomTemplate.xml";
	            createXMLEncode(xmlFilePath, dataList);
        	}catch(Exception ex){
        		logger.log(Level.SEVERE, "#### ERROR : ", ex);
        		// the tables are not cleared when their mappings could not be kept
        		throw ex;
        	}
                    
            for(int i=listArr.length-1;i>=0;i--)
            {
                String tableName=(String)listArr[i];
            	try{
	                if(tableName.equalsIgnoreCase("NCMTemplate")) {
	                	StringBuilder templateQry=new StringBuilder("SELECT TEMPLATE_ID AS template_id, TEMPLATE_NAME as template_name,");
			      		   templateQry.append("TEMPLATE_TYPE as template_type,OWNER_NAME as owner_name,LAST_MODIFIED_TIME as last_modified_time,DESCRIPTION as description,");
			      		    if(isMSSQLDB){			      		   
				      		   templateQry.append("TEMPLATE_CONTENTS as template_contents,");
				      		   }else{
				      			   templateQry.append("convert_from(pgp_sym_decrypt_bytea(TEMPLATE_CONTENTS,") 
				      			               .append("'PGCRYPTO_KEY_PLACEHOLDER'")
				      			               .append(",") 
				      			               .append("'cipher-algo=aes256'") 
				      			               .append(")") 
				      			               .append(",") 
				      			               .append("'utf8') as template_contents,"); 
				      			   }   
			      		   templateQry.append("BACKUP_ENABLED as backup_enabled FROM NCMTemplate");
	                	logger.log(Level.SEVERE, "\nQuery to get NCMTemplate latest datas $$ "+templateQry.toString());
			      		 List<Properties> dataList = doBackupNCMTemplateTableDetails(templateQry.toString());
			      		 String xmlFilePath = backupDir+File.separator+"Backup_Tables"+File.separator+"NCMTemplate_Details.xml";
			      		 createXMLEncode(xmlFilePath, dataList);
	                }
            	}catch(Exception ex){
            		logger.log(Level.SEVERE, "#### ERROR : ", ex);
            		throw ex;
            	}
            	// InetService and Resources tables are neither altered nor cleared
            	if(tableName.equalsIgnoreCase("InetService") || tableName.equalsIgnoreCase("Resources")) { continue; }
                if (isMSSQLDB) {
                	if(tableName.equalsIgnoreCase("NCMTemplate")) {
                		String[] referenceTables =new String[] {"NCMSysOIDCustomTemplate", "NCMDeviceCustomTemplate","NCMDeviceSyslogTemplate"};
                		for(String refTable:referenceTables) {
		                    query = "ALTER TABLE " + refTable + " NOCHECK CONSTRAINT ALL";
		                    executeQuery(query);	
                		}
                	}
                    query = "ALTER TABLE " + tableName + " NOCHECK CONSTRAINT ALL";
                }else{
                    query = "ALTER TABLE " + tableName + " DISABLE TRIGGER ALL";            
                }
                executeQuery(query);
                //Task engine tables present in the taskengine set are not cleared
                if(!taskEngineTables.contains(tableName)){
                	executeQuery("Delete from "+tableName);
                }
            }            
        }catch(Exception ex){
        	logger.log(Level.SEVERE, "Exception occured while alter or delete table entries = "+query, ex);
        	throw ex;
        }
    }
    
    private Properties loadConfigProperties(String fileName) {
        FileInputStream fis = null;
        Properties props = new Properties();
    	try {
            fis = new FileInputStream(fileName);
            props.load(fis);
        }catch(Exception ex) {
            logger.log(Level.SEVERE, "#### ERROR : ", ex);
        }finally {
            if(fis != null) {
                try {
                    fis.close();
                }catch(Exception e) {
                    logger.log(Level.SEVERE, "#### ERROR : ", e);
                }
            }
        }
    	return props;
    }
        
    void doRestoreSNMPCredDetails(){
    	
        String credFile = backupDir+File.separator+"Backup_Tables"+File.separator+"SNMPCredentialDetails.xml";
        try{
        	if(new File(credFile).exists()) {
		        XMLDecoder decode = new XMLDecoder(new BufferedInputStream(new FileInputStream(credFile)));
		        List<Properties> list = (List<Properties>) decode.readObject();
		        decode.close();
				FillCredentialDetails fillCredentDetails=new FillCredentialDetails();
				try{
					for (Properties prop : list){
                        logger.log(Level.SEVERE, "\nCredential Properties ::: "+prop);
						fillCredentDetails.updateCredentials(prop, "add");
	                }
	            }catch(Exception ex){ 
	            	logger.log(Level.SEVERE, "#### ERROR : ", ex);
	            }
		    }else {
	    		logger.log(Level.SEVERE, "\n SNMP credential details are not stored properly ..");
	    	}
       }catch(Exception ex){
    	   logger.log(Level.SEVERE, "#### ERROR : ", ex);
       }	
    }
	
    void doUpdateProxyServerDetails()
    {
        String query;
           Connection conn=null; 
           Statement stmt=null; 
           ResultSet rs=null; 
        try
        {
           String propfileName= backupDir+File.separator+"Backup_Tables"+File.separator+"ProxyConfiguration.properties";
           query="SELECT * from ProxyServerConfig";
           conn = getConnection();
           stmt=createStatement(conn);
           rs=stmt.executeQuery(query);
           if(!rs.next())
           {
                  Properties props = loadConfigProperties(propfileName);
                  // The proxy password is left out of the log
                  Properties logProps = new Properties();
                  logProps.putAll(props);
                  logProps.remove("PROXY_PASSWORD");
                  logger.log(Level.SEVERE, "Proxy Server Config Properties :: "+logProps);
                  if((props.getProperty("DIRECT_CONNECTION_TO_INTERNET")!=null) && props.getProperty("DIRECT_CONNECTION_TO_INTERNET").equalsIgnoreCase("false"))
                  {
                	  String userName = props.getProperty("PROXY_USERNAME", "");
                	  String pwd = props.getProperty("PROXY_PASSWORD", "");
                	  pwd = Coding.convertToNewBase(pwd);
                	  String host = props.getProperty("PROXY_HOST", "");
                	  int port = Integer.parseInt(props.getProperty("PROXY_PORT", ""));
                	  query = "insert into ProxyServerConfig values('admin',?,?,?,?,'HTTP','true','localhost')";
                	  logger.log(Level.SEVERE, "Proxy Query == "+query );
                	  try (PreparedStatement ps = conn.prepareStatement(query)) {
                		  ps.setString(1, userName);
                		  ps.setString(2, pwd);
                		  ps.setString(3, host);
                		  ps.setInt(4, port);
                		  ps.executeUpdate();
                	  }
                  }
           }
           else
                  logger.log(Level.SEVERE, "Already Proxy Configured, So will not migrate proxy configurations");
        }
        catch(Exception ex)
        { 
                logger.log(Level.SEVERE, "#### ERROR : ", ex);
        }
        finally{
               try{
                      if(rs != null) {
                             rs.close();
                      }
                      if(stmt != null) {
                             stmt.close();
                      }
                      if(conn != null) {
                             conn.close();
                      }
               }catch(Exception ex){
                      logger.log(Level.SEVERE, "#### ERROR : ", ex);
               }
        }
    }
    
    void doUpdateSyslogPortDetails()
    {
           Long sysLogPort = -1l;
       	String name = "";
           List <Long> sysLogList = new ArrayList <Long>();
           try{
                  String propfileName= backupDir+File.separator+"Backup_Tables"+File.separator+"SyslogCollectors.properties";
                  Properties props = loadConfigProperties(propfileName);
                  logger.log(Level.SEVERE, "Syslog Config Properties :: "+props);
                  DataObject dObj = DataAccess.get("SyslogCollectors",(Criteria) null);
                  if(!(dObj.isEmpty())){
                        Row row = null;
                        Iterator itr = dObj.getRows("SyslogCollectors");
                        while(itr.hasNext()){
                               row = (Row)itr.next();
                               sysLogPort = (Long) row.get("PORT");
                               sysLogList.add(sysLogPort);
                        }
                  }
                  DataObject newDObj = new WritableDataObject();
                  Iterator iter = props.keySet().iterator();
                  while(iter.hasNext())
                  {
                          name = (String) iter.next();
                          sysLogPort = Long.valueOf(props.getProperty(name));
                          if(!sysLogList.contains(sysLogPort)) {
                                 Row row = new Row("SyslogCollectors");
                                 row.set("PORT",sysLogPort);
                                 row.set("SYSLOGSERVERNAME",name);
                                 newDObj.addRow(row);
                          }
                  }
                  logger.log(Level.SEVERE, "DataObject for newly add syslog port details :: "+newDObj);
                  if(!newDObj.isEmpty()) {
                        DataAccess.add(newDObj);
                  }
           }catch(Exception ex){
                  logger.log(Level.SEVERE, "#### ERROR : ", ex);
           }
    }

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

            Map<String, String> tableVsKeyColumn = new HashMap<String, String>();
            tableVsKeyColumn.put("NCMPollingCriteria", "INSTANCE_ID");
            tableVsKeyColumn.put("NCMApprovalDevicesRQ", "REQUEST_ID");

            for (Map.Entry<String, String> tableMap : tableVsKeyColumn.entrySet()) {
                String tableName = tableMap.getKey();
                String columnName = tableMap.getValue();

                fileName = backupDir + File.separator + "Backup_Tables" + File.separator + tableName + ".xml";
                logger.log(Level.SEVERE, "FileName for Updating QueryID Details :: " + fileName);
                if (new File(fileName).exists()) {
                    XMLDecoder decode = new XMLDecoder(new BufferedInputStream(new FileInputStream(fileName)));
                    List<Properties> list = (List<Properties>) decode.readObject();
                    decode.close();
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
				columnsMap = new HashMap<>();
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
				rs.close(); stmt.close(); conn.close();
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
                		String decryptQuery = "convert(NVARCHAR(4000),decryptbykeyautocert(cert_id('"+ certificationName +"'),NULL, "+sblobColumnName+" )) as " + sblobColumnName;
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
		String colName = null;
		String sblobCol = null;
		// The values come as SQL literal text, with quotes and backslashes doubled; a Row takes
		// plain text, so both are undone below.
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
							value=value.replace("\\\\","\\").replace("''","'");
							insertRow.set(colName,value);

						}
					}
					else
					{
						// Any other table gets its encrypted column as a byte stream, encoded with
						// the platform default charset.
						byte bytearr[] = String.valueOf(val).replace("\\\\","\\").replace("''","'").getBytes();
						InputStream contentStream = new ByteArrayInputStream(bytearr);
						insertRow.set(colName, contentStream);
					}
				}else{
					if(value.equals("DUMMYVALUE"))
					{
						insertRow.set(colName,"");
					}
					else{
						value=value.replace("\\\\","\\").replace("''","'");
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
					// SQL Server's "1" is true as well
					insertRow.set(colName, Boolean.valueOf(value.equals("true") || value.equals("1")));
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

    /*
     * Supports moving NCM data by backing up and restoring table data. It splits #NCM#-separated row
     * dumps into column values ready for SQL literals, and reads SNMP credential and template rows
     * into lists of Properties. It also restores XML dumps into the database and zips, unzips and
     * copies backup folders. Shared static state (backupDir and isMSSQLDB) decides where backups and
     * archives go and how template columns are read, and every error is sent to the logger field. Most
     * helpers log and swallow failures and return null, empty, false or a partial list, so callers
     * must check the results rather than expect exceptions.
     */
    /**
     * Loads one XML dump into the database. A file of length zero is skipped (File.length also
     * reports zero for a missing file); otherwise the parsed DataObject is added through
     * DataAccess.add. Any failure is only logged, so the caller cannot tell a skipped or failed
     * file from a restored one.
     */
    void restoreXML2DOConverter(String fileName){
        try {
            File file = new File(fileName);
            logger.log(Level.WARNING, "Restore XML2DO FileName :: {0} ", file);
            if (file.length() > 0) {
                DataObject dataObject = Xml2DoConverter.transform(fileName);
                DataAccess.add(dataObject);
            }
        } catch (Exception ex) {
            logger.log(Level.WARNING, "Exception occured while restoring SCHAR table data :: FileName=" + fileName, ex);
        }
    }

    /**
     * Turns one #NCM#-separated row into values ready for single-quoted SQL literals. Each single
     * quote is doubled. Escapes are rewritten: \n and \r become a real newline and carriage
     * return, \| becomes a bare pipe, and \N, \\, \L and \C are kept as both characters. Any other
     * escaped character vanishes together with its backslash, as does a lone trailing backslash.
     * Example: the token a\nb's yields a, newline, b''s.
     */
    private static String[] getColumnValues(String row) {
        StringBuilder sb = new StringBuilder();
        ArrayList list = new ArrayList();
        ArrayList tokensList;
        tokensList = getTokens(row);
        for (int i = 0; i < tokensList.size(); i++) {
            String colData = (String) tokensList.get(i);
            // The empty-column placeholder from getTokens passes through untouched, so a real
            // value equal to DUMMYVALUE cannot be told apart from an empty column.
            if (colData.equals("DUMMYVALUE")) {
                sb.append("DUMMYVALUE");
            } else {
            for (int j = 0; j < colData.length(); j++) {
                    char c = colData.charAt(j);
                    if (c == '\\') {
                        if (j + 1 < colData.length()) {
                            j += 1;
                            char next = colData.charAt(j);
                            if (next == 'n') {
                                sb.append("\n");
                            } else if (next == 'r') {
                                sb.append(("\r"));
                            } else if ((next == 'N') || next == '\\' || next == 'L' || next == 'C') {
                                sb.append(c).append(next);
                            } else if (next == '|') {
                                sb.append(next);
                            }
                        }

                    } else if (c == '\'') {
                        sb.append("''");
                    } else {
                        sb.append(c);
                    }
                }
            }
            list.add(sb.toString());
            // The builder is reused for every column, so it must be cleared before the next token.
            sb.setLength(0);
        }

        String[] columns = new String[list.size()];
        return (String[]) list.toArray(columns);
    }

    /**
     * Variant of getColumnValues that keeps every backslash as data. All backslashes are doubled
     * first, so the loop below only ever sees backslash pairs and copies them, and the \n, \r and
     * \| branches can never fire. The net result is the token with backslashes and single quotes
     * both doubled, e.g. C:\dir's becomes C:\\dir''s.
     */
    private static String[] getColumnValuesWithEscape(String row) {
        StringBuilder sb = new StringBuilder();
        ArrayList list = new ArrayList();
        ArrayList tokensList;
        tokensList = getTokens(row);
        for (int i = 0; i < tokensList.size(); i++) {
            String colData = (String) tokensList.get(i);
            // Doubling happens before the placeholder test, which still matches because DUMMYVALUE
            // contains no backslash.
            colData = colData.replace("\\", "\\\\");
            if (colData.equals("DUMMYVALUE")) {
                sb.append("DUMMYVALUE");
            } else {
            for (int j = 0; j < colData.length(); j++) {
                    char c = colData.charAt(j);
                    if (c == '\\') {
                        if (j + 1 < colData.length()) {
                            j += 1;
                            char next = colData.charAt(j);
                            if (next == 'n') {
                                sb.append("\n");
                            } else if (next == 'r') {
                                sb.append(("\r"));
                            } else if ((next == 'N') || next == '\\') {

                                sb.append(c).append(next);
                            } else if (next == '|') {
                                sb.append(next);
                            }
                        }

                    } else if (c == '\'') {
                        sb.append("''");
                    } else {
                        sb.append(c);
                    }
                }
            }
            list.add(sb.toString());
            sb.setLength(0);
        }

        String[] columns = new String[list.size()];
        return (String[]) list.toArray(columns);
    }

    // Splits a row on the "#NCM#" column separator; empty columns become "DUMMYVALUE".
    private static ArrayList getTokens(String orgString) {
        // Every column, the last one included, must be followed by the separator. Once none is
        // left, indexOf returns -1, substring throws, and the catch below returns the tokens
        // gathered so far, dropping any trailing text. Example: " a#NCM##NCM#b#NCM# " gives a,
        // DUMMYVALUE, b.
        String tempStr;
        ArrayList tokensList = new ArrayList();

        int startIndex = 0;
        try {
            // Only the outer ends are trimmed here. Each token is trimmed separately when stored,
            // so a whitespace-only column becomes an empty string, not DUMMYVALUE.
            orgString = orgString.trim();
            while (orgString.length() > 0) {
                int endIndex = orgString.indexOf("#NCM#");
                tempStr = orgString.substring(startIndex, endIndex);
                // Five is the length of "#NCM#", so the remainder starts just after the separator.
                orgString = orgString.substring(endIndex + 5);
                if (tempStr.equals("")) {
                    tempStr = "DUMMYVALUE";
                }
                tokensList.add(tempStr.trim());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tokensList;
    }
    
     public Statement createStatement(Connection connection) throws SQLException{
        return connection.createStatement();
    }

    /**
     * Returns backupDir followed by Backup_Tables and a trailing separator, so callers can append
     * a file name directly. The folder and any missing parents are created on first use, and a
     * failed mkdirs is not reported.
     */
    String getBackupFolderName() throws Exception {
        String bkpFolder = backupDir + File.separator + "Backup_Tables" + File.separator;
        File destDir = new File(bkpFolder);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        return bkpFolder;
    }
    
    /**
     * Reads the whole stream into memory, then decodes it line by line; any failure is logged and
     * yields an empty string. A null from getByteArrayFromStream also lands in the catch, because
     * the byte-array stream is then built from null.
     */
    private String getSBLOBStringContent(InputStream stream) {
        String data = "";
        try {
            byte[] currentVerContents = getByteArrayFromStream(stream);
            InputStream contentStream = new ByteArrayInputStream(currentVerContents);
            data = streamDataToString(contentStream);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "#### ERROR : ", ex);
        }
        return data;
    }
    
    /**
     * Decodes with the platform default charset and rebuilds the text line by line. Both \r\n and
     * \n endings become the platform line separator, and a separator is always appended after the
     * last line, even if the source had none.
     */
    private String streamDataToString(InputStream stream) throws IOException{
        StringBuilder sb = new StringBuilder();
        LineNumberReader reader = new LineNumberReader(new InputStreamReader(stream));
        String line = "";
        while ((line = reader.readLine()) != null) {
            sb.append(line);
            sb.append(System.getProperty("line.separator"));
        }
        reader.close();
        return sb.toString();
    }
    
    /**
     * Copies the stream in 2048-byte chunks until read returns -1. The caller's stream is closed
     * too, because closing the BufferedInputStream closes the stream it wraps. On a read error the
     * error is logged and null is returned instead of the partial bytes.
     */
    public byte[] getByteArrayFromStream(InputStream is) throws IOException {
        byte[] bytes = null;
        BufferedInputStream bis = null;
        ByteArrayOutputStream bos = null;
        try {
            bis = new BufferedInputStream(is, 2048);
            bos = new ByteArrayOutputStream(2048);
            int bytesRead = 0;
            byte[] readBytes = new byte[2048];
            do {
                bytesRead = bis.read(readBytes);
                if (bytesRead > 0) {
                    bos.write(readBytes, 0, bytesRead);
                }
            } while (bytesRead != -1);
            bytes = bos.toByteArray();
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "#### ERROR : ", ex);
        } finally {
            closeOutputStream(bos);
            closeInputStream(bis);
        }
        return bytes;
    }
    
    /**
     * Close failures are only logged; a null stream raises an exception inside the try and is
     * logged the same way.
     */
    private void closeOutputStream(OutputStream out) {
        try {
            out.close();
        } catch(Exception e) {
            logger.log(Level.SEVERE, "#### ERROR : ",e );
        }
    }
    
    private void closeInputStream(InputStream in) {
        try {
            in.close();
        } catch(Exception e) {
            logger.log(Level.SEVERE, "#### ERROR : ",e );
        }
    }
    
    /**
     * Reports whether update_conf.xml exists under homeDir/ncm/conf; only its presence is checked,
     * not its content.
     */
    public boolean checkWhetherIsPlugin(String homeDir) {
        String path = homeDir +  File.separator + "ncm" + File.separator +  "conf" + File.separator + "update_conf.xml";
        try {
            File updateConfFile = new File(path);
            if(!updateConfFile.exists()) {
                return false;
            }
        } catch(Exception ex) {
            logger.log(Level.INFO, "Exception occured while check plugin or not ", ex);
            return false;
        }
        return true;
    }
    
    /**
     * Zips every regular file under dirName into backupDir/<folder name>.zip and returns false
     * only if writing the archive throws. A missing or unreadable folder is logged inside
     * getAllFiles and leaves the list empty, so an archive with no entries is written and true is
     * still returned.
     */
    public boolean createZipFile(String dirName) {
        List<File> fileList = new ArrayList<File>();
        boolean isSuccess = false;
        try {
            getAllFiles(new File(dirName), fileList);
            writeZipFile(new File(dirName), fileList);
            isSuccess = true;
        } catch(Exception ex) {
            logger.log(Level.SEVERE, "#### ERROR : ", ex);
        }
        return isSuccess;
    }
    
    /**
     * Depth-first walk that adds directories as well as files; each directory is listed right
     * after it is added, so its contents follow it in the list.
     */
    private void getAllFiles(File dir, List<File> fileList) {
        try {
            File[] files = dir.listFiles();
            for (File file : files) {
                fileList.add(file);
                if (file.isDirectory()) {
                    getAllFiles(file, fileList);
                }
            }
        } catch(Exception e) {
            logger.log(Level.SEVERE, "#### ERROR : ", e);
        }
    }

    private void writeZipFile(File directoryToZip, List<File> fileList) throws Exception {
        // The archive is named after the zipped folder's last path component, and an existing
        // archive of that name is overwritten. The file list was gathered before this point, so
        // the new archive is never added to itself.
        String zipFileName = backupDir + File.separator + directoryToZip.getName() + ".zip";
        FileOutputStream  fos = null;
        try {
            fos = new FileOutputStream(zipFileName);
            ZipOutputStream zos = new ZipOutputStream(fos);
            for (File file : fileList) {
                // Directories are skipped, so empty folders do not appear in the archive; folders
                // that hold files are rebuilt from the entry paths.
                if (!file.isDirectory()) {
                    addToZip(directoryToZip, file, zos);
                }
            }
            // Closing the zip stream writes the archive's central directory, so it must happen
            // before the underlying file stream is closed in the finally block.
            zos.close();
        } catch(Exception e) {
            throw e;
        } finally { 
            if (fos != null) {
                fos.close();
            }
        }
    }

    private void addToZip(File directoryToZip, File file, ZipOutputStream zos) throws Exception {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // The entry name is the file's canonical path with the folder's canonical path and the
            // following separator removed. Example: folder /b/Backup_Tables and file
            // /b/Backup_Tables/x/t.xml give x/t.xml. Both sides are canonicalised so the prefix
            // lengths match even when dirName was relative.
            String zipFilePath = file.getCanonicalPath().substring(directoryToZip.getCanonicalPath().length() + 1,
                    file.getCanonicalPath().length());
            ZipEntry zipEntry = new ZipEntry(zipFilePath);
            zos.putNextEntry(zipEntry);

            byte[] bytes = new byte[1024];
            int length;
            // read returns 0 only for an empty buffer, so with this 1024-byte buffer the loop ends
            // at -1, the end of the file.
            while ((length = fis.read(bytes)) >= 0) {
                zos.write(bytes, 0, length);
            }
            zos.closeEntry();
        } catch(Exception ex) {
            throw ex;
        } finally {
            fis.close();
        }
    }
    
    /**
     * Extracts every entry of the archive under destDirectory. Only the last folder level of
     * destDirectory is created, so its parent must already exist. The folders of a file entry are
     * made as it is extracted, since writeZipFile stores no directory entries.
     */
    public void unzip(String zipFilePath, String destDirectory) throws Exception {
        File destDir = new File(destDirectory);
        if (!destDir.exists()) {
            destDir.mkdir();
        }
        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath));
        try {
            ZipEntry entry = zipIn.getNextEntry();
            String canonicalDestinationDirPath = destDir.getCanonicalPath();
            while (entry != null) {
                String name = entry.getName();
                File zFile=new File(destDir+File.separator+name);
                String canonicalDestinationFile = zFile.getCanonicalPath();
                // Every entry must resolve, after canonicalisation, to a path strictly inside the
                // destination, so a name such as ../x makes the method throw, leaving entries already
                // written in place. The appended separator stops a sibling like /dest2 from passing a
                // prefix test against /dest.
                if (!canonicalDestinationFile.startsWith(canonicalDestinationDirPath + File.separator)) {
                  throw new Exception("Entry is outside of the target directory: " + entry.getName());
                }
                String filePath = destDirectory + File.separator + entry.getName();
                if (!entry.isDirectory()) {
                    new File(filePath).getParentFile().mkdirs();
                    extractFile(zipIn, filePath);
                } else {
                    File dir = new File(filePath);
                    dir.mkdir();
                }
                zipIn.closeEntry();
                entry = zipIn.getNextEntry();
            }
        } finally {
            zipIn.close();
        }
    }
    
    /**
     * Copies the current entry only, since ZipInputStream.read returns -1 at the end of each entry
     * rather than at the end of the archive. An existing file at filePath is overwritten.
     */
    private void extractFile(ZipInputStream zipIn, String filePath) throws Exception {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(filePath));
            byte[] bytesIn = new byte[BUFFER_SIZE];
            int read = 0;
            while ((read = zipIn.read(bytesIn)) != -1) {
                bos.write(bytesIn, 0, read);
            }
        } catch(Exception ex) {
            throw ex;
        } finally {
            bos.close();
        }
    }
   
    /**
     * Returns the text after the last dot, or an empty string when there is no dot or the only dot
     * is the first character. Examples: a.tar.gz gives gz, .profile gives an empty string, and so
     * does name. with its trailing dot.
     */
    private static String getFileExtension(File file) {
        String fileName = file.getName();
        if(fileName.lastIndexOf(".") != -1 && fileName.lastIndexOf(".") != 0){
          return fileName.substring(fileName.lastIndexOf(".")+1);
        }else{
          return "";
        }
    }
    
    /**
     * Delegates with no file name and in append mode.
     */
    Logger getLogger(String loggerName) {
        return (getLogger(loggerName, null, true));
    }
    
    /**
     * Configures a logger only the first time its name is seen, judged by whether it has any
     * handlers yet. Later calls with the same name return it unchanged and ignore fileName and
     * append. The method is synchronized so two concurrent first calls cannot both attach
     * handlers.
     */
    synchronized Logger getLogger(String loggerName, String fileName, boolean append) {
        Logger logger = null;
        try {
            logger = Logger.getLogger(loggerName);
            int handlers = logger.getHandlers().length;
            if (handlers == 0) {
                // Parent handlers are switched off so records are not printed a second time by the
                // root logger's console handler.
                logger.setUseParentHandlers(false);
                ConsoleHandler consoleHandler = new ConsoleHandler();
                consoleHandler.setLevel(Level.INFO);
                consoleHandler.setFormatter(new ConsoleFormatter());
                logger.addHandler(consoleHandler);
                logger.setLevel(Level.ALL);

                // In append mode the file rotates over up to 10 files of about 10,000,000 bytes
                // each and keeps earlier content. Otherwise the one-argument constructor takes its
                // limit, count and append settings from the logging configuration, which by
                // default means a single file that is overwritten.
                FileHandler fileHandler = append ? new FileHandler(fileName, 10000000, 10, append) : new FileHandler(fileName);
                fileHandler.setLevel(Level.ALL);
                fileHandler.setFormatter(new FileFormatter());
                logger.addHandler(fileHandler);
                logger.setLevel(Level.ALL);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "#### ERROR : ", ex);
        }
        return logger;
    }

    /**
     * Console output is the formatted message followed by any stack trace, with no timestamp or
     * level. The class is non-static so a formatting failure can be reported through the outer
     * logger.
     */
    private class ConsoleFormatter extends Formatter {

        @Override
        public String format(LogRecord rec) {

            StringBuffer message = new StringBuffer();
            message.append(formatMessage(rec));
            if (rec.getThrown() != null) {
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    rec.getThrown().printStackTrace(pw);
                    pw.close();
                    message.append(sw.toString());
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Exception writing log to console.", ex);
                }
            }

            message.append(System.getProperty("line.separator"));
            return message.toString();
        }
    }

    /**
     * Each record starts with [MM-dd-yyyy]|[HH:mm:ss:SSS]|[LEVEL] : before the message and any
     * stack trace. Date and time come from two separate clock reads at formatting time, not from
     * the record's own timestamp.
     */
    private class FileFormatter extends Formatter {

        @Override
        public String format(LogRecord rec) {

            StringBuffer message = new StringBuffer();
            message.append("[" + getFormattedDate() + "]|[" + getFormattedTime() + "]|[" + rec.getLevel().toString() + "] : ");
            message.append(formatMessage(rec));
            if (rec.getThrown() != null) {
                try {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    rec.getThrown().printStackTrace(pw);
                    pw.close();
                    message.append(sw.toString());
                } catch (Exception ex) {
                    logger.log(Level.WARNING, "Exception writing log to file.", ex);
                }
            }

            message.append(System.getProperty("line.separator"));
            return message.toString();
        }
    }

    /**
     * A new SimpleDateFormat is made on every call because that class keeps mutable state and must
     * not be shared between threads.
     */
    String getFormattedDate() {
        SimpleDateFormat date = new SimpleDateFormat("MM-dd-yyyy");
        return date.format(new Date());
    }

    String getFormattedTime() {
        SimpleDateFormat time = new SimpleDateFormat("HH:mm:ss:SSS");
        return time.format(new Date());
    }

  /**
   * Recursively copies a single file or a whole tree from src to dest, overwriting files that
   * already exist. Directories are created one level at a time as the recursion descends.
   */
  void copyFolder(File src, File dest) throws IOException {
    if (src.isDirectory()) {
        if (!dest.exists()) {
            dest.mkdir();
        }
        String[] files = src.list();
        for (String file : files) {
            File srcFile = new File(src, file);
            File destFile = new File(dest, file);
            copyFolder(srcFile, destFile);
        }
    } else {
        InputStream in = new FileInputStream(src);
        // Called before the output stream is opened, since FileOutputStream fails when dest's
        // parent folder is missing; the source is already open at this point.
        CommonUtil.createAllSubDirectories(dest.toString());
        OutputStream out = new FileOutputStream(dest);
        try {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "#### ERROR : ", ex);
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }
  }

    /**
     * Runs the given query and maps each row to a Properties credential. The query must return
     * profilename, snmpversion, readcommunity and writecommunity, plus username, authpwd, privpwd,
     * contextname, authprotocol and privprotocol for version 3 rows. Any failure is logged and the
     * rows mapped so far are returned.
     */
    List<Properties> getSNMPCredDetails(String query) {
        List<Properties> list = new ArrayList<Properties>();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            stmt = createStatement(conn);
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                Properties prop = new Properties();
                // Every credential name gets the NCM_CRED_ prefix, e.g. a profile named core
                // becomes NCM_CRED_core.
                String credentialName = "NCM_CRED_" + rs.getString("profilename");
                String version = "";
                String type = "";
                int snmpVersion = rs.getInt("snmpversion");
                // Only 3 selects v3; any other value, including a SQL NULL that getInt reads as 0,
                // is treated as v1/v2.
                if(snmpVersion == 3) {
                    version = "v3";
                    type = "SNMP v3";
                    // Properties rejects null values, so each nullable string column falls back to
                    // an empty string.
                    prop.setProperty("authPwd",  (rs.getString("authpwd") != null) ? rs.getString("authpwd") : "");
                    prop.setProperty("username", (rs.getString("username") != null) ? rs.getString("username") : "");
                    prop.setProperty("contextname", (rs.getString("contextname") != null) ?  rs.getString("contextname"): "");
                    prop.setProperty("privPwd", (rs.getString("privpwd") != null) ?  rs.getString("privpwd") : "");
                    // getObject is checked first because getInt returns 0 for SQL NULL. A NULL
                    // protocol is stored as None, and an unknown code also becomes None through
                    // AuthProtocol.valueOf. Example: 22 gives SHA.
                    if(rs.getObject("authprotocol") != null) {
                        prop.setProperty("authProtocol", AuthProtocol.valueOf(rs.getInt("authprotocol")).toString());
                    } else {
                        prop.setProperty("authProtocol", "None");
                    }
                    if(rs.getObject("privprotocol") != null) {
                        prop.setProperty("privProtocol", AuthProtocol.valueOf(rs.getInt("privprotocol")).toString());
                    } else {
                        prop.setProperty("privProtocol", "None");
                    }
                } else {
                    version = "v1/v2";
                    type = "SNMP v1/v2";
                }
                prop.setProperty("credentialName", credentialName);
                prop.setProperty("version", version);
                prop.setProperty("credentialType", type);
                // Missing communities default to public for reads and private for writes.
                prop.setProperty("readCommunity", (rs.getString("readcommunity") != null) ? rs.getString("readcommunity") : "public");
                prop.setProperty("writeCommunity",(rs.getString("writecommunity") != null) ? rs.getString("writecommunity") : "private");
                prop.setProperty("port", "161");
                prop.setProperty("timeout", "161");
                prop.setProperty("retries", "0");
                prop.setProperty("update", "false");
                prop.setProperty("description", "-");
                list.add(prop);
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "#### ERROR : ", ex);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {
            }
        }
        return list;
    }

    /**
     * Maps the numeric codes read from the authprotocol and privprotocol columns to names; the
     * same enum serves authentication codes (MD5, SHA) and privacy codes (DES, AES_128).
     */
    public enum AuthProtocol {
        None(20),
        MD5(21),
        SHA(22),
        DES(50),
        AES_128(49)
        ;

        private final int code;

        AuthProtocol(int code) {
            this.code = code;
        }

        /**
         * Linear scan over the constants; a code with no match, such as 0, returns None rather
         * than throwing. This overload sits beside the built-in valueOf(String) of every enum,
         * which still looks up constants by name.
         */
        public static AuthProtocol valueOf(int code) {
            for (AuthProtocol au : AuthProtocol.values()) {
                if (au.getValue() == code) {
                    return au;
                }
            }
            return None;
        }

        public int getValue() {
            return code;
        }
    }

    /**
     * Runs the given query and maps each template row to a Properties object holding template_id,
     * template_name, template_type, owner_name, last_modified_time, description, backup_enabled
     * and template_contents. Errors are logged and the rows mapped so far are returned.
     */
    List<Properties> doBackupNCMTemplateTableDetails(String query) {
        List<Properties> list = new ArrayList<Properties>();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = getConnection();
            stmt = createStatement(conn);
            rs = stmt.executeQuery(query);
            while (rs.next()) {
                Properties prop = new Properties();
                // getInt reads a SQL NULL id as 0, so it is stored as "0".
                String template_id = String.valueOf(rs.getInt("template_id"));
                String template_name = rs.getString("template_name");
                String template_type = rs.getString("template_type");
                String owner_name = rs.getString("owner_name");
                String last_modified_time = rs.getString("last_modified_time");
                String description = rs.getString("description");
                String backup_enabled = rs.getString("backup_enabled");
                String template_contents = null;
                // Only t, true and 1 count as enabled, so a stored t becomes 1 here or true in the
                // other branch, while anything else, including TRUE, counts as disabled. For MSSQL
                // the contents come from a Blob decoded to text; otherwise they are read directly
                // as a string.
                if (isMSSQLDB) {
                    backup_enabled = (backup_enabled.equals("t") || backup_enabled.equals("true") || backup_enabled.equals("1")) ? "1" : "0";
                    Blob blob = rs.getBlob("template_contents");
                    if(blob != null) {
                        template_contents = getSBLOBStringContent(blob.getBinaryStream());
                    }
                } else {
                    backup_enabled = (backup_enabled.equals("t") || backup_enabled.equals("true") || backup_enabled.equals("1")) ? "true" : "false";
                    template_contents = rs.getString("template_contents");
                }
                prop.setProperty("template_id", template_id);
                prop.setProperty("template_name", template_name);
                prop.setProperty("template_type", template_type);
                prop.setProperty("owner_name", owner_name);
                // These three columns are skipped when NULL. Properties rejects null values, so a
                // NULL in any other column set here (or a NULL backup_enabled above) ends the loop
                // through the catch, and the rows gathered so far are returned.
                if(last_modified_time != null) {
                    prop.setProperty("last_modified_time", last_modified_time);
                }
                if(description != null) {
                    prop.setProperty("description", description);
                }
                prop.setProperty("backup_enabled", backup_enabled);
                if(template_contents != null) {
                    prop.setProperty("template_contents", template_contents);
                }
                list.add(prop);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured while creating NCMTemplate XML File ::: ", ex);
        } finally {
            try {
                if (stmt != null) {
                    stmt.close();
                }
                if (rs != null) {
                    rs.close();
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (Exception e) {

            }
        }
        return list;
    }

    /*
     * Reads NCM data through raw JDBC and the persistence layer and reshapes it for migration. Query
     * results become lists of Properties, keyed either by upper-case column name or by fixed user
     * fields. Stored criteria rows and their logical representation string are rebuilt into Criteria
     * objects plus operator maps. doFrameDetailsIntoXML turns those into device-group Properties and
     * writes them to an XML file under backupDir. doUpdateSeqGenStateValues moves each generator's
     * batch end past the current column maximum for every table in tablesSet. The static isPlugin flag
     * maps the Resources table to NCMDevices and changes the type in which selected device IDs are
     * read.
     */
    /**
     * Runs any SELECT and returns one Properties per row, so callers get the data without tying to
     * a table layout. A failure is logged and the rows gathered so far are returned, so the result
     * is never null but may be partial.
     */
    List<Properties> doBackupDetailsIntoXML(String query)
    {
        List<Properties> list = new ArrayList<Properties>();
        Connection conn=null;
        Statement stmt=null;
        ResultSet rs=null;
        try
        {
            conn = this.getConnection();
            stmt =this.createStatement(conn);
            rs = stmt.executeQuery(query);
            ResultSetMetaData rsmd =rs.getMetaData();
            int size =rsmd.getColumnCount();
            while(rs.next())
            {
                Properties props =new Properties();

                for(int i=1; i<size+1; i++)
                {
                    // Keys are upper-cased so readers can use one spelling whatever case the
                    // database reports.
                    String colName = rsmd.getColumnName(i).toUpperCase();
                    Object val = rs.getObject(i);
                    // Properties is a Hashtable and rejects null values, so SQL NULL is stored as
                    // an empty string; readers cannot tell NULL from an empty column.
                    if(val != null)
                        props.put(colName,String.valueOf(val));
                    else
                        props.put(colName,"");  
                }
                list.add(props);
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"#### ERROR : ",ex);
        }
        finally
        {
            try
            {
                if(rs!=null) {rs.close();} 
                if(stmt != null) {stmt.close();}
                if(conn != null) {conn.close();}
            }
            catch(Exception ex){
                logger.log(Level.SEVERE,"#### ERROR : ",ex);
            }
        }
        return list;
    }
    
    /**
     * The query must return the columns name, emailID, role, password, salt, deviceGroup, domain
     * and devices. These are renamed to the keys userName, email, group, password, salt,
     * ncmdevicegroups, domain and ncmdevices. A null name, role, password or salt makes
     * setProperty throw; the exception is logged and only the users read before that row are
     * returned.
     */
    List<Properties> getUserDetails(String query)
    {
        List<Properties> list = new ArrayList<Properties>();
        Connection conn=null;
        Statement stmt=null;
        ResultSet rs=null;
        try
        {
            conn = this.getConnection();
            stmt =this.createStatement(conn);
            rs = stmt.executeQuery(query);
            while(rs.next())
            {
                Properties prop = new Properties();

                String name = rs.getString("name");
                String emailID = rs.getString("emailID");
                String role = rs.getString("role");
                String password = rs.getString("password");
                String salt = rs.getString("salt");
                
                prop.setProperty("userName",name);
                if(emailID!=null)
                    prop.setProperty("email",emailID);
                prop.setProperty("group",role);
                prop.setProperty("password",password);
                prop.setProperty("salt",salt);
                
                String deviceGrp = null;
                String devices = null;
                String domain = null;
                
                // The optional columns are assigned inside the test, so a NULL value leaves its
                // key absent rather than set to empty.
                if((deviceGrp = rs.getString("deviceGroup"))!=null)
                {
                    prop.setProperty("ncmdevicegroups",deviceGrp);
                }
                if((domain = rs.getString("domain"))!=null)
                {
                    prop.setProperty("domain",domain);
                }
                if((devices = rs.getString("devices"))!=null)
                {
                    prop.setProperty("ncmdevices",devices);
                }
                list.add(prop);
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"#### ERROR : ",ex);
        }
        finally
        {
            // Failures while closing are ignored, so the user list is still returned.
            try
            {
                if(stmt != null) {stmt.close();}
                if(rs!=null) {rs.close();}                
                if(conn != null) {conn.close();}
            }
            catch(Exception e){
            }
        }
        return list;
    }
    
    /**
     * For each generated column of each table in tablesSet, sets the generator's CURRENTBATCHEND
     * to the next multiple of 300 above the column's current maximum, so newly generated values do
     * not collide with migrated rows. Example: max 1234 gives 1234/300 = 4, plus 1 = 5, times 300
     * = 1500; max 300 gives 600, so the result is always strictly above the maximum. Any exception
     * is logged and stops the remaining tables.
     */
    public void doUpdateSeqGenStateValues()
    {
        Long defaultBatchSize = 300L;
        Long multiplier = 0L;
        Long batchEnd = -1L;
        try
        {
            if(!tablesSet.isEmpty())
            {
                // A null criteria loads every SeqGenState row into memory, so
                // setCurrentBatchEndValue can find an existing row or add a new one without
                // further queries.
                DataObject sequences = DataAccess.get("SeqGenState", (Criteria)null);
                for(String tableName:tablesSet)
                {
                    if(isPlugin)
                    {
                        // The name is swapped before the metadata lookup, so the definition, the
                        // MAX query and the log line all use NCMDevices.
                        tableName = tableName.equalsIgnoreCase("Resources")?"NCMDevices":tableName;
                    }
                    TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
                    // Tables without metadata are skipped, but the update below still runs for
                    // them.
                    if(td != null)
                    {
                        List colNames = td.getColumnNames();
                        if(!colNames.isEmpty())
                        {
                            Iterator colIterator = colNames.iterator();
                            while(colIterator.hasNext())
                            {
                                ColumnDefinition cd = td.getColumnDefinitionByName((String)colIterator.next());
                                UniqueValueGeneration uvg = cd.getUniqueValueGeneration();
                                // Only columns with a unique value generator have a sequence to
                                // advance.
                                if(uvg != null)
                                {
                                    Object maxObj = this.getMaxValue(tableName,cd.getColumnName());
                                    if(maxObj!=null)
                                    {
                                        // The value is parsed from its string form, so any integer
                                        // type the driver returns is accepted. A fractional value
                                        // throws, and the outer catch ends the whole run.
                                        Long maxVal = Long.valueOf(maxObj.toString());
                                        // A null or non-positive maximum, such as an empty table,
                                        // leaves the generator as it is.
                                        if(maxVal>0)
                                        {
                                            // round the current maximum up to the next batch boundary
                                            multiplier = (maxVal/defaultBatchSize);
                                            multiplier += 1;
                                            batchEnd = multiplier * defaultBatchSize;
                                            this.setCurrentBatchEndValue(uvg.getGeneratorName(),batchEnd,sequences);
                                            logger.log(Level.INFO,"SEQGENSTATE UPDATE: TableName = " + tableName 
                                                    + " SeqGenGenName = " + uvg.getGeneratorName() 
                                                    + " MaxValue = " + maxVal + " UpdateVal = " +  batchEnd);

                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Runs once per table and writes every change made so far, so tables handled
                    // before a later failure are already saved.
                    DataAccess.update(sequences);
                }
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"#### ERROR : ",ex);
        }
    }

    
    /**
     * Builds SELECT MAX(colName) FROM tabName with SelectQuery and returns the first column of the
     * last row read. It returns null when the query fails (logged) or yields nothing. Errors while
     * closing the DataSet or connection are thrown to the caller.
     */
    private Object getMaxValue(String tabName, String colName) throws SQLException
    {
        RelationalAPI relapi =RelationalAPI.getInstance();
        Connection conn=null;
        DataSet ds=null;
        Object maxVal = null;
        try
        {
            Table table = Table.getTable(tabName);
            SelectQuery sq = new SelectQueryImpl(table);
            sq.addSelectColumn(Column.getColumn(table.getTableName(),colName).maximum());
            conn = relapi.getConnection();
            ds = relapi.executeQuery(sq,conn);
            while(ds.next())
            {
                maxVal = ds.getValue(1);
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"#### ERROR : ",ex);
        }
        finally
        {
            if(ds !=null)
            {
                ds.close();
            }
            if(conn != null)
            {
                conn.close();
            }
        }
        return maxVal;
    }
    /**
     * Changes only the in-memory DataObject; nothing is saved until DataAccess.update runs on it.
     * The row is found by an exact SEQNAME match (comparator 0). An existing row gets the new
     * CURRENTBATCHEND, otherwise a new row is added, and a batchEnd of 0 changes nothing.
     */
    private void setCurrentBatchEndValue(String seqName, Long batchEnd, DataObject sequences) throws Exception
    {
        Row sequenceEntry = sequences.getRow("SeqGenState",new Criteria(Column.getColumn("SeqGenState","SEQNAME"),seqName,0));
        if(batchEnd.longValue() != 0)
        {
            if(sequenceEntry != null )
            {
                sequenceEntry.set("CURRENTBATCHEND",batchEnd);
                sequences.updateRow(sequenceEntry);
            }
            else
            {
                sequenceEntry = new Row("SeqGenState");
                sequenceEntry.set("SEQNAME",seqName);
                sequenceEntry.set("CURRENTBATCHEND",batchEnd);
                sequences.addRow(sequenceEntry);
            }
        }
    }
    
    /**
     * Rebuilds a stored criteria expression. The rows must return logicalrepresentation,
     * columnname, relationalcriteriaid, tablealias, comparator and value. The logical string, such
     * as "(1&(2|3))", names criteria by id and links them with & and |. On success, queryContents
     * receives DeviceByCriteria, CRITERIA_MAP (key to Criteria) and LOGICAL_OPERATOR_MAP (key to
     * "and"/"or"). When no usable rows exist or an error is logged, nothing is put.
     */
    private void getCriteriaInformationMap(HashMap queryContents,String query)
    {
        ResultSet rs=null;
        Statement stmt=null;
        Connection conn=null;
        String lRepresent = null;
        String parseStr = "";
        String logicalColumn = null;
        String colName = null;
        String crColumn = null;
        String value = null;
        String logicalOp = null;
        String comp = null;
        String tabName = null;
        Long relID = -1L;
        LinkedHashMap criteriaMap= new LinkedHashMap();
        LinkedHashMap logicalMap= new LinkedHashMap();
        boolean deviceByCriteria = true;
        try
        {
            conn = this.getConnection();
            stmt = this.createStatement(conn);
            rs = stmt.executeQuery(query);
            Map tempMap = new HashMap();
            while(rs.next())
            {
                if(lRepresent == null)
                {
                    // The logical representation is taken from the first row only, so all rows are
                    // expected to carry the same one.
                    lRepresent = rs.getString("logicalrepresentation");
                }
                colName = rs.getString("columnname");
                // ISPRIMARY rows are left out of the map, so any id that refers to one is skipped
                // during the parse.
                if(colName.equals("ISPRIMARY")) continue;
                Long relationalcriteriaid =rs.getLong("relationalcriteriaid");
                Properties prop = new Properties();
                prop.put("tablealias",rs.getString("tablealias"));
                prop.put("columnname",rs.getString("columnname"));
                prop.put("comparator",rs.getInt("comparator"));
                prop.put("value",rs.getString("value"));
                // Keyed by criteria id, so a repeated id keeps only its last row.
                tempMap.put(relationalcriteriaid,prop);
            }
            if(!tempMap.isEmpty())
            {
                // drop the parentheses, then walk the expression from its end
                StringTokenizer tok = new StringTokenizer(lRepresent,"()",true);
                while(tok.hasMoreTokens())
                {
                    String token = tok.nextToken();
                    if(!token.equals("(") && !token.equals(")"))
                    {
                        parseStr += token;
                    }
                }
                // Example: "(1&(2|3))" becomes "1&2|3" after the parentheses are dropped, then
                // "3|2&1" once reversed.
                String reverseStr = new StringBuilder(parseStr.trim()).reverse().toString();

                // Returning the delimiters makes each operator its own token, so the token that
                // follows an id is the operator that came before it in the original expression.
                StringTokenizer operTok = new StringTokenizer(reverseStr,"&|",true);
                while(operTok.hasMoreTokens())
                {
                    logicalOp = operTok.nextToken();
                    if(logicalOp.equals("&") || logicalOp.equals("|"))
                    {
                        continue;
                    }
                    else
                    {
                        // The reversal turned the id's digits around too, so "21" is id 12.
                        relID = Long.valueOf(new StringBuilder(logicalOp).reverse().toString());
                        Properties relProps =(Properties)tempMap.get(relID);
                        if(relProps != null)
                        {
                            crColumn = (String)relProps.get("columnname");
                            // Map keys are the column name plus the current map size, which keeps
                            // repeated columns apart, e.g. NAME0 and NAME1. RESOURCEID is kept
                            // bare so later lookups by that exact key find it.
                            logicalColumn = (crColumn.equals("ISPRIMARY") || crColumn.equals("RESOURCEID") )?crColumn:crColumn+criteriaMap.size();
                            value = (String)relProps.get("value");
                            if(crColumn.equals("RESOURCEID"))
                            {
                                // A RESOURCEID value lists ids separated by "::", which become a
                                // comma list; such a row marks the group as a specific-device
                                // selection rather than one chosen by criteria.
                                value = value.replace("::",",");
                                deviceByCriteria = false;
                            }
                            // An unmapped comparator code returns null, so the next equals throws;
                            // the outer catch logs it and nothing is stored.
                            comp = this.getLogicalComparator((Integer)relProps.get("comparator"));
                            // Example: code 8 on value "5::7" with alias Resources and column
                            // RESOURCEID gives "(NCMDevices.RESOURCEID IN (5,7))". A code-0 value
                            // "abc" gives "(alias.col = 'abc')".
                            if((comp.equals("IN"))||(comp.equals("NOT IN")))
                            {
                                value = "(" + value + ")";
                            }
                            else
                            {
                                value = "'" + value + "'";
                            }
                            StringBuilder criteriaStr = new StringBuilder("(");
                            tabName = (String)relProps.get("tablealias");
                            tabName = tabName.equalsIgnoreCase("Resources")?"NCMDevices":tabName;
                            criteriaStr.append(tabName).append(".").append(crColumn);
                            criteriaStr.append(" ").append(comp).append(" ");
                            criteriaStr.append(value).append(")");
                            Criteria cri = new Criteria(criteriaStr.toString());
                            criteriaMap.put(logicalColumn,cri);
                            // The operator is stored against the criterion it follows in the
                            // reversed string. For "3|2&1", criterion 3 gets "or", 2 gets "and"
                            // and 1 gets none, because it comes first in the original.
                            if(operTok.hasMoreTokens())
                            {
                                logicalOp = operTok.nextToken();
                                logicalOp = logicalOp.equals("&")?"and":"or";
                                logicalMap.put(logicalColumn,logicalOp);
                            }
                        }
                    }
                }
                queryContents.put("DeviceByCriteria",deviceByCriteria);
                queryContents.put("CRITERIA_MAP",criteriaMap);
                queryContents.put("LOGICAL_OPERATOR_MAP",logicalMap);
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"#### ERROR : ",ex);
        }
        finally
        {
            try
            {
                if(rs!=null)
                {
                    rs.close();
                }
                if(stmt!=null)
                {
                    stmt.close();
                }
                if(conn!=null)
                {
                    conn.close();
                }
            }
            catch(Exception e)
            {
            }
            
        }
    }
    /**
     * Converts stored comparator codes to SQL operators: 0 "=", 1 "!=", 2 LIKE, 3 NOT LIKE, 8 IN,
     * 9 NOT IN. Any other code returns null. A null argument fails on unboxing; that is logged and
     * null is returned.
     */
    private String getLogicalComparator(Integer comparator)
    {
        String operator = null;
        try
        {
            switch(comparator)
            {
                case 0:
                    operator = "=";
                    break;
                case 1:
                    operator = "!=";
                    break;
                case 2:
                    operator = "LIKE";
                    break;
                case 3:
                    operator = "NOT LIKE";
                    break;
                case 8:
                    operator = "IN";
                    break;
                case 9:
                    operator = "NOT IN";
                    break;
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"#### ERROR : ",ex);
        }
        return operator;
    }
    
    /**
     * Each map must carry DEVICE_GROUP_NAME, DG_DESCRIPTION, GLOBAL_DEVICE_GROUP, LOGIN_ID,
     * DeviceByCriteria and SelectQueryContents. A missing value makes Properties.put throw, and
     * because that part is outside the try, the exception reaches the caller. The XML is written
     * only when at least one group was framed, and a write failure is only logged.
     */
    private void doFrameDetailsIntoXML(List<Map> ncmDevGrpList) throws Exception
    {
        List<Properties> toReturn = new ArrayList<Properties>();
        for(Map map:ncmDevGrpList)
        {
            Properties prop = new Properties();
            prop.put("DEVICE_GROUP_NAME",map.get("DEVICE_GROUP_NAME"));
            prop.put("DG_DESCRIPTION",map.get("DG_DESCRIPTION"));
            prop.put("GLOBAL_DEVICE_GROUP",map.get("GLOBAL_DEVICE_GROUP"));
            prop.put("LOGIN_ID",map.get("LOGIN_ID"));
            if((Boolean)map.get("DeviceByCriteria"))
            {
                prop.put("ComponentSelection","DeviceByCriteria");
                HashMap queryContents = (HashMap)map.get("SelectQueryContents");
                LinkedHashMap criteriaMap = (LinkedHashMap)queryContents.get("CRITERIA_MAP");
                LinkedHashMap logicalOperatorMap = (LinkedHashMap)queryContents.get("LOGICAL_OPERATOR_MAP");
                LinkedList list = new LinkedList();
                Iterator itr = criteriaMap.keySet().iterator();
                while(itr.hasNext())
                {
                    list.add(itr.next());
                }
                List<Properties> criteriaList = new ArrayList<Properties>();
                Object key = null;
                // Keys are visited in reverse insertion order. The parse inserted them while
                // walking the reversed expression, so this restores the original left-to-right
                // order. For "1&2|3", the keys come out as 1, 2, 3, and each entry's Comparator
                // names the operator that joins it to the one before.
                for(int i= list.size()-1;i>=0;i--)
                {
                    key = list.get(i);
                    Criteria cri = (Criteria)criteriaMap.get(key);
                    String columnName = cri.getColumn().getColumnName();
                    String logicalCri = (String)logicalOperatorMap.get(key);
                    criteriaList.addAll(makeCriteriaList(columnName,logicalCri,cri.getComparator(),cri.getValue()));
                }
                prop.put("CRITERIA_LIST",criteriaList);
            }
            else
            {
                prop.put("ComponentSelection","SpecificDeviceCriteria");
                HashMap queryContents = (HashMap)map.get("SelectQueryContents");
                LinkedHashMap criteriaMap = (LinkedHashMap)queryContents.get("CRITERIA_MAP");
                // The cast depends on the flag: String[] in plugin mode and long[] otherwise. A
                // value of the other type fails with ClassCastException, which goes to the caller.
                if(isPlugin)
                {
                    Criteria cri = (Criteria)criteriaMap.get("RESOURCEID");
                    String[] resArr = (String[])cri.getValue();
                    List<String> devicesList = new ArrayList<String>();
                    Collections.addAll(devicesList,resArr);
                    prop.put("SELECTEDDEVICES",devicesList);
                }
                else
                {
                    long[] resArr = (long[])((Criteria)criteriaMap.get("RESOURCEID")).getValue();
                    List<String> devicesList = new ArrayList<String>();
                    for(int i=0;i<resArr.length;i++)
                    {
                        devicesList.add(String.valueOf(resArr[i]));
                    }
                    prop.put("SELECTEDDEVICES",devicesList);
                }
            }
            toReturn.add(prop);
        }
        try
        {
            if(!toReturn.isEmpty())
            {
                // The file name is fixed, so each run replaces the previous device-group XML.
                String xmlFilePath =backupDir + File.separator + "Backup_Tables" + File.separator + "NCMDeviceGroupDetails.xml";
                this.createXMLEncode(xmlFilePath,toReturn);
            }
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"#### ERROR : ",ex);
        }
    }
    /**
     * Converts one Criteria into the form the XML uses. Code 0 becomes EQUAL and code 1 NOT_EQUAL,
     * with the value unchanged. Code 3 becomes NOT_LIKE with the first and last characters removed
     * when the value is longer than 2. For code 2, "*" wildcards pick the condition: "*abc*" gives
     * LIKE abc, "*abc" gives ENDS_WITH abc and "abc*" gives STARTS_WITH abc. A code-2 value
     * without "*", or any other code, keeps only Field and Comparator. A failure while filling the
     * entry is logged and returns an empty list.
     */
    private List<Properties> makeCriteriaList(String columnName,String logicalOperator,int operator,Object value)
    {
        List<Properties> toReturn = new ArrayList<Properties>();
        try
        {
            Properties criteria = new Properties();
            criteria.put("Field",columnName);
            if(logicalOperator != null)
            {
                criteria.put("Comparator",logicalOperator);
            }
            if(operator == 0)
            {
                criteria.put("Condition","EQUAL");
                criteria.put("Value",value);

            }
            else if(operator == 1)
            {
                criteria.put("Condition","NOT_EQUAL");
                criteria.put("Value",value);
            }
            else if(operator == 3)
            {
                criteria.put("Condition","NOT_LIKE");
                String val = String.valueOf(value);
                if(val.length()>2)
                {
                    // Example: "*abc*" is stored as "abc"; "ab" stays as it is.
                    criteria.put("Value",val.substring(1,val.length()-1));
                }
                else
                {
                    criteria.put("Value",val);
                }

            }
            else if(operator == 2)
            {
                String val = String.valueOf(value);
                if(val.startsWith("*") && val.endsWith("*"))
                {
                    criteria.put("Condition","LIKE");
                    criteria.put("Value",val.substring(1,val.length()-1));
                }
                else if(val.startsWith("*"))
                {
                    criteria.put("Condition","ENDS_WITH");
                    criteria.put("Value",val.substring(1));
                }
                else if(val.endsWith("*"))
                {
                    criteria.put("Condition","STARTS_WITH");
                    criteria.put("Value",val.substring(0,val.length()-1));
                }
            }
            toReturn.add(criteria);
        }
        catch(Exception ex)
        {
            logger.log(Level.SEVERE,"#### ERROR : ",ex);
        }
        return toReturn;
    }

    /**
     * Returns true only when a RESOURCEID criterion exists and its comparator is 8, the IN code. A
     * missing CRITERIA_MAP counts as empty, so the result is false.
     */
    private boolean isSpecificDeviceComponentSelected(HashMap queryContents)
    {
        LinkedHashMap criteriaMap =(LinkedHashMap)queryContents.get("CRITERIA_MAP");
        criteriaMap = criteriaMap == null?new LinkedHashMap():criteriaMap;
        Criteria cri = (Criteria)criteriaMap.get("RESOURCEID");
        if(cri != null && cri.getComparator() == 8)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Splits the resources available to the admin login into selected and unselected maps for the
     * given query. The selected map stays empty unless the query holds a RESOURCEID IN criterion.
     * Both maps are stored in toReturn under SelectedHostMap and UnselectedHostMap.
     */
    public void specificDeviceInfo(SelectQuery sq,Map toReturn) throws Exception
    {
        HashMap queryContents = new HashMap();
        this.fillupQueryInformation(sq,queryContents);
        Long loginID = this.getLoginID("admin");
        HashMap allHostMap = this.getAvailableResourcesInfoForUser(loginID);
        HashMap selectedHostMap = new HashMap();
        boolean isSelected = isSpecificDeviceComponentSelected(queryContents);
        LinkedHashMap criteriaMap = (LinkedHashMap)queryContents.get("CRITERIA_MAP");
        if(isSelected)
        {
            // The RESOURCEID value is read as long[]; the plugin String[] form is not handled on
            // this path.
            selectedHostMap = getSelectedHostMap(allHostMap,(long[])((Criteria)criteriaMap.get("RESOURCEID")).getValue());
        }
        HashMap unselectedHostMap = this.getUnSelectedHostInfo(allHostMap,selectedHostMap);
        toReturn.put("UnselectedHostMap",unselectedHostMap);
        toReturn.put("SelectedHostMap",selectedHostMap);
    }

    /**
     * Looks up the LOGIN_ID for a name with comparator code 0. If no row matches, the lookup is
     * repeated with comparator code 1, and the LOGIN_ID of the first row returned is used.
     */
    public Long getLoginID(String loginName) throws Exception
    {
        Criteria loginIdCriteria = new Criteria(new Column("AaaLogin", "NAME"), loginName,0);
        DataObject dobj=DataAccess.get("AaaLogin", loginIdCriteria);
        if(dobj.isEmpty())
        {
            loginIdCriteria = new Criteria(new Column("AaaLogin", "NAME"), loginName,1);
            dobj=DataAccess.get("AaaLogin", loginIdCriteria);
        }
        Long loginId=(Long)dobj.getFirstValue("AaaLogin", "LOGIN_ID");
        return loginId;
   }

    /*
     * Backs up and restores database rows through per-row text files, and resolves which devices a
     * user may see and how a stored query's criteria are laid out. BackupSCharTablesThread runs
     * a select and writes each row to its own file of #NCM#-separated fields ended by an </EOR> line.
     * RestoreSCharTablesThread reads such a file back, record by record, and adds rows to the named
     * table. Each thread removes its key from a shared progress table when it ends. The user helpers
     * chain together: the user's criteria narrow the resource query, and the criteria tree is
     * flattened into column-keyed maps.
     */
    /**
     * Reloads one dump file in the layout BackupSCharTablesThread writes, turning each
     * record closed by an </EOR> line into a row of tableName.
     */
    class RestoreSCharTablesThread extends Thread {

        String tableName;
        String fileName;
        
        public RestoreSCharTablesThread( String tName , String fName )
        {
            this.tableName = tName;
            this.fileName = fName;
        }

        @Override
        public void run()
        {
            BufferedReader input = null;
            String line = null;
            Connection conn = null;
            ResultSet rs = null;
            Statement stmt = null;
            RelationalAPI relapi = RelationalAPI.getInstance();
            DataObject toAdd = null;
            Row row = null;
            FileReader reader = null ;
            
            try {
                reader = new FileReader(fileName);
                input = new BufferedReader(reader);
                
                line = input.readLine();
                
                // find() is used, so any line containing the marker ends a record, and that line's
                // own text is not added to the record.
                Pattern pattern = Pattern.compile("</EOR>");
                
                // An empty file reads null at once, so no connection is opened and nothing is
                // inserted.
                if (line != null) 
                {
                    tableName = tableName.trim();
                    conn = relapi.getConnection();
                    stmt = createStatement(conn);
                    // Only the metadata of this select is used; it is handed to getInsertRow with
                    // every record.
                    rs = stmt.executeQuery(NCMDataMigrationImpl.getSelQuery(tableName));
                    ResultSetMetaData rsmd = rs.getMetaData();
                    StringBuilder builder = new StringBuilder();
                    // One DataObject collects every row parsed from the file, and the whole object
                    // is passed to DataAccess.add after each record.
                    toAdd = DataAccess.constructDataObject();
                    while (line != null) {
                        Matcher m = pattern.matcher(line);
                        if (m.find()) 
                        {                                    		
                            String rowData = builder.toString();
                            // Clearing the buffer separates records; the separator appended below
                            // still runs after the marker line, so every record after the first
                            // starts with a line break.
                            builder.setLength(0);
                            row = getInsertRow(tableName,  rowData, rsmd);
                            toAdd.addRow(row);
                            DataAccess.add(toAdd);
                        } else {
                            builder.append(line);
                        }//end else
                        // readLine strips line endings, so they are put back to keep multi-line
                        // column values intact.
                        builder.append(System.getProperty("line.separator"));
                        line = input.readLine();
                    }//end while

                }// end if
            } catch (Exception ex) {
                logger.log(Level.SEVERE,
                        "Exception occured while backup other table datas ", ex);
            }// end catch
            finally {
                try {
                    // The entry is removed before the closes, which may throw, so the progress
                    // table is updated even when cleanup fails.
                    restoreSBLOBProgress.remove(fileName);
                    if (stmt != null) {
                        stmt.close();
                    }
                    if (rs != null) {
                        rs.close();
                    }
                    if (conn != null) {
                        conn.close();
                    }
                    // Each reader is closed in its own try, so a null or failing one does not keep
                    // the other open.
                    try {
                        reader.close();
                    } catch (Exception ex) {
                    }
                    try {
                        input.close();
                    } catch (Exception ex) {
                    }
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "#### ERROR : ", ex);
                }
            }// end finally
        }
    }
    
    /**
     * Dumps every row of selQry into its own file named fileName#N.csv, with N counting up from
     * count.
     */
    class BackupSCharTablesThread extends Thread {

        String tableName;
        String columnName;
        String selQry;
        String fileName;
        int count;

        BackupSCharTablesThread( String tName , String cName , String sqlQuery , String fName , int counter )
        {
            this.tableName= tName;
            this.columnName = cName;            
            this.selQry = sqlQuery;
            this.fileName = fName;
            this.count = counter;
        }

        @Override
        public void run()
        {
            // Each file holds one row: fields joined by #NCM#, null as \N, a trailing #NCM#, CRLF,
            // then an </EOR> line, encoded as UTF-8. For a row (5, null, a\b) the file reads
            // 5#NCM#\N#NCM#a\\b#NCM#, a line break, then </EOR>.
            ResultSet rs = null;
            Statement stmt = null;
            Connection conn = null;   
            StringBuilder sb = null;
            File csvFile = null;
            BufferedOutputStream bw = null;

            try {
                conn = getConnection();
                // Returning here still runs the finally block, so the counter is removed from
                // splitRowsProgress.
                if( conn == null )
                {
                    logger.log(Level.SEVERE,"Unable to getting DB Connection, So cant proceed further");
                    return;
                }
                stmt = conn.createStatement();
                String val = null ;
                
                rs = stmt.executeQuery( selQry );
                
                // isBeforeFirst is false for an empty result, so no file is created then.
                if (rs.isBeforeFirst()) 
                {
                    ResultSetMetaData rsmd = rs.getMetaData();
                    int size = rsmd.getColumnCount();
                    String colName = null;
                    logger.log(Level.SEVERE,"############### selQry :: "+selQry);
                    // A copy is incremented so that count keeps the starting value used as the
                    // progress key in the finally block.
                    int tmpCount = count;
                    while (rs.next()) 
                    {                          
                        sb = new StringBuilder();                              
                        sb.setLength(0);
                        // If the file already exists, createNewFile leaves it and FileOutputStream
                        // then truncates it.
                        csvFile = new File( fileName+"#"+(tmpCount++)+".csv" );
                        csvFile.createNewFile();
                        bw = new BufferedOutputStream (new FileOutputStream(csvFile));
                        for( int i = 1 ; i <= size ; i++ )
                        {
                            if ( ( val = rs.getString(i) ) == null ){
                                sb.append("\\N");
                            }
                            else 
                            {
                                int colType = rsmd.getColumnType(i);
                                colName = rsmd.getColumnName(i);
                                // Numeric values are written as the driver's string form, without
                                // escaping.
                                if ( colType == Types.INTEGER || colType == Types.NUMERIC || colType == Types.BIGINT || colType == Types.FLOAT) {
                                    sb.append(val);
                                } else if ( colType == Types.CHAR || colType == Types.VARCHAR || colType == Types.LONGVARCHAR || colType == Types.CLOB || colType == Types.TIMESTAMP || colType == Types.BINARY || colType == Types.BLOB) {
                                	// The column named by columnName is written from its raw bytes
                                	// through streamDataToString; like other text-like values, it
                                	// gets every backslash doubled, so a\b becomes a\\b.
                                	if(colName.equalsIgnoreCase(columnName))
                        			{
                        				byte[] temp = rs.getBytes(i);
                        				if (temp != null) {
                        					InputStream inp = new ByteArrayInputStream(temp);
                        					String data = streamDataToString(inp);
                        					sb.append(data.replace("\\", "\\\\"));
                        				}
                        			}
                        			else
                        			{                           		
                        				String data = String.valueOf(val); 
                        				sb.append(data.replace("\\", "\\\\"));
                        			}
                                } else {
                                    // Any other type, such as Types.DATE, is written unchanged
                                    // from getString.
                                    sb.append(val);
                                }
                            }
                            // Separators go between fields here, and one more is added after the
                            // last field, so every field ends with #NCM#.
                            if( i<size )
                            {
                                sb.append( "#NCM#" );
                            }
                        }
                        sb.append( "#NCM#" );
                        sb.append("\r\n");
                        sb.append("</EOR>"+"\r\n");                           
                        bw.write( sb.toString().getBytes("UTF-8") );
                        bw.flush();	
                        // Closing per row keeps a single file open at a time; the finally block
                        // closes the last stream a second time.
                        bw.close();
                    }
                }
            }
            catch ( Exception ex)
            {
                logger.log(Level.SEVERE,"Exception occured while backup other table datas ",ex);
            }
            finally{
                try
                {
                    splitRowsProgress.remove(count);
                    if( rs != null )rs.close();
                    if( stmt != null )stmt.close();
                    if( conn != null )conn.close();
                    if( bw != null ) bw.close();
                }
                catch( Exception ex )
                {
                    logger.log(Level.SEVERE, "#### ERROR : ", ex);
                }
            }//end finally
        }
    }
     
    /**
     * Returns RESOURCEID mapped to RESOURCENAME for every NCMDevices row the user's criteria
     * select, in query order. getDeviceCriteriaForUser returns null when the user has no
     * assignment, and that null is set on the query as it is.
     */
    public LinkedHashMap getAvailableResourcesInfoForUser(Long loginID) throws Exception
    {
        LinkedHashMap map = new LinkedHashMap();
        SelectQuery sq = NCMUserMgmtUtil.getInstance().getResourceSelectQuery();
        Criteria criteria = getDeviceCriteriaForUser(loginID);
        sq.setCriteria(criteria);
        
        DataObject dobj = DataAccess.get(sq);
        Row resRow = null;
        
        Iterator itr = dobj.getRows("NCMDevices");
        while(itr.hasNext())
        {
            resRow = (Row)itr.next();
            map.put(resRow.get("RESOURCEID"),resRow.get("RESOURCENAME"));
        }
        
        logger.log(Level.FINEST, "Assigned devices for the user({0}) is {1}", new Object [] { loginID , map });
        return map;
    }
    
    /**
     * Loads the login together with its device and device-group assignments, then returns the
     * criteria of the stored select query they point to. A device-group assignment takes
     * precedence over a direct device-query assignment.
     */
    public Criteria getDeviceCriteriaForUser( Long loginID ) throws Exception
    {
        SelectQuery sq = new SelectQueryImpl( new Table( "AaaLogin" ) );
        sq.addSelectColumn( new Column("AaaLogin","*") );
        sq.addSelectColumn( new Column("NCMUserDevicesInfo","*") );
        sq.addSelectColumn( new Column("NCMUserDeviceGroupInfo","*") );
        sq.addSelectColumn( new Column("NCMDeviceGroup","*") );
        
        sq.addJoin( new Join( "AaaLogin","NCMUserDevicesInfo",new String[] {"LOGIN_ID"} , new String[] {"LOGIN_ID"},1));
        sq.addJoin( new Join( "AaaLogin","NCMUserDeviceGroupInfo",new String[] {"LOGIN_ID"} , new String[] {"LOGIN_ID"},1));
        sq.addJoin( new Join( "NCMUserDeviceGroupInfo","NCMDeviceGroup",new String[] {"DEVICE_GROUP_ID"} , new String[] {"DEVICE_GROUP_ID"},1));
        
        Criteria criteria = new Criteria ( new Column("AaaLogin","LOGIN_ID") , loginID , 0 );

        sq.setCriteria( criteria );
        DataObject dobj = DataAccess.get(sq);

        Long queryID = null;
        boolean isDGUsed = dobj.containsTable("NCMUserDeviceGroupInfo");
        String dgids = null;
        String[] dg_id = null;
        
        
        if( isDGUsed )
        {
            // Every group's id is read; the criteria start from the first group's SELECTQUERYID
            // and the loop below ORs in the others.
            dgids = "";
            Iterator dgRows = dobj.getRows("NCMUserDeviceGroupInfo");
            while( dgRows.hasNext() )
            {
                dgids += ((Row) dgRows.next()).get("DEVICE_GROUP_ID") + ",";
            }
            queryID = (Long) dobj.getFirstValue("NCMDeviceGroup","SELECTQUERYID");
            dg_id = dgids.split(",");
        }
        else
        {
            if( !dobj.containsTable("NCMUserDevicesInfo") )
            {
                // A user with neither assignment gets null instead of a criteria.
                return null;
            }
            queryID = (Long) dobj.getFirstValue("NCMUserDevicesInfo","QUERY_ID");
        }
        
        // The criteria of the stored query is returned, not the query itself.
        sq = QueryUtil.getSelectQuery( queryID );
        criteria = sq.getCriteria();
        
        Criteria NewCriteria = null;
        
        if( isDGUsed && dg_id != null && dg_id.length >1)
        {
            for( int i=1; i< dg_id.length; i++ )
            {
                NewCriteria = new Criteria( new Column("NCMDeviceGroup","DEVICE_GROUP_ID") , dg_id[i]  , 0 );
                dobj = DataAccess.get("NCMDeviceGroup",NewCriteria);

                Long sq_id = (Long) dobj.getFirstValue("NCMDeviceGroup","SELECTQUERYID");

                sq = QueryUtil.getSelectQuery( sq_id );
                NewCriteria = sq.getCriteria();
                
                criteria = criteria.or(NewCriteria);
            }
        }
         
        return criteria;
    }
    
    
    public void fillupQueryInformation( SelectQuery sq, HashMap queryContents ) throws Exception 
    {
        // A null query leaves queryContents untouched.
        if ( sq == null ) 
        {
            logger.finest("Select Query is null. returning from view controller.");
            return ;
        }
		Criteria cri = sq.getCriteria();
        // A query without criteria has no conditions, so its CRITERIA_MAP stays empty.
        queryContents.put( "CRITERIA_MAP" , new LinkedHashMap() );
        if( cri != null )
        {
            fillCriteriaInformation( cri , queryContents  );
        }
        
        LinkedHashMap criteriaMap = (LinkedHashMap) queryContents.get("CRITERIA_MAP");
        LinkedHashMap tempMap = null;
        
        if( (criteriaMap != null) && ( !criteriaMap.isEmpty() ) )
        {
            if ( criteriaMap.containsKey("ISPRIMARY") ) 
            {
                // ISPRIMARY is dropped from CRITERIA_MAP only; any operator stored under that key
                // stays in LOGICAL_OPERATOR_MAP.
                criteriaMap.remove("ISPRIMARY");
            }
            
            // fillCriteriaInformation visits right subtrees before left ones, so keys arrive in
            // reverse. For (A and B) and C it stores C0, B1, A2. The copy keeps that order, the
            // one the stored-criteria parse gives too, which doFrameDetailsIntoXML turns back
            // into the query's left-to-right order.
            LinkedList list = new LinkedList();
            Iterator itr = criteriaMap.keySet().iterator();
            while(itr.hasNext())
            {
                list.add(itr.next());
            }
            
            tempMap = new LinkedHashMap();
            
            Object key = null;
            for(int i=0; i<list.size(); i++)
            {
                key = list.get(i);
                tempMap.put(key,criteriaMap.get(key)); 
            }
            //overwrite the criteriaMap
            queryContents.put("CRITERIA_MAP",tempMap);
        }
            
        logger.finest("HashMap containing Criteria information is " + queryContents);
    }
    
    
    /**
     * Constructs the CRITERIA_MAP and LOGICAL_OPERATOR_MAP
     * from the Criteria and adds them to the given map.
     *
     * In CRITERIA_MAP the key is the column name, followed by the
     * current size of the map unless the column is ISPRIMARY or RESOURCEID,
     * and the value is the complete criteria object.
     */
    private void fillCriteriaInformation( Criteria cri , HashMap map ) 
    {
        // Both maps are reused from earlier recursive calls when present, so the whole tree fills
        // one pair of maps.
        LinkedHashMap criteriaMap = (LinkedHashMap) map.get("CRITERIA_MAP");
        LinkedHashMap logicalOperatorMap = (LinkedHashMap) map.get("LOGICAL_OPERATOR_MAP");
            
        if( criteriaMap == null ) 
        {
            criteriaMap = new LinkedHashMap();
        }   
        
        if( logicalOperatorMap == null ) 
        {
            logicalOperatorMap = new LinkedHashMap();
        }
        
        Criteria leftCriteria  = cri.getLeftCriteria();
        Criteria rightCriteria = cri.getRightCriteria();
        
        String logicalOperator = cri.getOperator();

        // A leaf criteria has no children and carries the column.
        if( (leftCriteria == null ) && (rightCriteria == null ))
        {
            String columnName=cri.getColumn().getColumnName();

            // The suffix is the map size before insertion, giving distinct keys for repeated
            // columns; ISPRIMARY and RESOURCEID stay unsuffixed, so a repeat overwrites the
            // earlier entry while the size still counts it.
            columnName = (( columnName.equals("ISPRIMARY") )||( columnName.equals("RESOURCEID") ) )? columnName : columnName + criteriaMap.size() ;
            
            criteriaMap.put( columnName , cri );
            map.put( "CRITERIA_MAP" , criteriaMap );
            map.put( "LOGICAL_OPERATOR_MAP" , logicalOperatorMap );
            return;
        }
        
        // The right child is handled first, so the next leaf added is the right-hand side.
        if( rightCriteria != null ) 
        {
            map.put( "LOGICAL_OPERATOR_MAP" , logicalOperatorMap );
            fillCriteriaInformation( rightCriteria , map );
            // The operator goes under the key of the last criterion the right child added, its
            // leftmost one, which the operator joins to the left-hand side. In (A and B) and C, C
            // is added as C0, so LOGICAL_OPERATOR_MAP gets C0 mapped to and; in A and (B or C), B
            // is added last, as B1, and gets and.
            String columnName = null;
            for( Object key : ((LinkedHashMap) map.get("CRITERIA_MAP")).keySet() )
            {
                columnName = (String) key;
            }
            logicalOperatorMap.put( columnName , logicalOperator.toLowerCase().trim() );
        }

        if ( leftCriteria != null ) 
        {
            fillCriteriaInformation( leftCriteria , map ); 
        }

    }
    
    
    /**
     * Maps the given resource ids, as strings, to their resource names.
     */    
    private HashMap getSelectedHostMap( HashMap allResourcesInfo , long[] arr )
    {
        HashMap map = new HashMap();
        // A null id array gives an empty map.
        if( arr ==  null )
        {
            return map;
        }
        String resName = null;
        Long res_id = null;

        for ( int i=0; i< arr.length; i++ )
        {
            // Looked up by Long because the map comes from RESOURCEID values; the result is keyed
            // by the id's string form.
            res_id = new Long( arr[i] );
            resName = (String)allResourcesInfo.get( res_id );
            // Ids with no name in allResourcesInfo are skipped.
            if( resName!=null )
            {
                map.put( res_id.toString() , resName ); 
            }
        }
        return map;
    }
    
    
    /**
     * Returns the hosts of allHostMap whose ids are not keys of selectedHostMap. Keys are
     * converted to strings to match getSelectedHostMap's keys, so allHostMap must be keyed by
     * Long, or the cast throws.
     */
    private HashMap getUnSelectedHostInfo( HashMap allHostMap , HashMap selectedHostMap ) throws Exception 
    {
        HashMap map = new HashMap();
        Long key = null;
        String key_string = null;

        Iterator itr = allHostMap.keySet().iterator();
        while( itr.hasNext() )
        {
            key = (Long) itr.next();
            key_string = key.toString();
            if( !selectedHostMap.containsKey( key_string ) ) 
            {
                map.put( key_string , allHostMap.get( key ) );
            }
        }
       return map;
    }
    
    
    /**
     * Checks whether the devices are selected by criteria.
     */
    public boolean isCriteriaComponentSelected( HashMap map ) throws Exception
    {
        // A missing ComponentSelection entry makes equals throw a NullPointerException.
        String selection = (String) map.get("ComponentSelection");
        return selection.equals("DeviceByCriteria");
    }
    
    
    //Deletes the default Cisco device groups
    void doDeleteDefaultDeviceGroups() throws Exception
    {
        List<String> groups = new ArrayList<String>();
        groups.add("CiscoRouter Group");
        groups.add("CiscoSwitch Group");
        
        // The two group names are passed as one array value of a single criteria on
        // DEVICE_GROUP_NAME, and all matching NCMDeviceGroup rows are deleted.
        Criteria deletCri = new Criteria( new Column( "NCMDeviceGroup","DEVICE_GROUP_NAME" ),groups.toArray(),8 );
        DataAccess.delete( deletCri );
    }
    
    
    public static void main( String [] args )
    {
        NCMDataMigrationImpl impl = new NCMDataMigrationImpl();
        String task = null;
        int operation = 3;
        
        try
        {
            // With no usable first argument the program exits without doing anything.
            if( ( args == null ) || ( args.length <=0 ) || ( args[0] == null ) || (args[0].trim().length()<=0) )
            {
                return;
            }
            
            // A non-numeric argument throws NumberFormatException, which the catch below prints.
            operation = Integer.parseInt( args[0] );

            switch ( operation ) 
            {
                case 1 : task="BACKUP";
                    break;
                case 2 : task="RESTORE";
                    break;
                case 3 : task="BACKUP_AND_RESTORE";
                    break;
                // Any other number leaves task null, and that null is still passed to
                // doStartMigration.
                default : 
                    break;
            }
            impl.doStartMigration( task );
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
