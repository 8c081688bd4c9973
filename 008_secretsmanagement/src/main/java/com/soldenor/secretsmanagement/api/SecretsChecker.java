package com.soldenor.secretsmanagement.api;

import org.apache.commons.configuration2.ex.ConfigurationException;

/**
 * A failed check comes as a checked ConfigurationException, which callers must handle.
 */
public interface SecretsChecker {

    /**
     * Runs all the available checks. Eg. expiry date, correctness of settings etc
     * @throws ConfigurationException The checks failed
     */
    void runAllChecks() throws ConfigurationException;
}
