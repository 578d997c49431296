/*
 * Seeds a database, runs backup and restore in one pass with mode 3, and checks three things: the
 * restore reports success, the device groups and the decrypted versions and templates read back
 * unchanged, and the backup archive is kept.
 */
package com.calvodex.opmanager.server.ncm.migration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BackupAndRestoreTest {

    /**
     * Each query orders by its first column so the joined text compares in a fixed order, and
     * encrypted columns are decrypted so that only the content is compared.
     */
    static final String[] QUERIES = {
        "SELECT * FROM NCMDeviceGroup ORDER BY 1",
        "SELECT VERSION_ID, convert_from(pgp_sym_decrypt_bytea(FILE_CONTENTS, 'PGCRYPTO_KEY_PLACEHOLDER'), 'utf8') FROM NCMVersion ORDER BY 1",
        "SELECT TEMPLATE_ID, TEMPLATE_NAME, DESCRIPTION, convert_from(pgp_sym_decrypt_bytea(TEMPLATE_CONTENTS, 'PGCRYPTO_KEY_PLACEHOLDER'), 'utf8') FROM NCMTemplate ORDER BY 1"};

    @Test
    public void backupAndRestoreInOneRunKeepsTheRows() throws Exception {
        TestHome h = new TestHome("ncm_backup_and_restore");
        Seed.seed(h, 3);
        String before = "";
        for (String query : QUERIES) {
            before += h.rows(query);
        }
        assertTrue(h.run("3").contains("Status = RESTORE_SUCCESS"));
        String after = "";
        for (String query : QUERIES) {
            after += h.rows(query);
        }
        assertEquals(before, after);
        assertTrue(h.migration("Backup_Tables.zip").toFile().exists());
    }
}
