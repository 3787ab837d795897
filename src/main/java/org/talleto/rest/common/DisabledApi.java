package org.talleto.rest.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.talleto.common.ConstantValues;

/**
 * A resource method that answers 410 with {@link #responseMessage()} while the flag {@link #disabledWhen()} is on.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DisabledApi {

    ConstantValues disabledWhen();

    String responseMessage();
}
