/*
 * Adapter for Spring Security's annotation-based method security that turns an @Authorizations
 * annotation into config attributes. Each Authorization becomes a SecurityConfig holding its
 * getAttribute() string, in annotation order.
 */
package com.soldenor.lcpa.ap.rest.security;

import com.soldenor.lcpa.ap.backend.dto.enums.Authorization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.security.access.ConfigAttribute;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.access.annotation.AnnotationMetadataExtractor;

/**
 *
 * <code>EnumAnnotationMetadataExtractor</code> extract the token value (string) from the secure attribute.
 */
public class EnumAnnotationMetadataExtractor implements AnnotationMetadataExtractor<Authorizations> {

    @Override
    public Collection<? extends ConfigAttribute> extractAttributes(final Authorizations securityAnnotation) {
        Authorization[] attributeTokens = securityAnnotation.value();
        // The list is sized to the array, and an empty annotation value yields an empty list.
        List<ConfigAttribute> attributes = new ArrayList<>(attributeTokens.length);
        for (Authorization token : attributeTokens) {
            attributes.add(new SecurityConfig(token.getAttribute()));
        }
        return attributes;
    }
}
