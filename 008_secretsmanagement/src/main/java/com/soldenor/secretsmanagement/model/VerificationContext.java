/*
 * Immutable, serializable holder for a single verification outcome flag that is fixed at
 * construction.
 */
package com.soldenor.secretsmanagement.model;

import java.io.Serializable;

public class VerificationContext implements Serializable {

    private final boolean valid;

    public VerificationContext(final boolean valid) {
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }
}
