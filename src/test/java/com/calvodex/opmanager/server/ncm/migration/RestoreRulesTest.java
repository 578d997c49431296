/*
 * Calls restore helpers of NCMDataMigrationImpl in this JVM, against one database that all tests
 * share. The helpers cover several steps: backed-up lines become an insert query or a Row, nested
 * archives unzip, device-group references move to new ids, SeqGenState values rise, and workflow
 * templates load with generated ids. start calls getBackupFolderName once before any test runs.
 * The last test instead runs restore mode through the entry point with no zip present and checks
 * that existing rows survive.
 */
package com.calvodex.opmanager.server.ncm.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.opmanager.server.util.DBConfPopulator;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the restore rests on, called in this JVM on a database of the stand-in schema. */
public class RestoreRulesTest {

    static TestHome h;
    static NCMDataMigrationImpl impl;

    @BeforeClass
    public static void start() throws Exception {
        h = new TestHome("ncm_restore_rules");
        impl = h.startInProcess();
        impl.getBackupFolderName();
    }

    @Test
    public void backedUpLinesBecomeAnInsertQueryAndARow() throws Exception {
        try (Connection c = h.connect(); Statement st = c.createStatement()) {
            try (ResultSet rs = st.executeQuery("SELECT * FROM NCMSchedule")) {
                // Traced on #NCM# fields: \N gives NULL, it's keeps its quote, a\\b turns back
                // into a\b, and an empty field stays an empty string. The assertion below reads
                // this back as 5|null|it's|a\b||x.
                st.executeUpdate(NCMDataMigrationImpl.getInsertQuery("NCMSchedule", "5#NCM#\\N#NCM#it's#NCM#a\\\\b#NCM##NCM#x#NCM#", rs.getMetaData()));
            }
            // With TEMPLATE_CONTENTS registered as the SBLOB column, the row stores that field
            // encrypted. The read-back decrypts it, and the literal \n has become a real line
            // break.
            impl.sblobTableMap.put("NCMTemplate", "TEMPLATE_CONTENTS");
            // Template 6 has no description. It is the second template read by the details export
            // further down.
            Seed.insert(c, "NCMTemplate", 6L, "Clock", "cli", "admin", null, null, new Seed.Enc("show clock"), true);
            try (ResultSet rs = st.executeQuery("SELECT * FROM NCMTemplate")) {
                DataObject dobj = DataAccess.constructDataObject();
                // getInsertRow returns a Row rather than SQL, so it goes into the database through
                // a DataObject and DataAccess.add.
                dobj.addRow(impl.getInsertRow("NCMTemplate", "7#NCM#Tpl#NCM#cli#NCM#admin#NCM#\\N#NCM#runs it#NCM#show run\\nend#NCM#t#NCM#", rs.getMetaData()));
                DataAccess.add(dobj);
            }
        }
        assertEquals(Arrays.asList("5|null|it's|a\\b||x"), h.rows("SELECT * FROM NCMSchedule"));
        // LAST_MODIFIED_TIME came from \N and is null. BACKUP_ENABLED came from the last field, t.
        assertEquals(Arrays.asList("7|Tpl|null|show run\nend|t"), h.rows("SELECT TEMPLATE_ID, TEMPLATE_NAME, LAST_MODIFIED_TIME, "
            + "convert_from(pgp_sym_decrypt_bytea(TEMPLATE_CONTENTS, 'PGCRYPTO_KEY_PLACEHOLDER'), 'utf8'), BACKUP_ENABLED FROM NCMTemplate WHERE TEMPLATE_ID = 7"));

        // the templates, one without a description too, are read into NCMTemplate_Details.xml before the table is cleared
        impl.deleteRestoreTableEntries(new LinkedHashSet<>(Arrays.asList("NCMTemplate")));
        String details = new String(Files.readAllBytes(h.migration("Backup_Tables/NCMTemplate_Details.xml")), "UTF-8");
        assertTrue(details, details.contains("show run"));
        // Once the details file is written, the table holds no rows.
        assertEquals(Arrays.asList("0"), h.rows("SELECT COUNT(*) FROM NCMTemplate"));
    }

    @Test
    public void anArchiveWithSubfoldersUnzipsWhole() throws Exception {
        Files.createDirectories(h.migration("Nested/inner"));
        Files.write(h.migration("Nested/inner/t.csv"), "1#NCM#".getBytes("UTF-8"));
        // The Nested folder is zipped into Nested.zip beside it. unzip must recreate the inner
        // subfolder with its file intact.
        assertTrue(impl.createZipFile(h.migration("Nested").toString()));
        impl.unzip(h.migration("Nested.zip").toString(), h.migration("Unzipped").toString());
        assertEquals("1#NCM#", new String(Files.readAllBytes(h.migration("Unzipped/inner/t.csv")), "UTF-8"));
    }

    @Test
    public void deviceGroupReferencesMoveToTheNewIds() throws Exception {
        // The properties give each group's old id by name: CoreRouters was 1 and PickedDevices was
        // 2.
        Files.write(h.migration("Backup_Tables/NCMDeviceGroup.properties"), "CoreRouters=1\nPickedDevices=2\n".getBytes("UTF-8"));
        try (Connection c = h.connect()) {
            // The groups now carry ids 100000 and 100001, while the mapping tables still refer to
            // the old ids 1 and 2.
            Seed.insert(c, "NCMDeviceGroup", 100000L, "CoreRouters", "Criteria_Group", null, null, null, true);
            Seed.insert(c, "NCMDeviceGroup", 100001L, "PickedDevices", "Static_Group", null, null, null, false);
            for (String table : new String[]{"NCMPollingDeviceGroup", "NCMUserDeviceGroupInfo", "NCMCMRuleDGMap", "NCMPolicyDGMap"}) {
                Seed.insert(c, table, 9L, 1L);
                Seed.insert(c, table, 10L, 2L);
            }
            // The report's group is stored as the text 2 and is expected to become 100001.
            Seed.insert(c, "NCMCustomReportDefinition", 3L, "2");
        }
        // Traced: rows (9,1) and (10,2) in each mapping table become (9,100000) and (10,100001).
        // Each old id is matched to its new id through the group name in the properties file.
        impl.doUpdateDeviceGroupIDs();
        for (String table : new String[]{"NCMPollingDeviceGroup", "NCMUserDeviceGroupInfo", "NCMCMRuleDGMap", "NCMPolicyDGMap"}) {
            assertEquals(table, Arrays.asList("9|100000", "10|100001"), h.rows("SELECT * FROM " + table + " ORDER BY 1"));
        }
        assertEquals(Arrays.asList("100001"), h.rows("SELECT SELECTEDDEVICEGROUP FROM NCMCustomReportDefinition"));
    }

    @Test
    public void seqGenStateRisesToTheBatchAboveEachMaximum() throws Exception {
        try (Connection c = h.connect()) {
            Seed.insert(c, "NCMOperationAudit", 300L, null);
            Seed.insert(c, "Statements", 7L);
            Seed.insert(c, "SeqGenState", "Statements.STATEMENT_ID", 5000L);
        }
        // Replaces the static tablesSet with three tables. NCMVersion has no rows in this
        // database.
        TestHome.setStatic("tablesSet", new LinkedHashSet<>(Arrays.asList("NCMOperationAudit", "Statements", "NCMVersion")));
        impl.doUpdateSeqGenStateValues();
        // Only two sequences are expected. NCMOperationAudit, with largest id 300, becomes 600.
        // Statements, with largest id 7, becomes 300, replacing the 5000 seeded above. NCMVersion
        // gets no row.
        assertEquals(Arrays.asList("NCMOperationAudit.OPERATION_AUDIT_ID|600", "Statements.STATEMENT_ID|300"),
            h.rows("SELECT * FROM SeqGenState WHERE SEQNAME LIKE 'NCM%' OR SEQNAME LIKE 'Statements%' ORDER BY 1"));
    }

    @Test
    public void populatorGivesEachNameOneGeneratedId() throws Exception {
        try (Connection c = h.connect()) {
            // Workflow_Unit 41 is present before the populate, and the assertions expect 42 for
            // every generated id.
            Seed.insert(c, "Workflow_Unit", 41L);
        }
        // populate builds its file path from the server.dir property, so the property must point
        // at this home first.
        System.setProperty("server.dir", h.home.toString());
        new DBConfPopulator().populate("devicemgmt/SchedulePCIReviewWF.xml", "ncm");
        assertEquals(Arrays.asList("42|SchedulePCIReviewWF"), h.rows("SELECT TEMPLATE_ID, NAME FROM Templates"));
        // One id, 42, appears in Templates, Workflow_Statements and Task_Templates, because the
        // populator gives each name a single generated id. The statement equals the root
        // statement, and its Statements row exists.
        assertEquals(Arrays.asList("42|42|t|t"), h.rows("SELECT w.WORKFLOW_ID, w.WORKFLOW_UNIT_ID, w.STATEMENT_ID = w.ROOT_STATEMENT_ID, "
            + "s.STATEMENT_ID IS NOT NULL FROM Workflow_Statements w LEFT JOIN Statements s ON s.STATEMENT_ID = w.STATEMENT_ID"));
        assertEquals(Arrays.asList("42|42"), h.rows("SELECT TEMPLATE_ID, API_ID FROM Task_Templates"));
    }

    @Test
    public void restoreWithoutTheZipFailsAndLeavesTheData() throws Exception {
        // This row must still be present after the failed restore.
        h.sql("INSERT INTO Statements VALUES (3)");
        // Mode 2 is restore, and this home has no backup zip.
        assertTrue(h.run("2").contains("Status = RESTORE_FAILED"));
        assertTrue(h.rows("SELECT * FROM Statements").contains("3"));
    }
}
