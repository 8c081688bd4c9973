/*
 * Defines one required string-to-string encode operation; implementers may also override two
 * servlet request/response variants keyed by a user id, one of which also takes a session
 * identifier.
 */
package com.soldenor.secretsmanagement.api;

import com.soldenor.secretsmanagement.exceptions.NotImplementedException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Encodes values. The request/response variants are optional and throw
 * {@link NotImplementedException} unless overridden.
 */
public interface Encoder {
    String encode(String open);

    default void encode(final HttpServletRequest request,
                        final HttpServletResponse response,
                        final long userId) {
        // NotImplementedException extends UnsupportedOperationException, so callers that catch the
        // latter also catch this default failure.
        throw new NotImplementedException("Method not implemented");
    }

    default void encodeWithSessionIdentifier(final HttpServletRequest request,
                                             final HttpServletResponse response,
                                             final long userId,
                                             final String sessionIdentifier) {
        throw new NotImplementedException("Method not implemented");
    }
}
