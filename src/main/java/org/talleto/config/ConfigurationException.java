/*
 * Unchecked exception carrying a configuration failure message with its cause.
 */
package org.talleto.config;

public class ConfigurationException extends RuntimeException {

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
