/*
 * Unchecked exception, a subtype of UnsupportedOperationException, that carries only a message.
 */
package com.soldenor.secretsmanagement.exceptions;

public class NotImplementedException extends UnsupportedOperationException {
    public NotImplementedException(String message) {
        super(message);
    }
}
