/*
 * Runtime annotation for methods and types that lists the Authorization values to require;
 * @Inherited passes a class-level use on to subclasses.
 */
package com.soldenor.lcpa.ap.rest.security;

import com.soldenor.lcpa.ap.backend.dto.enums.Authorization;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface Authorizations {
    Authorization[] value();
}
