/*
 * Lets Spring create a bean only when a named environment property exactly equals a given text.
 * Spring calls the nested condition while it evaluates the annotated class or method.
 */
package org.talleto.spring;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Map;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.context.annotation.Conditional;
import org.springframework.core.type.AnnotatedTypeMetadata;

/**
 * Matches when the Spring environment's property {@link #value()} equals {@link #havingValue()}; a missing property
 * does not match.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
@Conditional(ConditionalOnProperty.OnPropertyCondition.class)
public @interface ConditionalOnProperty {

    String value();

    String havingValue();

    class OnPropertyCondition implements Condition {
        @Override
        public boolean matches(ConditionContext context, AnnotatedTypeMetadata metadata) {
            // The attributes come from the annotated element's metadata, looked up by this
            // annotation's name.
            Map<String, Object> attributes = metadata.getAnnotationAttributes(ConditionalOnProperty.class.getName());
            String value = context.getEnvironment().getProperty((String) attributes.get("value"));
            // The comparison is exact and case-sensitive, so "True" does not match "true".
            return value != null && value.equals(attributes.get("havingValue"));
        }
    }
}
