/*
 * Tracks pending OAuth authorization requests in a static, JVM-wide concurrent map keyed by a
 * random state value. create generates the state and, when PKCE is wanted, a code verifier, then
 * stores the transaction. consume removes it by state, so a second callback with the same state
 * gets null. consume removes before pruning, so it can hand back an expired transaction, and
 * matches is what rejects it. Entries older than MAX_AGE, and any excess over
 * MAX_PENDING_TRANSACTIONS, are pruned on every create and consume.
 */
package com.soldenor.lcpa.ap.rest.controller.sa;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class OAuthTransaction {
    public static final Duration MAX_AGE = Duration.ofMinutes(10);
    private static final int MAX_PENDING_TRANSACTIONS = 2048;

    private static final Map<String, OAuthTransaction> TRANSACTIONS = new ConcurrentHashMap<>();

    private final String state;
    private final String codeVerifier;
    private final Flow flow;
    private final Instant createdAt;

    private OAuthTransaction(String state, String codeVerifier, Flow flow, Instant createdAt) {
        this.state = state;
        this.codeVerifier = codeVerifier;
        this.flow = flow;
        this.createdAt = createdAt;
    }

    /**
     * State and verifier are each 32 random bytes from a new SecureRandom, encoded as 43 URL-safe
     * characters.
     */
    public static OAuthTransaction create(Flow flow, boolean usePkce) {
        SecureRandom secureRandom = new SecureRandom();
        OAuthTransaction transaction = new OAuthTransaction(
                randomValue(secureRandom),
                usePkce ? randomValue(secureRandom) : null,
                flow,
                Instant.now());

        // Pruning happens before the put, so right after insertion the map can hold one entry over
        // the cap.
        cleanupExpired();
        TRANSACTIONS.put(transaction.getState(), transaction);
        return transaction;
    }

    public static OAuthTransaction consume(String state) {
        if (state == null || state.isEmpty()) {
            return null;
        }

        OAuthTransaction transaction = TRANSACTIONS.remove(state);
        cleanupExpired();
        return transaction;
    }

    public String getState() {
        return state;
    }

    public String getCodeVerifier() {
        return codeVerifier;
    }

    public Flow getFlow() {
        return flow;
    }

    /**
     * All three checks must pass, and a null callbackState gives false. MessageDigest.isEqual does
     * not stop at the first differing byte.
     */
    public boolean matches(String callbackState, Flow expectedFlow) {
        return flow == expectedFlow
                && !isExpired(Instant.now())
                && callbackState != null
                && MessageDigest.isEqual(state.getBytes(StandardCharsets.UTF_8), callbackState.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Computes the PKCE S256 challenge: SHA-256 of the verifier's ASCII bytes, base64url without
     * padding, which is always 43 characters. Call it only on transactions created with usePkce,
     * because codeVerifier is null otherwise.
     */
    public String getCodeChallenge() throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        byte[] challengeBytes = messageDigest.digest(codeVerifier.getBytes(StandardCharsets.US_ASCII));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(challengeBytes);
    }

    private static String randomValue(SecureRandom secureRandom) {
        byte[] bytes = new byte[32];
        secureRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static void cleanupExpired() {
        Instant now = Instant.now();
        TRANSACTIONS.entrySet().removeIf(entry -> entry.getValue().isExpired(now));

        // Each eviction scans the whole map for the oldest createdAt, so trimming costs one full
        // pass per entry over the cap.
        while (TRANSACTIONS.size() > MAX_PENDING_TRANSACTIONS) {
            Map.Entry<String, OAuthTransaction> oldestEntry = null;
            for (Map.Entry<String, OAuthTransaction> entry : TRANSACTIONS.entrySet()) {
                if (oldestEntry == null || entry.getValue().createdAt.isBefore(oldestEntry.getValue().createdAt)) {
                    oldestEntry = entry;
                }
            }

            // remove(key, value) fails if another thread has already removed or replaced that
            // entry. The loop then stops instead of retrying.
            if (oldestEntry == null || !TRANSACTIONS.remove(oldestEntry.getKey(), oldestEntry.getValue())) {
                break;
            }
        }
    }

    /**
     * The comparison is strictly after, so a transaction exactly ten minutes old is still live and
     * one a millisecond older is expired.
     */
    private boolean isExpired(Instant now) {
        return now.isAfter(createdAt.plus(MAX_AGE));
    }

    public enum Flow {
        SOLDENOR,
        LOBBY,
        SCP,
        SCP_USER_CHANGE
    }
}
