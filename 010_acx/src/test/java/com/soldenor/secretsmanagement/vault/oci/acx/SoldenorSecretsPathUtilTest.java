/*
 * Checks SoldenorSecretsPathUtil in both directions on one name: building it from prefix, slash
 * path and key, then splitting it back into key and dotted path.
 */
package com.soldenor.secretsmanagement.vault.oci.acx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The mapping between vault paths and OCI secret names, "<prefix>.<dotted path>.OCI.<key>". */
class SoldenorSecretsPathUtilTest {

    @Test
    void pathAndKeyMapToTheOciNameAndBack() {
        String name = SoldenorSecretsPathUtil.getSecretNameFromPath("dev", "com/soldenor/db", "password");
        assertEquals("dev.com.soldenor.db.OCI.password", name);
        // A path that already begins with the prefix gets no second prefix, and a null key leaves
        // off the .OCI.<key> tail.
        assertEquals("dev.com.soldenor.db", SoldenorSecretsPathUtil.getSecretNameFromPath("dev", "dev/com/soldenor/db", null));
        assertEquals("password", SoldenorSecretsPathUtil.getSecretKeyName(name));
        assertEquals("dev.com.soldenor.db", SoldenorSecretsPathUtil.getSecretPath(name));
        assertNull(SoldenorSecretsPathUtil.getSecretKeyName("dev.com.soldenor.db"));
        // Matches even though the name spells the prefix DEV and the path spells it dev.
        assertTrue(SoldenorSecretsPathUtil.secretNamesMatchesPath("DEV.com.soldenor.db.OCI.password", "dev/com/soldenor/db"));
        // A name under a deeper path (.sub) is not matched by its parent path.
        assertFalse(SoldenorSecretsPathUtil.secretNamePrefixMatched("dev.com.soldenor.db.sub.OCI.password", "dev.com.soldenor.db"));
    }
}
