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

import com.adventnet.persistence.PersistenceInitializer;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NCMDataMigrationImpl {

    /**
     * Selects between the standalone and plugin folder layouts for the backup folder,
     * data-dictionary paths and restore sources; the constructor resets it to false on every
     * construction.
     */
    private static boolean isPlugin = false;
    private static boolean isMSSQLDB = false;
    /**
     * Read once when the class loads; the constructor replaces it with plugin.home when that
     * property is set.
     */
    private static String homeDir = System.getProperty("server.home");
    private static String confDir = null;
    private static String backupDir = null;
    /**
     * Starts as BACKUP and switches to RESTORE when a RESTORE task is requested or when the backup
     * zip is found during a restore.
     */
    private static String currentTask = "BACKUP";
    private static String buildNumber = null;
    private static Properties dbProps = null;
    /**
     * Filled by getSCHARTablesList(); in plugin mode its contents are moved into
     * scharTablesListForPlugin and this set is emptied.
     */
    Set<String> scharTablesList = new TreeSet<>();
    Set<String> scharTablesListForPlugin = new TreeSet<>();
    /**
     * Keyed by table name and kept sorted; in plugin mode three entries are removed after it is
     * filled.
     */
    Map<String,String> sblobTableMap = new TreeMap<>();
    Map<String,Map> tableVsColumn =new TreeMap<>();
    /**
     * Holds the status code that doStartMigration returns, for example BUILD_NUMBER_NOT_VALID,
     * BACKUP_SUCCESS or RESTORE_FAILED; the last value assigned is the one returned.
     */
    String errorMessage = null;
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
     */
    private static Set<String> tablesSet = new LinkedHashSet<>();
    private static Set<String> taskEngineTables = new LinkedHashSet<>();
    Hashtable<Integer, Integer> splitRowsProgress = new Hashtable<>();
    Hashtable<String,String> restoreSBLOBProgress = new Hashtable<>();
    private static String certificationName = null;
    /**
     * These IDs start at -1. maxInstID is concatenated into the NCMPollingCriteria query text, so
     * its value at that moment shifts every keyid read there.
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
            if (dbProps.isEmpty()) {
                errorMessage = "DATABASE_PROPERTIES_EMPTY";
                return errorMessage;
            }
            logger.log(Level.INFO, "\nInitailizing Database ...\n");
            // Only BACKUP_AND_RESTORE skips initializeDB at this point.
            if (!task.equals("BACKUP_AND_RESTORE")) {
                initializeDB();
            }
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
                frameQueryBasedMapDetails("SELECT INSTANCE_ID+"+maxInstID+"AS keyid,QUERYID AS queryid FROM NCMPollingCriteria","NCMPollingCriteria");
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
                    if (dbProps.isEmpty()) {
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
}
