/*
 * Exports NCM device-group definitions and the task-engine schedule data behind NCM workflows so
 * they can be carried into another database. Device groups are read either through the persistence
 * layer or, in plugin mode, straight from the result set. Each group becomes a map that is handed
 * to doFrameDetailsIntoXML. The task-engine export first loads the maximum sequence values into
 * shared static fields. It then builds one SELECT per table that adds those maxima to every ID
 * column, and writes each result to its own CSV file in a fixed order.
 */
package com.calvodex.opmanager.server.ncm.migration;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class-level statics below are shared by every instance, so the maxima set by one backup run
 * stay in effect for any later run.
 */
public class NCMDataMigrationImpl {

	private Logger logger;
	/**
	 * When true, the task-engine backup reloads dbProps for a RESTORE phase and then a BACKUP
	 * phase around reading the maxima.
	 */
	private static boolean isPlugin=false;
	/**
	 * Only ever set to "RESTORE" or "BACKUP" by the code shown; it is switched just before each
	 * getDBProps call in the plugin path.
	 */
	private static String currentTask="BACKUP";
	
	private static Properties dbProps  = null;
	
	/**
	 * The four maxima start at -1, which doBackupTaskEngineTables reads as "not loaded" for the
	 * schedule, task and instance values.
	 */
	private static Long maxTaskID=-1L;
	private static Long maxSchedID=-1L;
	private static Long maxInstID=-1L;
	private static Long maxEmailID=-1L;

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
        	   // Only the ID is taken from the raw query; the name, description, type, global flag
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
        	  
        	  String dg_type = (String) dg_row.get("DEVICE_GROUP_TYPE");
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
               Long dg_id = rs.getLong("device_group_id");
               Map toReturn = new HashMap();
               String dg_name = rs.getString("device_group_name");
               String dg_description = rs.getString("description");
               String dg_type = rs.getString("device_group_type");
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

}
