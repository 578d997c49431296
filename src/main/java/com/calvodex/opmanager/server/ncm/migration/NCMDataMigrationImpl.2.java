/*
 * Backs up database tables into files under a backup folder, choosing a format per table. doBackup
 * runs in two phases: tables in tableSet go to an XML file if listed in scharTablesList, or to a
 * delimited CSV file otherwise. Tables in sblobTableMap are then written one row per file, and for
 * large NCMVersion or NCMOperationAudit tables in pages of 500 rows. Off MSSQL those pages are
 * handed to a thread pool, and splitRowsProgress tracks them until all finish. The CSV formats
 * share one encoding: fields joined by "#NCM#", each row ended by "#NCM#\r\n</EOR>\r\n", and "\N"
 * for SQL NULL.
 */
package com.calvodex.opmanager.server.ncm.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Do2XmlConverter;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

// Backup routines that write table data to files, both for plain tables and for tables
// with large binary columns.
public class NCMDataMigrationImpl {

        /**
         * Static, so every instance uses the same switch. It picks the ROW_NUMBER paging query in
         * getOffsetRowsQuery and, in doBackup, the doBackupSBLOBTableDataForPlugin path instead of
         * the thread-pool path.
         */
        private static boolean isMSSQLDB = false;
        /**
         * Tables in this set are written by doBackupSCHARTableData as XML instead of CSV during
         * the first phase of doBackup.
         */
        Set<String> scharTablesList = new TreeSet<String>();
        /**
         * In doBackupSBLOBTableDataForPlugin, a table in this set has its named column copied as
         * text instead of being read through getSBLOBStringContent.
         */
        Set<String> scharTablesListForPlugin = new TreeSet<String>();
        /**
         * Maps table name to the column that needs special handling. doBackup walks every entry in
         * sorted key order after the first phase, whether or not the table was in the requested
         * set.
         */
        Map<String,String> sblobTableMap = new TreeMap<String,String>();
        /**
         * Set to "DB_CONNECTION_FAILED" or "BACKUP_FAILED" by doBackup when it returns false; left
         * unchanged on success.
         */
        String errorMessage = null;
        private Logger logger;
        /**
         * Tables in this set are skipped by the first phase of doBackup only; the sblobTableMap
         * phase does not consult it.
         */
        private static Set<String> taskEngineTables = new LinkedHashSet<String>();
        // Pending split backup chunks, keyed by their row offset; workers remove their entry when done.
        Hashtable<Integer,Integer> splitRowsProgress = new Hashtable<Integer, Integer>();
        /**
         * Must be assigned before doBackup reaches a split table off MSSQL, because
         * doBackupSCHARTableDataBySplit submits each page to it.
         */
        ExecutorService threadpool_service = null;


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
                            + "'<DB_ENCRYPTION_KEY>','cipher-algo="+"aes256"+"') "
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
          Set<String> setTables = new LinkedHashSet<String>();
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
              stmt = (Statement) this.createStatement(conn);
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
                                if(totalCount >= 500 && (tableName.equalsIgnoreCase("NCMOperationAudit") || tableName.equalsIgnoreCase("NCMVersion"))) {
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
                 boolean flag = true;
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
                 boolean flag = true;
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
                                               sb.append(val);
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
              BackupSCharTablesTablesThread runnerThread = new BackupSCharTablesTablesThread(tableName, columnName,selQry,fileName, count);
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
                 boolean flag = true;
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
                                            // A matching column is never backslash-escaped, unlike
                                            // the other text columns.
                                            if(colName.equalsIgnoreCase(columnName)) {
                                                byte[] temp = rs.getBytes(i);
                                                // If getBytes returns null, nothing is appended for
                                                // the field, not even the "\N" marker, and only the
                                                // separator follows.
                                                if (null != temp) {
                                                   InputStream inp = new ByteArrayInputStream(temp);
                                                   String data1 = streamDataToString(inp);
                                                   sb.append(data1);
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

}
