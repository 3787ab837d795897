package org.talleto.rest.filter;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation allows us to implement endpoints that work with Access Tokens
 * Has priority if used together with {@link jakarta.annotation.security.RolesAllowed}
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface AllowedPermissionScope {
	// Set exactly one of value or scopes. Setting both, or leaving both empty, fails when an
	// endpoint with this annotation is configured.
	String value() default "";

	String[] scopes() default {};
}
