package org.talleto.storage.service;

import java.util.Locale;

/**
 * The outcome of one project's size calculation; the size counts only on success.
 */
public record ProjectSizeEntry(Status status, long projectSize) {

    public boolean isSuccess() {
        return status == Status.SUCCESS;
    }

    public enum Status {
        PENDING, SUCCESS, FAILED;

        public String getName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
