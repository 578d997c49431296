/*
 * Fills a test database by plain JDBC. seed inserts every row of ROWS in array order, then six
 * stored select queries, then the requested number of NCMVersion rows. insert builds one
 * positional INSERT per row, so the values must follow the table's column order and count. An Enc
 * value becomes two parameters, encrypted in SQL by pgp_sym_encrypt_bytea. Rows refer to each
 * other by id: logins to users, groups to queries 101 to 107, schedules to task 7. The ids must
 * stay in step with the tests that assert on them.
 */
package com.calvodex.opmanager.server.ncm.migration;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Arrays;

/** A few rows, by JDBC, in each part of the database that the backup job reads. */
final class Seed {

    /** A value stored as pgp_sym_encrypt_bytea of its UTF-8 bytes (SCHAR and SBLOB columns). */
    record Enc(String text) {
    }

    /**
     * The class stored for task 7. Task 8 is given a different class.
     */
    private static final String WF = "com.adventnet.workengine.internal.WorkFlowExecution";
    /**
     * One fixed timestamp serves every time column, so repeated backups of the same data give the
     * same text.
     */
    private static final Timestamp T = Timestamp.valueOf("2024-01-02 03:04:05");

    /**
     * Keeps the Enc entries in ROWS short.
     */
    private static Enc enc(String text) {
        return new Enc(text);
    }

    /** INSERT INTO table VALUES (?,...), the values in the dictionary's column order. */
    static void insert(Connection c, String table, Object... values) throws Exception {
        // No column list is named, so the values fill the columns from the first. A count that
        // differs from the table's column count makes the insert fail.
        StringBuilder sql = new StringBuilder("INSERT INTO " + table + " VALUES (");
        for (int i = 0; i < values.length; i++) {
            // An Enc takes two placeholders, text and key, and pgcrypto encrypts it with AES-256.
            // Every other value takes one placeholder.
            sql.append(i > 0 ? "," : "").append(values[i] instanceof Enc ? "pgp_sym_encrypt_bytea(?, ?, 'cipher-algo=aes256')" : "?");
        }
        try (PreparedStatement ps = c.prepareStatement(sql.append(")").toString())) {
            // p runs one further ahead for each Enc. For example, the values (1, Enc) use
            // parameters 1, 2 and 3.
            int p = 1;
            for (Object v : values) {
                if (v instanceof Enc) {
                    // The plaintext is bound as UTF-8 bytes, because pgp_sym_encrypt_bytea takes
                    // bytea input.
                    ps.setBytes(p++, ((Enc) v).text().getBytes(StandardCharsets.UTF_8));
                    ps.setString(p++, "PGCRYPTO_KEY_PLACEHOLDER");
                } else {
                    // setObject leaves the SQL type to the driver, and null values are bound the
                    // same way.
                    ps.setObject(p++, v);
                }
            }
            ps.executeUpdate();
        }
    }

    /** A stored select query on Resources columns; conditions are (column, comparator, value) triples. */
    private static void query(Connection c, int id, String logic, Object... conditions) throws Exception {
        // SelectQuery, Criteria and RelationalCriteria all share the query id. The logic string
        // refers to the conditions by their position.
        insert(c, "SelectQuery", id);
        insert(c, "Criteria", id, id, logic);
        for (int i = 0; i < conditions.length; i += 3) {
            // Triple i is numbered i/3+1, so the conditions get ids 1, 2, 3 in order, matching
            // logic strings such as (1&(2|3)).
            insert(c, "RelationalCriteria", id, i / 3 + 1, "Resources", conditions[i], conditions[i + 1], conditions[i + 2], false);
        }
    }

    /**
     * Each inner array is a table name followed by that row's values in column order.
     */
    private static final Object[][] ROWS = {
        {"Resources", 11, "core-rtr-1"}, {"Resources", 12, "core-sw-2"}, {"Resources", 13, "edge-fw-3"},
        {"NCMDevices", 11, "core-rtr-1"}, {"NCMDevices", 12, "core-sw-2"}, {"NCMDevices", 13, "edge-fw-3"},
        // AAA: admin, alice (device group CoreRouters) and bob (devices of query 103)
        {"AaaUser", 1, "admin"}, {"AaaUser", 2, "Alice"}, {"AaaUser", 3, "Bob"},
        {"AaaLogin", 1, 1, "admin", "-"}, {"AaaLogin", 2, 2, "alice", "-"}, {"AaaLogin", 3, 3, "bob", "corp"},
        {"AaaAccount", 1, 1}, {"AaaAccount", 2, 2}, {"AaaAccount", 3, 3},
        {"AaaPassword", 1, "hash0", "salt0"}, {"AaaPassword", 2, "hashA", "saltA"}, {"AaaPassword", 3, "hashB", "saltB"},
        {"AaaAccPassword", 1, 1}, {"AaaAccPassword", 2, 2}, {"AaaAccPassword", 3, 3},
        {"AaaRole", 1, "Administrator"}, {"AaaRole", 2, "Operator"},
        {"AaaAuthorizedRole", 1, 1}, {"AaaAuthorizedRole", 2, 2}, {"AaaAuthorizedRole", 3, 1},
        {"AaaContactInfo", 1, "alice@example.com"}, {"AaaUserContactInfo", 2, 1},
        // Device groups: 1 by criteria (query 101), 2 of selected devices (query 102), 3 by nested
        // criteria (query 106), 4 by a query without criteria
        {"NCMDeviceGroup", 1, "CoreRouters", "criteria", "core devices", 101, 1, true},
        {"NCMDeviceGroup", 2, "PickedDevices", "specific", "picked devices", 102, 1, false},
        {"NCMDeviceGroup", 3, "EdgeOrLab", "criteria", "edge or lab", 106, 1, false},
        {"NCMDeviceGroup", 4, "AllDevices", "criteria", "every device", 107, 1, false}, {"SelectQuery", 107},
        {"NCMUserDeviceGroupInfo", 2, 1}, {"NCMUserDevicesInfo", 3, 103},
        {"NCMPollingDeviceGroup", 9, 1}, {"NCMCMRuleDGMap", 1, 1}, {"NCMPolicyDGMap", 1, 1},
        {"NCMPollingCriteria", 9, 104}, {"NCMApprovalDevicesRQ", 21, 105},
        // Task engine: task 7 runs WorkFlowExecution (task 8 does not)
        {"TaskEngine_Task", 7, "ConfigBackupWF", WF}, {"TaskEngine_Task", 8, "OtherTask", "x.OtherTask"},
        {"Schedule", 5, "NightlyBackup", "nightly"}, {"Schedule", 6, "WeeklyBackup", "weekly"},
        {"Scheduled_Task", 5, 7, 0, 1, 3, true, 0, null, false, false, null},
        {"Scheduled_Task", 6, 7, 0, 1, 3, true, 0, null, false, false, null},
        {"Task_Input", 9, 5, T, 3, true, 7, null},
        {"Periodic", 5, T, null, 86400, "seconds", false},
        {"Calendar", 6, "weekly", 3600, "hours", 2, null, null, null, null, "UTC", 1, false, 1},
        {"Default_Task_Input", 9, "backupType", "String", "running"},
        {"Workflow_Template_Task", 7, 301},
        {"Email_Task_Input", 4, "ncm@example.com", "Backup done", "see the report", "text"},
        {"To_Address", 4, "ops@example.com"},
        {"Schedule_Audit", 77, 5, "NightlyBackup", 9, T, T, 7, "ConfigBackupWF", "SUCCESS", "done", T},
        {"NCMSchedule", 5, 2, "BACKUP", "DAILY", "1/2/2024", "alice"},
        {"NCMEmailRecipients", 9, 4, true, false, false},
        {"SeqGenState", "SCHEDULEID", 1000}, {"SeqGenState", "TASKID", 2000},
        {"SeqGenState", "TASK_INPUT_ID", 3000}, {"SeqGenState", "Email.INPUT_ID", 4000},
        // Mail, proxy, syslog
        {"ACMailConfig", "smtp.example.com", 25, "ncm@example.com", "ops@example.com", "mailer", "mailpw"},
        {"NCMClientProps", "DIRECT_CONNECTION_TO_INTERNET", enc("false")}, {"NCMClientProps", "PROXY_HOST", enc("proxy.example.com")},
        {"NCMClientProps", "PROXY_PORT", enc("3128")}, {"NCMClientProps", "PROXY_USERNAME", enc("proxyuser")},
        {"NCMClientProps", "PROXY_PASSWORD", enc("proxypw")},
        {"SyslogCollectors", 514, "syslog-main"},
        // SNMP v2 and v3 profiles
        {"NCMSharedProfile", "v2prof"}, {"NCMSharedProfile", "v3prof"},
        {"SnmpConnectionSpec", "$v2prof", 2, "public-v2", enc("write-v2"), "UDP"},
        {"SnmpConnectionSpec", "$v3prof", 3, null, enc("write-v3"), "UDP"},
        {"SnmpV3ConnectionSpec", "$v3prof", "ctx-v3"},
        {"USMParams", "$v3prof", "v3user", "authpw3", 21, "privpw3", 50},
        // SBLOB tables (NCMVersion below)
        {"NCMTemplate", 1, "ShowRun", "cli", "admin", 1700000000L, "it's running", enc("show running-config | include host's \\d+"), true},
        {"NCMTemplate", 2, "ShowVer", "cli", "admin", 1700000000L, "version", enc("show version"), false},
        {"NCMOperationAudit", 1, enc("audit one: backup ok")}, {"NCMOperationAudit", 2, enc("audit two: upload failed")},
        // plain tables: a backslash, a NULL, one table to skip; workflow
        {"NCMCompRuleCriteria", 1, "skipped-criteria"}, {"NCMExcludeCriteria", 1, "C:\\configs\\exclude"},
        {"NCMFileContentCorrection", 1, null},
        {"Workflow_Unit", 301}, {"Workflow_Unit", 302},
        {"Templates", 301, "ConfigBackupWF", "backup workflow", "ncm", "1.0"},
        {"Templates", 302, "DevicePoller", "polls devices", "ncm", "1.0"},
        {"Workflow_Templates", 301, true, false, 1},
    };

    /**
     * versions is the number of NCMVersion rows, with ids 1 to versions. Each has the encrypted
     * content "config of version n" and a time that rises by one per version.
     */
    static void seed(TestHome h, int versions) throws Exception {
        try (Connection c = h.connect()) {
            for (Object[] row : ROWS) {
                // The first element names the table, and the rest become the values.
                insert(c, (String) row[0], Arrays.copyOfRange(row, 1, row.length));
            }
            // Query 101 backs CoreRouters, 102 PickedDevices, 103 the devices of login 3, 104 the
            // polling criteria, 105 the approval request, and 106 EdgeOrLab with nested logic.
            // Query 107 has only its SelectQuery row.
            query(c, 101, "(1&2)", "RESOURCENAME", 2, "*core*", "RESOURCENAME", 1, "core-lab");
            query(c, 102, "(1)", "RESOURCEID", 8, "11::12");
            query(c, 103, "(1)", "RESOURCEID", 8, "12::13");
            query(c, 104, "(1&2)", "RESOURCEID", 8, "11::13", "ISPRIMARY", 0, "true");
            query(c, 105, "(1)", "RESOURCENAME", 2, "edge*");
            query(c, 106, "(1&(2|3))", "RESOURCENAME", 2, "edge*", "RESOURCENAME", 1, "edge-lab", "RESOURCENAME", 2, "*fw*");
            for (int n = 1; n <= versions; n++) {
                insert(c, "NCMVersion", n, n, "admin", "alice", "BACKUP", 1700000000L + n, "annotation " + n,
                    enc("config of version " + n), null, "bob");
            }
        }
    }
}
