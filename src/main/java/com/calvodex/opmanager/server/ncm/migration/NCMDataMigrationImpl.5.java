package com.calvodex.opmanager.server.ncm.migration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.me.opmanager.server.discovery.FillCredentialDetails;
import com.adventnet.ncm.api.RESTApiQueryUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.security.authorization.Coding;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NCMDataMigrationImpl {

    private static boolean isMSSQLDB = false;
	
    private static String backupDir = null;

	private Logger logger;
	
	private static Set<String> tablesSet = new LinkedHashSet<String>();
	
	private static Set<String> taskEngineTables = new LinkedHashSet<String>();
	
	Hashtable<String,String> restoreSBLOBProgress = new Hashtable<String,String>();
	
	ExecutorService threadpool_service=null;
        
    private void doRestoreSBLOB(List<String> sblobFilesList) throws Exception
	{			
        String fileName=null;
        String tableName=null;
        String query=null;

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
        String delQry=null,query=null;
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
	         	XMLDecoder decode = (XMLDecoder) new XMLDecoder(new BufferedInputStream(new FileInputStream(devGrpFile)));
 	        	List<Properties> list = (List<Properties>) decode.readObject();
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
						dg_row.set("DESCRIPTION", (String)map.get("DG_DESCRIPTION"));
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
						//To find the device group id
						Long dg_id = (Long)dobj.getFirstValue("NCMDeviceGroup", "DEVICE_GROUP_ID");
						//Map the device group name to the login id it belonged to
						deviceGroupProps.put(dg_name , (((Long)map.get("LOGIN_ID")).toString()));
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
        String filePath = null; 
        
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
				      			               .append("'ENCRYPTION_KEY_PLACEHOLDER'")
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
		        XMLDecoder decode = (XMLDecoder) new XMLDecoder(new BufferedInputStream(new FileInputStream(credFile)));
		        List<Properties> list = (List<Properties>) decode.readObject();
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
           new Coding();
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
                	  Properties proxyProps = new Properties();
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

}
