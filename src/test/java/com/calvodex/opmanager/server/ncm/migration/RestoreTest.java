/*
 * Backs up a seeded database, restores the archive into a second empty database, and checks the
 * restored rows and files. It then backs up the new database and compares the two archives.
 * records and groups reduce an archive to comparable text, so row order and per-row file numbers
 * do not matter. NCMDeviceGroup is listed in SkippedTables.txt, and a config file is deleted
 * between backup and restore; the restore must bring that file back.
 */
package com.calvodex.opmanager.server.ncm.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.Test;

public class RestoreTest {

    /**
     * These plain entries must hold the same records in both backups, as well as the row files
     * whose names contain #.
     */
    static final List<String> SAME = Arrays.asList("NCMSharedProfile.csv",
        "NCMClientProps.xml", "SnmpConnectionSpec.xml", "SnmpV3ConnectionSpec.csv", "USMParams.csv");

    /** The records of the SBLOB row files and of the SAME entries, sorted, since row order may change. */
    static List<String> records(Map<String, String> zip) {
        List<String> records = new ArrayList<>();
        zip.forEach((entry, text) -> {
            if (entry.contains("#") || SAME.contains(entry)) {
                // Records are split on </EOR>, and on a line break followed by spaces and <. The
                // #<n> part is cut from entry names, so per-row file numbers do not affect the
                // comparison.
                for (String record : text.split("</EOR>|\n\s*<")) {
                    records.add(entry.replaceAll("#\\d+", "") + ": " + record.trim());
                }
            }
        });
        Collections.sort(records);
        return records;
    }

    /** The device groups of a backup as "name: conditions or selected devices". */
    static String groups(Map<String, String> zip) {
        StringBuilder sb = new StringBuilder();
        for (Properties p : SeededBackupTest.decode(zip, "NCMDeviceGroupDetails.xml")) {
            // Groups with conditions are shown by their conditions, and the other groups by their
            // selected devices.
            Object what = p.containsKey("CRITERIA_LIST") ? SeededBackupTest.conditions(p) : p.get("SELECTEDDEVICES");
            sb.append(p.get("DEVICE_GROUP_NAME")).append(": ").append(what).append('\n');
        }
        return sb.toString();
    }

    @Test
    public void restoreLoadsABackupIntoANewDatabase() throws Exception {
        TestHome h = new TestHome("ncm_restore_source");
        Seed.seed(h, 3);
        Files.createDirectories(h.migration(""));
        // NCMDeviceGroup is named in SkippedTables.txt before the backup. The group checks below
        // still expect CoreRouters in the new database.
        Files.write(h.migration("SkippedTables.txt"), "NCMDeviceGroup\n".getBytes("UTF-8"));
        Path config = h.home.resolve("config_backup/core-rtr-1.cfg");
        Files.createDirectories(config.getParent());
        Files.write(config, "hostname core-rtr-1".getBytes("UTF-8"));
        h.run("1");
        Map<String, String> before = BackupTest.unzip(h.migration("Backup_Tables.zip"));
        // The file is deleted so that its presence after the restore shows it came from the
        // archive.
        Files.delete(config);

        // The home switches to a second database, and the restore loads into it.
        h.useDatabase("ncm_restore_target");
        h.run("2");
        assertTrue(h.log().contains("Status = RESTORE_SUCCESS"));
        assertTrue(Files.exists(config) && Files.exists(h.migration("DummyFileForStartupTask.tmp")));
        Properties owners = new Properties();
        // CoreRouters is owned by login 1 in Seed, and the owner file must keep that id.
        owners.load(Files.newBufferedReader(h.migration("Backup_Tables/NCMDeviceGroupVsLoginID.properties")));
        assertEquals("1", owners.getProperty("CoreRouters"));

        String core = h.rows("SELECT DEVICE_GROUP_ID FROM NCMDeviceGroup WHERE DEVICE_GROUP_NAME = 'CoreRouters'").get(0);
        for (String table : new String[]{"NCMPollingDeviceGroup", "NCMUserDeviceGroupInfo", "NCMCMRuleDGMap", "NCMPolicyDGMap"}) {
            // Seed maps group 1 once in each of these tables, so each holds one row with
            // CoreRouters' new id.
            assertEquals(table, Arrays.asList(core), h.rows("SELECT DEVICE_GROUP_ID FROM " + table));
        }
        List<String> mail = h.rows("SELECT SERVERNAME, PORT, USERNAME, EMAILID, FROMEMAILID FROM MailServer");
        // The mail settings come from ACMailConfig, and the proxy settings from the encrypted
        // NCMClientProps rows.
        assertEquals(Arrays.asList("smtp.example.com|25|mailer|ops@example.com|ncm@example.com"), mail);
        assertEquals(Arrays.asList("proxyuser|proxy.example.com|3128"), h.rows("SELECT PROXY_USERNAME, PROXY_HOST, PROXY_PORT FROM ProxyServerConfig"));
        assertEquals(Arrays.asList("514|syslog-main"), h.rows("SELECT * FROM SyslogCollectors"));
        // The write communities were stored encrypted in SnmpConnectionSpec, and here they read
        // back as plain text.
        assertEquals(Arrays.asList("write-v2", "write-v3"), h.rows("SELECT WRITECOMMUNITY FROM NCMCredentials ORDER BY 1"));
        assertEquals(Arrays.asList("302|COMPLIANCE_FILE_TYPE|String|0"), h.rows("SELECT * FROM Template_Data"));
        assertEquals(Arrays.asList("302|COMPLIANCE_FILE_TYPE|-1"), h.rows("SELECT * FROM Template_Variables"));
        assertEquals(Arrays.asList("1"), h.rows("SELECT COUNT(*) FROM Templates WHERE NAME = 'SchedulePCIReviewWF'"));
        assertEquals(Arrays.asList("300", "2100"), h.rows("SELECT CURRENTBATCHEND FROM SeqGenState WHERE SEQNAME IN ('TASKID', 'NCMVersion.VERSION_ID') ORDER BY 1"));

        // a backup of the new database gives the same rows, the same decrypted contents and the same groups and queries
        h.run("1");
        Map<String, String> after = BackupTest.unzip(h.migration("Backup_Tables.zip"));
        // The record texts, the group lists, and the conditions and devices of both query exports
        // must match between the two backups.
        assertEquals(records(before), records(after));
        assertEquals(groups(before), groups(after));
        for (String query : new String[]{"NCMPollingCriteria.xml", "NCMApprovalDevicesRQ.xml"}) {
            Properties b = SeededBackupTest.decode(before, query).get(0), a = SeededBackupTest.decode(after, query).get(0);
            assertEquals(query, b.get("CRITERIA_LIST") + " " + b.get("SELECTEDDEVICES"), a.get("CRITERIA_LIST") + " " + a.get("SELECTEDDEVICES"));
        }
    }
}
