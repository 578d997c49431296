/*
 * Checks the backup the program writes for a seeded database. The test seeds a fresh database
 * through TestHome and Seed and marks one table as skipped. It then runs the program with task "1"
 * in a child JVM and reads Backup_Tables.zip through BackupTest.unzip as a map from entry name to
 * text. The static helpers check that map. assertHas and rowFiles look for exact text in CSV
 * entries, where fields are split by "#NCM#", a row ends with "#NCM#\r\n</EOR>\r\n" and \N marks
 * null. props, decode, find, has and conditions read the .properties entries and the XMLDecoder
 * entries holding lists of Properties.
 */
package com.calvodex.opmanager.server.ncm.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.beans.XMLDecoder;
import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.Test;

public class SeededBackupTest {

    /**
     * Fails if the entry is absent, then requires each text as a substring of it; with no texts
     * only presence is checked. The message prints the whole entry so a mismatch can be read off
     * directly.
     */
    static void assertHas(Map<String, String> zip, String entry, String... texts) {
        assertTrue("no " + entry, zip.containsKey(entry));
        for (String text : texts) {
            assertTrue(entry + " lacks " + text + " in:\n" + zip.get(entry), zip.get(entry).contains(text));
        }
    }

    /** The properties of a .properties entry. */
    static Properties props(Map<String, String> zip, String entry) throws Exception {
        assertTrue("no " + entry, zip.containsKey(entry));
        Properties p = new Properties();
        // The entry is already text, so load reads characters from a StringReader and no byte
        // charset is involved; the usual .properties escapes still apply.
        p.load(new StringReader(zip.get(entry)));
        return p;
    }

    /**
     * Reads an entry written by java.beans.XMLEncoder back through its UTF-8 bytes, taking only
     * the first object. The cast is unchecked, so a non-List fails here but wrong element types
     * fail only when an element is used.
     */
    @SuppressWarnings("unchecked")
    static List<Properties> decode(Map<String, String> zip, String entry) {
        assertTrue("no " + entry, zip.containsKey(entry));
        try (XMLDecoder d = new XMLDecoder(new ByteArrayInputStream(zip.get(entry).getBytes(StandardCharsets.UTF_8)))) {
            return (List<Properties>) d.readObject();
        }
    }

    static Properties find(List<Properties> list, String key, Object value) {
        // Uses value.equals, so the type must match what was encoded: the Long 3009L does not find
        // an Integer 3009. When nothing matches, it throws an AssertionError that lists the whole
        // list.
        return list.stream().filter(p -> value.equals(p.get(key))).findFirst().orElseThrow(() -> new AssertionError(value + " not in " + list));
    }

    /** Asserts key/value pairs of p. */
    static void has(Properties p, Object... kv) {
        // kv alternates key and expected value, so it must have even length. The values compare
        // with equals, which is why callers pass true, 1L or a List rather than their text.
        for (int i = 0; i < kv.length; i += 2) {
            assertTrue(kv[i] + "=" + kv[i + 1] + " not in " + p, kv[i + 1].equals(p.get(kv[i])));
        }
    }

    /** The CRITERIA_LIST entries as "Comparator Field Condition Value". */
    static List<String> conditions(Properties p) {
        List<String> list = new ArrayList<>();
        // CRITERIA_LIST must be present and hold Properties. An absent part prints as "null", so a
        // first condition with no Comparator gives "null RESOURCENAME LIKE core".
        for (Object o : (List<?>) p.get("CRITERIA_LIST")) {
            Properties c = (Properties) o;
            list.add(c.get("Comparator") + " " + c.get("Field") + " " + c.get("Condition") + " " + c.get("Value"));
        }
        return list;
    }

    /** The joined per-row files table#from.csv .. table#(to-1).csv, all the table's. */
    static String rowFiles(Map<String, String> zip, String table, int from, int to) {
        StringBuilder all = new StringBuilder();
        for (int i = from; i < to; i++) {
            // Each file in the range must exist and hold at least one full row end.
            assertHas(zip, table + "#" + i + ".csv", "#NCM#\r\n</EOR>\r\n");
            all.append(zip.get(table + "#" + i + ".csv"));
        }
        // Every entry named table + "#" must fall in the range, so a stray or extra page fails.
        // For NCMVersion, 500..1100 means exactly 600 files.
        assertEquals(table, to - from, zip.keySet().stream().filter(k -> k.startsWith(table + "#")).count());
        return all.toString();
    }

    @Test
    public void backupOfASeededDatabaseHoldsEveryOutputWithTheSeededValues() throws Exception {
        TestHome h = new TestHome("ncm_backup_seeded");
        // 600 matches the 600 version rows checked by the loop below.
        Seed.seed(h, 600);
        // The skip list must be written before the run, and createDirectories makes the
        // ncmmigration folder if the copied home lacks it.
        Files.createDirectories(h.migration("SkippedTables.txt").getParent());
        Files.write(h.migration("SkippedTables.txt"), "NCMCompRuleCriteria\n".getBytes(StandardCharsets.UTF_8));
        // The printed output only serves as the failure message; success is judged from the log.
        String out = h.run("1");
        assertTrue(out, h.log().contains("BACKUP_SUCCESS"));
        Map<String, String> zip = BackupTest.unzip(h.migration("Backup_Tables.zip"));

        for (String table : BackupTest.plainTables(h)) {
            // Every plain table must have its .csv except NCMCompRuleCriteria, named in
            // SkippedTables.txt, which must be absent.
            assertEquals(table, !table.equals("NCMCompRuleCriteria"), zip.containsKey(table + ".csv"));
        }
        String end = "#NCM#\r\n</EOR>\r\n";
        // Each row gives an entry name followed by texts that must occur in it. A text ending in
        // end is a whole row tail, and the doubled backslashes are what the entry must hold
        // literally.
        String[][] expected = {
            {"Resources.csv", "11#NCM#core-rtr-1" + end, "13#NCM#edge-fw-3" + end},
            {"NCMDeviceGroup.csv", "1#NCM#CoreRouters#NCM#criteria#NCM#core devices#NCM#101#NCM#1#NCM#t" + end, "2#NCM#PickedDevices#NCM#"},
            {"NCMUserDeviceGroupInfo.csv", "2#NCM#1" + end}, {"NCMUserDevicesInfo.csv", "3#NCM#103" + end},
            {"NCMCMRuleDGMap.csv", "1#NCM#1" + end}, {"NCMPolicyDGMap.csv", "1#NCM#1" + end},
            {"NCMApprovalDevicesRQ.csv", "21#NCM#105" + end}, {"NCMSharedProfile.csv", "v2prof" + end, "v3prof" + end},
            {"SnmpV3ConnectionSpec.csv", "$v3prof#NCM#ctx-v3" + end},
            {"USMParams.csv", "$v3prof#NCM#v3user#NCM#authpw3#NCM#21#NCM#privpw3#NCM#50" + end},
            {"NCMExcludeCriteria.csv", "1#NCM#C:\\\\configs\\\\exclude" + end}, {"NCMFileContentCorrection.csv", "1#NCM#\\N" + end},
            {"Templates.csv", "301#NCM#ConfigBackupWF#NCM#"},
            {"Workflow_Templates.csv", "301#NCM#t#NCM#f#NCM#1" + end},
            // ids shifted by SeqGenState: SCHEDULEID 1000, TASKID 2000, TASK_INPUT_ID 3000, Email.INPUT_ID 4000
            {"TaskEngine_Task.csv", "2007#NCM#ConfigBackupWF#NCM#com.adventnet.workengine.internal.WorkFlowExecution" + end},
            {"Scheduled_Task.csv", "1005#NCM#2007#NCM#0#NCM#1#NCM#3#NCM#t#NCM#0#NCM#\\N#NCM#", "1006#NCM#2007#NCM#"},
            {"Task_Input.csv", "3009#NCM#1005#NCM#2024-01-02 03:04:05#NCM#3#NCM#t#NCM#2007#NCM#\\N" + end},
            {"Schedule.csv", "1005#NCM#NightlyBackup#NCM#nightly" + end, "1006#NCM#WeeklyBackup#NCM#weekly" + end},
            {"Periodic.csv", "1005#NCM#2024-01-02 03:04:05#NCM#\\N#NCM#86400#NCM#"},
            {"Calendar.csv", "1006#NCM#weekly#NCM#3600#NCM#hours#NCM#2#NCM#"},
            {"Default_Task_Input.csv", "3009#NCM#backupType#NCM#String#NCM#running" + end},
            {"Workflow_Template_Task.csv", "2007#NCM#301" + end},
            {"Email_Task_Input.csv", "4004#NCM#ncm@example.com#NCM#Backup done#NCM#"},
            {"To_Address.csv", "4004#NCM#ops@example.com" + end},
            {"Schedule_Audit.csv", "77#NCM#1005#NCM#NightlyBackup#NCM#3009#NCM#"},
            {"NCMSchedule.csv", "1005#NCM#2#NCM#BACKUP#NCM#DAILY#NCM#1-2-2024#NCM#alice" + end},
            {"NCMEmailRecipients.csv", "3009#NCM#4004#NCM#t#NCM#f#NCM#f" + end},
            {"NCMPollingCriteria.csv", "3009#NCM#104" + end}, {"NCMPollingDeviceGroup.csv", "3009#NCM#1" + end},
            // the SCHAR tables, decrypted
            {"NCMClientProps.xml", "\"PROXY_HOST\"", "\"proxy.example.com\"", "\"3128\"", "\"proxyuser\"", "\"proxypw\""},
            {"SnmpConnectionSpec.xml", "\"$v2prof\"", "\"write-v2\"", "\"$v3prof\"", "\"write-v3\""},
        };
        for (String[] e : expected) {
            // copyOfRange drops the entry name, leaving only the texts.
            assertHas(zip, e[0], Arrays.copyOfRange(e, 1, e.length));
        }
        // No row of TaskEngine_Task.csv may carry the text OtherTask.
        assertFalse(zip.get("TaskEngine_Task.csv").contains("OtherTask"));

        // one decrypted file per SBLOB row; NCMVersion in pages of 500 numbered from 500
        String sblob = rowFiles(zip, "NCMTemplate", 0, 2) + rowFiles(zip, "NCMOperationAudit", 0, 2) + rowFiles(zip, "NCMVersion", 500, 1100);
        List<String> rows = new ArrayList<>(Arrays.asList("1#NCM#audit one: backup ok\n" + end, "2#NCM#audit two: upload failed\n" + end,
            "1#NCM#ShowRun#NCM#cli#NCM#admin#NCM#1700000000#NCM#it's running#NCM#show running-config | include host's \\\\d+\n#NCM#t" + end,
            "2#NCM#ShowVer#NCM#cli#NCM#admin#NCM#1700000000#NCM#version#NCM#show version\n#NCM#f" + end));
        // For n = 1 the expected row is
        // "1#NCM#1#NCM#admin#NCM#alice#NCM#BACKUP#NCM#1700000001#NCM#annotation 1#NCM#config of
        // version 1\n#NCM#\N#NCM#bob" plus the row end.
        for (int n = 1; n <= 600; n++) {
            rows.add(n + "#NCM#" + n + "#NCM#admin#NCM#alice#NCM#BACKUP#NCM#" + (1700000000L + n) + "#NCM#annotation " + n
                + "#NCM#config of version " + n + "\n#NCM#\\N#NCM#bob" + end);
        }
        for (String row : rows) {
            assertTrue(row, sblob.contains(row));
        }

        List<Properties> groups = decode(zip, "NCMDeviceGroupDetails.xml");
        // Exactly four groups; AllDevices must decode with an empty CRITERIA_LIST, not a missing
        // one.
        assertEquals(4, groups.size());
        Properties core = find(groups, "DEVICE_GROUP_NAME", "CoreRouters");
        // GLOBAL_DEVICE_GROUP must decode as a Boolean and LOGIN_ID as a Long, not as text.
        has(core, "DG_DESCRIPTION", "core devices", "GLOBAL_DEVICE_GROUP", true, "LOGIN_ID", 1L, "ComponentSelection", "DeviceByCriteria");
        assertEquals(Arrays.asList("null RESOURCENAME LIKE core", "and RESOURCENAME NOT_EQUAL core-lab"), conditions(core));
        has(find(groups, "DEVICE_GROUP_NAME", "PickedDevices"), "DG_DESCRIPTION", "picked devices", "GLOBAL_DEVICE_GROUP", false,
            "ComponentSelection", "SpecificDeviceCriteria", "SELECTEDDEVICES", Arrays.asList("11", "12"));
        assertEquals(Arrays.asList("null RESOURCENAME STARTS_WITH edge", "and RESOURCENAME NOT_EQUAL edge-lab", "or RESOURCENAME LIKE fw"),
            conditions(find(groups, "DEVICE_GROUP_NAME", "EdgeOrLab")));
        assertEquals(Arrays.asList(), conditions(find(groups, "DEVICE_GROUP_NAME", "AllDevices")));

        List<Properties> users = decode(zip, "UserDetails.xml");
        // Only alice and bob; alice's domain is "-" while bob's is "corp".
        assertEquals(2, users.size());
        has(find(users, "userName", "alice"), "email", "alice@example.com", "group", "Operator", "password", "hashA", "salt", "saltA",
            "ncmdevicegroups", "CoreRouters", "domain", "-");
        has(find(users, "userName", "bob"), "group", "Administrator", "password", "hashB", "salt", "saltB", "ncmdevices", "12::13", "domain", "corp");

        // These entries map names to ids, with the id as the text value.
        has(props(zip, "NCMDeviceGroup.properties"), "CoreRouters", "1", "PickedDevices", "2");
        has(props(zip, "AaaUser.properties"), "admin", "1", "Alice", "2", "Bob", "3");
        has(props(zip, "SyslogCollectors.properties"), "syslog-main", "514");
        has(props(zip, "MailConfiguration.properties"), "SERVER", "smtp.example.com", "PORT", "25", "FROMADDRESS", "ncm@example.com",
            "TOADDRESS", "ops@example.com", "USERNAME", "mailer", "PASSWORD", "mailpw");
        has(props(zip, "ProxyConfiguration.properties"), "DIRECT_CONNECTION_TO_INTERNET", "false", "PROXY_HOST", "proxy.example.com",
            "PROXY_PORT", "3128", "PROXY_USERNAME", "proxyuser", "PROXY_PASSWORD", "proxypw");

        List<Properties> snmp = decode(zip, "SNMPCredentialDetails.xml");
        assertEquals(2, snmp.size());
        // Credential names are the profile names prefixed with NCM_CRED_.
        has(find(snmp, "credentialName", "NCM_CRED_v2prof"), "version", "v1/v2", "readCommunity", "public-v2", "writeCommunity", "write-v2");
        has(find(snmp, "credentialName", "NCM_CRED_v3prof"), "version", "v3", "writeCommunity", "write-v3", "username", "v3user",
            "authPwd", "authpw3", "authProtocol", "MD5", "privPwd", "privpw3", "privProtocol", "DES", "contextname", "ctx-v3");

        // KeyID 3009 is the shifted Task_Input id also seen in the CSV rows, and it must be a
        // Long.
        has(find(decode(zip, "NCMPollingCriteria.xml"), "KeyID", 3009L), "ComponentSelection", "SpecificDeviceCriteria", "SELECTEDDEVICES", Arrays.asList("11", "13"));
        Properties approval = find(decode(zip, "NCMApprovalDevicesRQ.xml"), "KeyID", 21L);
        has(approval, "ComponentSelection", "DeviceByCriteria");
        assertEquals(Arrays.asList("null RESOURCENAME STARTS_WITH edge"), conditions(approval));
    }
}
