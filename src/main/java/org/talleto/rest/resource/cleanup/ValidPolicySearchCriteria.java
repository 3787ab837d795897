/*
 * A class-level bean validation constraint checked by PackageCleanupPolicySearchCriteriaValidator.
 * Its message, groups and payload members are the ones Jakarta Validation requires on every
 * constraint.
 */
package org.talleto.rest.resource.cleanup;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

@Constraint(validatedBy = PackageCleanupPolicySearchCriteriaValidator.class)
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ValidPolicySearchCriteria {

    /**
     * Defaults to 2, the value the cleanup criteria record also sets explicitly.
     */
    int threshold() default 2;

    String message() default "Invalid policy search criteria";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
