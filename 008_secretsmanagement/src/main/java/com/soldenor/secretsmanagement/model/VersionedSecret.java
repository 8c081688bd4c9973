package com.soldenor.secretsmanagement.model;

/**
 * A secret at one version, as returned by VersionedSecretProvider.
 */
public class VersionedSecret {
}
