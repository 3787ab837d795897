package org.talleto.retention.exceptions;

/**
 * A retention operation was asked of an instance that does not serve it.
 */
public class ArtifactRetentionWrongInstanceException extends RuntimeException {

    public ArtifactRetentionWrongInstanceException(String message) {
        super(message);
    }
}
