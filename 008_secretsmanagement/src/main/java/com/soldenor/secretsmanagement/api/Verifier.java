package com.soldenor.secretsmanagement.api;

import com.soldenor.secretsmanagement.model.VerificationContext;

/**
 * The outcome is returned in VerificationContext. isValid holds the result.
 */
public interface Verifier {

    /**
     * Verifies if the provided signature matches a signature signed by a valid private key
     * @param signature signature to verify
     * @return An object with validation outcome & context data
     */
    VerificationContext verifyApplicationKeyHeader(String signature);
}
