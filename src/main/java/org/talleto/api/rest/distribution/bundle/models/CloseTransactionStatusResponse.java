package org.talleto.api.rest.distribution.bundle.models;

import lombok.Value;

/**
 * The state of a bundle's import transaction: its artifacts are stored, then it closes by storing the manifest.
 */
@Value
public class CloseTransactionStatusResponse {

    Status status;

    public enum Status {
        INPROGRESS, CLOSE_INPROGRESS, COMPLETE, FAILED
    }
}
