/*
 * Backs up and restores database rows through per-row text files, and resolves which devices a
 * user may see and how a stored query's criteria are laid out. BackupSCharTablesTablesThread runs
 * a select and writes each row to its own file of #NCM#-separated fields ended by an </EOR> line.
 * RestoreSCharTablesThread reads such a file back, record by record, and adds rows to the named
 * table. Each thread removes its key from a shared progress table when it ends. The user helpers
 * chain together: the user's criteria narrow the resource query, and the criteria tree is
 * flattened into column-keyed maps.
 */
package com.calvodex.opmanager.server.ncm.migration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.ncm.util.NCMUserMgmtUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;


public class NCMDataMigrationImpl {
    private Logger logger;
    /**
     * Keyed by a backup thread's starting file counter; that thread removes its key in its finally
     * block whether it succeeded or failed. Hashtable is synchronized, so several threads can
     * remove entries at once.
     */
    Hashtable<Integer, Integer> splitRowsProgress = new Hashtable<>();
    /**
     * Keyed by restore file name; the restore thread for that file removes its entry on every exit
     * path.
     */
    Hashtable<String, String> restoreSBLOBProgress = new Hashtable<>();

    /**
     * Reloads one dump file in the layout BackupSCharTablesTablesThread writes, turning each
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
            String delQry = null;
            String query = null;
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
    class BackupSCharTablesTablesThread extends Thread {

        String tableName;
        String columnName;
        String selQry;
        String fileName;
        int count;

        BackupSCharTablesTablesThread( String tName , String cName , String sqlQuery , String fName , int counter )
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
                    boolean flag = true;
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
                                	// through streamDataToString with no escaping; other text-like
                                	// values get every backslash doubled, so a\b becomes a\\b.
                                	if(colName.equalsIgnoreCase(columnName))
                        			{
                        				byte[] temp = rs.getBytes(i);
                        				if (temp != null) {
                        					InputStream inp = new ByteArrayInputStream(temp);
                        					String data = streamDataToString(inp);
                        					sb.append(data);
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
        
        RelationalAPI.getInstance();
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
            // Only the first group's id and its SELECTQUERYID are read.
            dgids = dobj.getFirstValue("NCMUserDeviceGroupInfo","DEVICE_GROUP_ID").toString();
            queryID = (Long) dobj.getFirstValue("NCMDeviceGroup","SELECTQUERYID");
            dg_id = new String[]{dgids};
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
        fillCriteriaInformation( cri , queryContents  );        
        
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
            // reverse. For (A and B) and C it stores C0, B1, A2, and reversing gives A2, B1, C0 in
            // the query's left-to-right order.
            LinkedList list = new LinkedList();
            Iterator itr = criteriaMap.keySet().iterator();
            while(itr.hasNext())
            {
                list.add(itr.next());
            }
            
            tempMap = new LinkedHashMap();
            
            Object key = null;
            //put the last criteria first
            for(int i=(list.size()-1); i>=0; i--)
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
            String columnName=rightCriteria.getColumn().getColumnName();
            // This key is built like the leaf key the right child receives, so the operator lines
            // up with that criterion. In (A and B) and C, C is added as C0, so
            // LOGICAL_OPERATOR_MAP gets C0 mapped to and.
            columnName = ( columnName.equals("ISPRIMARY") )? columnName : columnName+criteriaMap.size() ;
            logicalOperatorMap.put( columnName , logicalOperator.toLowerCase().trim() );
            map.put( "LOGICAL_OPERATOR_MAP" , logicalOperatorMap );
            fillCriteriaInformation( rightCriteria , map );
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
        String returnMsg = null;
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
            returnMsg = impl.doStartMigration( task );
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
}
