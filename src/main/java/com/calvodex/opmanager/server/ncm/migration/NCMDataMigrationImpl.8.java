/*
 * Supports moving NCM data by backing up and restoring table data. It splits #NCM#-separated row
 * dumps into column values ready for SQL literals, and reads SNMP credential and template rows
 * into lists of Properties. It also restores XML dumps into the database and zips, unzips and
 * copies backup folders. Shared static state (backupDir and isMSSQLDB) decides where backups and
 * archives go and how template columns are read, and every error is sent to the logger field. Most
 * helpers log and swallow failures and return null, empty, false or a partial list, so callers
 * must check the results rather than expect exceptions.
 */
package com.calvodex.opmanager.server.ncm.migration;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.tools.update.CommonUtil;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class NCMDataMigrationImpl {
    /**
     * Chooses how doBackupNCMTemplateTableDetails reads template rows. When true, backup_enabled
     * becomes "1"/"0" and template_contents is read as a Blob; when false, the flag becomes
     * "true"/"false" and the contents are read as text. Because it is static, every instance
     * shares it.
     */
    private static boolean isMSSQLDB = false;
    /**
     * Root folder shared by all instances; getBackupFolderName creates Backup_Tables beneath it,
     * and writeZipFile places each archive directly in it.
     */
    private static String backupDir = null;
    /**
     * Receives the errors that nearly every method below logs and swallows, including those raised
     * inside the inner formatters.
     */
    private Logger logger;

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
        return (String[]) (String[]) list.toArray(columns);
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
        return (String[]) (String[]) list.toArray(columns);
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
            fos.close();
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
     * Extracts every entry of the archive under destDirectory. Only the last folder level is
     * created, so destDirectory's parent must already exist. A file entry whose parent folder was
     * not made by an earlier directory entry makes FileOutputStream throw, which aborts the whole
     * extraction.
     */
    public void unzip(String zipFilePath, String destDirectory) throws Exception {
        File destDir = new File(destDirectory);
        if (!destDir.exists()) {
            destDir.mkdir();
        }
        ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFilePath));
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
                extractFile(zipIn, filePath);
            } else {
                File dir = new File(filePath);
                dir.mkdir();
            }
            zipIn.closeEntry();
            entry = zipIn.getNextEntry();
        }
        zipIn.close();
    }
    
    /**
     * Copies the current entry only, since ZipInputStream.read returns -1 at the end of each entry
     * rather than at the end of the archive. An existing file at filePath is overwritten.
     */
    private void extractFile(ZipInputStream zipIn, String filePath) throws Exception {
        BufferedOutputStream bos = null;
        try {
            bos = new BufferedOutputStream(new FileOutputStream(filePath));
            byte[] bytesIn = new byte[4096];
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
        String dFile = null;
        for (String file : files) {
            File srcFile = new File(src, file);
            dFile = file;
            File destFile = new File(dest, dFile);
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
            ResultSetMetaData rsmd = rs.getMetaData();
            rsmd.getColumnCount();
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

        private final int statusID;

        AuthProtocol(int statusID) {
            this.statusID = statusID;
        }

        /**
         * Linear scan over the constants; a code with no match, such as 0, returns None rather
         * than throwing. This overload sits beside the built-in valueOf(String) of every enum,
         * which still looks up constants by name.
         */
        public static AuthProtocol valueOf(int statusID) {
            for (AuthProtocol au : AuthProtocol.values()) {
                if (au.getValue() == statusID) {
                    return au;
                }
            }
            return None;
        }

        public int getValue() {
            return statusID;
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
            ResultSetMetaData rsmd = rs.getMetaData();
            rsmd.getColumnCount();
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
                // This is the only column skipped when NULL. Properties rejects null values, so a
                // NULL in any other column set here (or a NULL backup_enabled above) ends the loop
                // through the catch, and the rows gathered so far are returned.
                if(last_modified_time != null) {
                    prop.setProperty("last_modified_time", last_modified_time);
                }
                prop.setProperty("description", description);
                prop.setProperty("backup_enabled", backup_enabled);
                prop.setProperty("template_contents", template_contents);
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
  
}
