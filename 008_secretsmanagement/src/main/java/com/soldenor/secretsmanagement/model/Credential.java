package com.soldenor.secretsmanagement.model;

import java.util.Objects;

/**
 * A username and password pair read from the secrets store. Equality is by value, so a re-fetched
 * credential equals the cached one unless it was rotated.
 */
public class Credential {

    private final String username;
    private final String password;

    public Credential(final String username, final String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Credential)) {
            return false;
        }
        final Credential other = (Credential) o;
        return Objects.equals(username, other.username) && Objects.equals(password, other.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(username, password);
    }
}
