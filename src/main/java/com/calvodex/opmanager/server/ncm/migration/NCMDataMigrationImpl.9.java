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
package com.calvodex.opmanager.server.ncm.migration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueValueGeneration;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.File;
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
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 *
 * This NCMDataMigration class will help to migrate all the 
 * NCM related information.
 *
 */

public class NCMDataMigrationImpl 
{
    /**
     * When true, "Resources" is read as NCMDevices during the sequence update, and the RESOURCEID
     * criterion value is cast to String[] instead of long[] when device groups are framed.
     */
    private static boolean isPlugin=false;
    /**
     * Root folder for the device-group XML; the file goes to
     * backupDir/Backup_Tables/NCMDeviceGroupDetails.xml.
     */
    private static String backupDir=null;
    private Logger logger;

	/**
	 * Static and insertion-ordered, so it is shared by every instance and tables are processed in
	 * the order they were added; when empty, doUpdateSeqGenStateValues does nothing.
	 */
	private static Set<String> tablesSet = new LinkedHashSet<String>();
	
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
        String value=null;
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
            ResultSetMetaData rsmd =rs.getMetaData();
            int size =rsmd.getColumnCount();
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
            ds = relapi.executeQuery((Query)sq,conn);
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
                        relID = Long.valueOf(logicalOp);
                        Properties relProps =(Properties)tempMap.get(relID);
                        if(relProps != null)
                        {
                            crColumn = (String)relProps.get("columnname");
                            // Map keys are the column name plus the current map size, which keeps
                            // repeated columns apart, e.g. NAME0 and NAME1. RESOURCEID is kept
                            // bare so later lookups by that exact key find it.
                            logicalColumn = (colName.equals("ISPRIMARY") || colName.equals("RESOURCEID") )?colName:colName+criteriaMap.size();
                            value = (String)relProps.get("value");
                            if(colName.equals("RESOURCEID"))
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
            prop.put("DEVICE_GROUP_NAME",(String)map.get("DEVICE_GROUP_NAME"));
            prop.put("DG_DESCRIPTION",(String)map.get("DG_DESCRIPTION"));
            prop.put("GLOBAL_DEVICE_GROUP",(Boolean)map.get("GLOBAL_DEVICE_GROUP"));
            prop.put("LOGIN_ID",(Long)map.get("LOGIN_ID"));
            if((Boolean)map.get("DeviceByCriteria"))
            {
                prop.put("ComponentSelection","DeviceByCriteria");
                HashMap queryConstants = (HashMap)map.get("SelectQueryContents");
                LinkedHashMap criteriaMap = (LinkedHashMap)queryConstants.get("CRITERIA_MAP");
                LinkedHashMap logicalOperatorMap = (LinkedHashMap)queryConstants.get("LOGICAL_OPERATOR_MAP");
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
                HashMap queryConstants = (HashMap)map.get("SelectQueryContents");
                LinkedHashMap criteriaMap = (LinkedHashMap)queryConstants.get("CRITERIA_MAP");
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
            criteria.put("Comparator",logicalOperator);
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
}
