/*
 * Runs a backup of a fresh database through the program's entry point and checks that the zip
 * holds a CSV for every plain table. plainTables builds the expected list. It starts from a fixed
 * set of extra tables and adds each table in five modules' data dictionaries that has no SCHAR or
 * SBLOB column. unzip reads the archive into a map from entry name to text, and the test checks
 * that each expected table has its entry.
 */
package com.calvodex.opmanager.server.ncm.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import org.junit.Test;

public class BackupTest {

    /** The zip's entries by name, with their text. */
    static Map<String, String> unzip(Path zip) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipFile zf = new ZipFile(zip.toFile())) {
            for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                entries.put(entry.getName(), new String(zf.getInputStream(entry).readAllBytes(), "UTF-8"));
            }
        }
        return entries;
    }

    /** The tables of the backed-up modules' dictionaries and the fixed extras that hold no SCHAR or SBLOB column. */
    static List<String> plainTables(TestHome h) throws Exception {
        List<String> tables = new ArrayList<>(Arrays.asList("AAARadiusConfig", "Workflow_Unit_PIDX", "ConnectionSpec",
            "CLIConnectionSpec", "CLITransportParameters", "TftpIPParams", "TftpConnectionSpec"));
        for (String module : new String[]{"ncm", "topology", "snmp", "WorkEngine", "I18n"}) {
            String dd = new String(Files.readAllBytes(h.home.resolve("conf/" + module + "/data-dictionary.xml")), "UTF-8");
            // DOTALL lets the lazy (.*?) span lines and stop at the first </table>, so each
            // table's columns are tested on their own. Table names must be word characters.
            Matcher m = Pattern.compile("<table name=\"(\\w+)\">(.*?)</table>", Pattern.DOTALL).matcher(dd);
            while (m.find()) {
                // Any column typed SCHAR or SBLOB excludes the table. Only the remaining tables
                // are expected as a single <table>.csv entry.
                if (!m.group(2).matches("(?s).*<data-type>S(CHAR|BLOB)</data-type>.*")) {
                    tables.add(m.group(1));
                }
            }
        }
        return tables;
    }

    @Test
    public void backupOfAFreshDatabaseZipsACsvPerPlainTable() throws Exception {
        TestHome h = new TestHome("ncm_backup_fresh");
        // Mode 1 runs a backup. Success is read from the log rather than from the return value.
        h.run("1");
        assertTrue(h.log().contains("BACKUP_SUCCESS"));
        Map<String, String> zip = unzip(h.migration("Backup_Tables.zip"));
        List<String> tables = plainTables(h);
        // This guards the regex parse: if it found nothing, the loop below would pass on an empty
        // list.
        assertTrue(tables.contains("NCMDeviceGroup") && tables.contains("Resources"));
        for (String table : tables) {
            assertTrue(table + ".csv", zip.containsKey(table + ".csv"));
        }
    }
}
