/*
 * Username/password token that also carries the UserDto built at login and returns it from
 * getDetails. Equality adds a comparison of the UserDto names to the parent's equality check, and
 * the hash code follows the name.
 */
package com.soldenor.lcpa.ap.rest.security;

import com.soldenor.lcpa.ap.backend.dto.UserDto;

import java.util.Collection;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

public class UserAuthentication extends UsernamePasswordAuthenticationToken {

    private static final long serialVersionUID = 1L;

    private final UserDto userDto;

    public UserAuthentication(final Object principal, final Object credentials,
                              final Collection<? extends GrantedAuthority> authorities,
                              final UserDto userDto) {
        super(principal, credentials, authorities);
        this.userDto = userDto;
    }

    @Override
    public UserDto getDetails() {
        return userDto;
    }

    @Override
    public int hashCode() {
        // Without a UserDto the parent hash is used; with one, only the name counts. This agrees
        // with equals, since equal tokens have equal names.
        return (userDto == null) ? super.hashCode() : userDto.getName().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The parent comparison runs first, so the parent's fields must match before the names are
        // compared.
        if (!super.equals(obj)) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        UserAuthentication other = (UserAuthentication) obj;
        if (userDto == null) {
            if (other.userDto != null) {
                return false;
            }
        } else if (other.userDto == null || !userDto.getName().equals(other.userDto.getName())) {
            return false;
        }
        return true;
    }
}
