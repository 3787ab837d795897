package org.jfrog.common;

import org.slf4j.Logger;

/**
 * Stand-in for the maker's exception logging helper (see README): the stack trace at debug level, else the message
 * at warn or error level.
 */
public final class ExceptionLogUtils {

    private ExceptionLogUtils() {
    }

    public static void debugOrWarn(Logger log, String message, Throwable e) {
        if (log.isDebugEnabled()) {
            log.debug(message, e);
        } else {
            log.warn("{}: {}", message, e.getMessage());
        }
    }

    public static void debugOrError(Logger log, String message, Throwable e) {
        if (log.isDebugEnabled()) {
            log.debug(message, e);
        } else {
            log.error("{}: {}", message, e.getMessage());
        }
    }
}
