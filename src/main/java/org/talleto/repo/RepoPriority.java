/*
 * Parses priority names case-insensitively, so normal gives NORMAL; a null or unknown name throws
 * BadRequestException whose message lists HIGH, NORMAL and LOW.
 */
package org.talleto.repo;

import java.util.Arrays;

import org.talleto.rest.exception.BadRequestException;

/**
 * Federation priority of a repository.
 */
public enum RepoPriority {
    HIGH, NORMAL, LOW;

    public static RepoPriority getPriority(String priorityLevel) {
        return Arrays.stream(values()).filter(priority -> priority.name().equalsIgnoreCase(priorityLevel)).findFirst()
                .orElseThrow(() -> new BadRequestException("Unknown priority level '%s', expected one of %s"
                        .formatted(priorityLevel, Arrays.toString(values()))));
    }
}
