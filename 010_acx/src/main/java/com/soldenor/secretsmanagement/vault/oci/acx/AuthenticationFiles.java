/*
 * Names the file that holds each credential in the mounted directory. stream yields the constants
 * in declaration order, which is the order getAuthDetails reads them.
 */
package com.soldenor.secretsmanagement.vault.oci.acx;

import java.util.stream.Stream;

public enum AuthenticationFiles {


    FINGERPRINT("fingerprint"),
    PRIVATE_KEY("key"),
    REGION_CODE("region-code"),
    REGION_ID("region-id"),
    TENANT_NAME("tenant-name"),
    TENANT("tenant"),
    USER("user"),
    USER_NAME("username");


    private final String fileName;

    public String getFileName() {
        return this.fileName;
    }

    AuthenticationFiles(String fileName) {
        this.fileName = fileName;
    }

    public static Stream<AuthenticationFiles> stream() {
        return Stream.of(AuthenticationFiles.values());
    }

}
