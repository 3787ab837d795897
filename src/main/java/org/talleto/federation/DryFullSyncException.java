/*
 * Unchecked failure of a dry-run full-sync file deploy, such as a bad name or storage error.
 */
package org.talleto.federation;

public class DryFullSyncException extends RuntimeException {

    public DryFullSyncException(String message) {
        super(message);
    }

    public DryFullSyncException(String message, Throwable cause) {
        super(message, cause);
    }
}
