/*
 * Calls the backup helpers of NCMDataMigrationImpl directly, in the test's own JVM, against one
 * database that every test in the class shares. start creates the home and the in-process instance
 * once. readSettings copies the database properties into a static field before each test, as a run
 * does. Each test seeds rows by JDBC, calls one helper, and reads back what it produced: a row
 * file, per-row SBLOB files, query exports decoded with XMLDecoder, a user's devices, or the
 * status string of a refused start. Nothing in the class removes seeded rows, so they accumulate
 * from test to test.
 */
package com.calvodex.opmanager.server.ncm.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.beans.XMLDecoder;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the backup rests on, called in this JVM on a database of the stand-in schema. */
public class BackupRulesTest {

    /**
     * Set once in start and used by every test, so all tests work on the same home and database.
     */
    static TestHome h;
    static NCMDataMigrationImpl impl;

    @BeforeClass
    public static void start() throws Exception {
        h = new TestHome("ncm_backup_rules");
        impl = h.startInProcess();
    }

    /** The settings that the program's query helpers read, as a run reads them first. */
    @Before
    public void readSettings() throws Exception {
        // The query helpers read the static dbProps, so it is filled from the instance before each
        // test, the way a run fills it first.
        TestHome.setStatic("dbProps", impl.getDBProps());
    }

    /**
     * Reads one XMLDecoder file from the Backup_Tables folder as a list of Properties, one per
     * exported entry. If the file's top object is not a List, the cast throws.
     */
    static List<Properties> decode(String name) throws Exception {
        try (XMLDecoder d = new XMLDecoder(new FileInputStream(h.migration("Backup_Tables").resolve(name).toFile()))) {
            return (List<Properties>) d.readObject();
        }
    }

    @Test
    public void csvMarksNullKeepsBackslashesAndNamesALoneLineBreak() throws Exception {
        // The rows are written to a temporary file in the backup's text format. Every field is
        // followed by #NCM#, and every record by CRLF, </EOR>, CRLF.
        File csv = File.createTempFile("rows", ".csv");
        try (Connection c = h.connect(); Statement st = c.createStatement()) {
            Seed.insert(c, "NCMFileContentCorrection", 1L, null);
            Seed.insert(c, "NCMFileContentCorrection", 2L, "a\\b");
            Seed.insert(c, "NCMFileContentCorrection", 3L, "\n");
            impl.doBackupOtherTableData(st, "NCMFileContentCorrection", "SELECT * FROM NCMFileContentCorrection ORDER BY CORRECTION_ID", csv);
        }
        // Traced: NULL is written as \N. A backslash is doubled, so a\b becomes a\\b. A value that
        // is only a line break becomes \LF.
        assertEquals("1#NCM#\\N#NCM#\r\n</EOR>\r\n2#NCM#a\\\\b#NCM#\r\n</EOR>\r\n3#NCM#\\LF#NCM#\r\n</EOR>\r\n",
            new String(Files.readAllBytes(csv.toPath()), "UTF-8"));
    }

    @Test
    public void thousandVersionsArePagedIntoExactlyOneFileEach() throws Exception {
        try (Connection c = h.connect()) {
            // A thousand rows, each with encrypted content through Seed.Enc, so the paging runs
            // over many rows.
            for (long i = 1; i <= 1000; i++) {
                Seed.insert(c, "NCMVersion", i, 1, "admin", "admin", "Manual", 0L, null, new Seed.Enc("config " + i), null, null);
            }
        }
        // Registers FILE_CONTENTS as the SBLOB column of NCMVersion. The assertions then expect
        // exactly one file named NCMVersion#<n>.csv per row, 1000 in all.
        impl.sblobTableMap.put("NCMVersion", "FILE_CONTENTS");
        assertTrue(impl.doBackup(Collections.emptySet()));
        File[] files = h.migration("Backup_Tables").toFile().listFiles((d, n) -> n.startsWith("NCMVersion#"));
        assertEquals(1000, files.length);
        // The file NCMVersion#1499.csv must hold the row of version 1000, with its content as
        // plain readable text.
        String last = new String(Files.readAllBytes(h.migration("Backup_Tables").resolve("NCMVersion#1499.csv")), "UTF-8");
        assertTrue(last, last.startsWith("1000#NCM#") && last.contains("config 1000"));
    }

    @Test
    public void storedCriteriaAreExportedWithEveryConditionAndTheSelectedDevices() throws Exception {
        try (Connection c = h.connect()) {
            // Query 41 has one condition, comparator 2 with value core*. The export must render it
            // as STARTS_WITH with the value core.
            Seed.insert(c, "Criteria", 41L, 1L, "(1)");
            Seed.insert(c, "RelationalCriteria", 41L, 1L, "Resources", "RESOURCENAME", 2, "core*", false);
            Seed.insert(c, "Criteria", 42L, 2L, "(1&2)");
            // Query 42 matches resource ids given as 11::12 with comparator 8, and the polling
            // export is expected to list them as SELECTEDDEVICES.
            Seed.insert(c, "RelationalCriteria", 42L, 1L, "Resources", "RESOURCEID", 8, "11::12", false);
            Seed.insert(c, "RelationalCriteria", 42L, 2L, "Resources", "ISPRIMARY", 0, "true", false);
            // ids of ten and more
            Seed.insert(c, "Criteria", 43L, 3L, "(10|12)");
            // Conditions 10 and 12 check that multi-digit ids in the logic string (10|12) are
            // matched whole. The first condition prints null as its joining word and the second
            // prints or.
            Seed.insert(c, "RelationalCriteria", 43L, 10L, "Resources", "RESOURCENAME", 0, "core-rtr-1", false);
            Seed.insert(c, "RelationalCriteria", 43L, 12L, "Resources", "RESOURCENAME", 0, "edge-fw-3", false);
            // Request 5 uses query 41 and request 6 uses query 43, so the approval export holds
            // two entries in that order. Polling instance 7 uses query 42.
            Seed.insert(c, "NCMApprovalDevicesRQ", 5L, 41L);
            Seed.insert(c, "NCMApprovalDevicesRQ", 6L, 43L);
            Seed.insert(c, "NCMPollingCriteria", 7L, 42L);
        }
        impl.getBackupFolderName();
        // Each SQL aliases its columns as keyid and queryid. The result is read back from the XML
        // file named after the second argument.
        impl.frameQueryBasedMapDetails("SELECT REQUEST_ID AS keyid,QUERY_ID AS queryid FROM NCMApprovalDevicesRQ", "NCMApprovalDevicesRQ");
        impl.frameQueryBasedMapDetails("SELECT INSTANCE_ID AS keyid,QUERYID AS queryid FROM NCMPollingCriteria", "NCMPollingCriteria");

        Properties approval = decode("NCMApprovalDevicesRQ.xml").get(0);
        assertEquals("DeviceByCriteria", approval.get("ComponentSelection"));
        Properties condition = ((List<Properties>) approval.get("CRITERIA_LIST")).get(0);
        assertEquals("RESOURCENAME/STARTS_WITH/core", condition.get("Field") + "/" + condition.get("Condition") + "/" + condition.get("Value"));
        // For the second approval entry, built from query 43, SeededBackupTest.conditions formats
        // each condition as joining word, field, condition and value.
        assertEquals(List.of("null RESOURCENAME EQUAL core-rtr-1", "or RESOURCENAME EQUAL edge-fw-3"),
            SeededBackupTest.conditions(decode("NCMApprovalDevicesRQ.xml").get(1)));
        Properties polling = decode("NCMPollingCriteria.xml").get(0);
        assertEquals("SpecificDeviceCriteria", polling.get("ComponentSelection"));
        // The ids come back as strings split from 11::12, and KeyID keeps the instance id 7 as a
        // Long.
        assertEquals(List.of("11", "12"), polling.get("SELECTEDDEVICES"));
        assertEquals(7L, polling.get("KeyID"));
    }

    @Test
    public void aUserSeesTheDevicesOfEachOfHisGroups() throws Exception {
        try (Connection c = h.connect()) {
            // Login 8 belongs to two static groups. Each group is defined by a query that selects
            // one resource id, 11 or 12.
            Seed.insert(c, "AaaLogin", 8L, 8L, "carol", "-");
            for (long g = 1; g <= 2; g++) {
                Seed.insert(c, "NCMDevices", 10 + g, "dev-" + g);
                Seed.insert(c, "Resources", 10 + g, "dev-" + g);
                Seed.insert(c, "SelectQuery", 60 + g);
                Seed.insert(c, "Criteria", 60 + g, 60 + g, "(1)");
                Seed.insert(c, "RelationalCriteria", 60 + g, 1L, "Resources", "RESOURCEID", 8, String.valueOf(10 + g), false);
                Seed.insert(c, "NCMDeviceGroup", g, "group " + g, "Static_Group", null, 60 + g, 8L, false);
                Seed.insert(c, "NCMUserDeviceGroupInfo", 8L, g);
            }
        }
        // A TreeMap orders the returned id-to-name map, so the string comparison does not depend
        // on the order of the returned map.
        assertEquals("{11=dev-1, 12=dev-2}", new TreeMap<>(impl.getAvailableResourcesInfoForUser(8L)).toString());
    }

    @Test
    public void startRefusesAnOtherBuildAndMissingDatabaseSettings() throws Exception {
        // Changing 5.9.9 to 5.9.8 in update_conf.xml makes the start return
        // BUILD_NUMBER_NOT_VALID, and no backup zip is created.
        Path updateConf = h.home.resolve("conf/update_conf.xml");
        String conf = new String(Files.readAllBytes(updateConf), "UTF-8");
        Files.write(updateConf, conf.replace("5.9.9", "5.9.8").getBytes("UTF-8"));
        assertEquals("BUILD_NUMBER_NOT_VALID", new NCMDataMigrationImpl().doStartMigration("BACKUP"));
        assertFalse(h.migration("Backup_Tables.zip").toFile().exists());
        // The original text is written back so that the later starts in this class see the
        // expected build.
        Files.write(updateConf, conf.getBytes("UTF-8"));

        Path params = h.home.resolve("conf/database_params.conf");
        Path moved = h.home.resolve("conf/database_params.moved");
        // With database_params.conf moved away, the start returns DATABASE_PROPERTIES_EMPTY. The
        // finally block moves the file back even when the assertion fails.
        Files.move(params, moved);
        try {
            assertEquals("DATABASE_PROPERTIES_EMPTY", new NCMDataMigrationImpl().doStartMigration("BACKUP"));
        } finally {
            Files.move(moved, params);
        }
    }
}
