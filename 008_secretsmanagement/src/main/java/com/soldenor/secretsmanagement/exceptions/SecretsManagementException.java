/*
 * Unchecked exception for secrets-management failures; its constructors take a message, a message
 * with a cause, or only a cause, and pass them straight to RuntimeException.
 */
package com.soldenor.secretsmanagement.exceptions;

public class SecretsManagementException extends RuntimeException {

    public SecretsManagementException(final String message) {
        super(message);
    }

    public SecretsManagementException(final String message, final Throwable e) {
        super(message, e);
    }

    public SecretsManagementException(Throwable cause) {
        super(cause);
    }
}
