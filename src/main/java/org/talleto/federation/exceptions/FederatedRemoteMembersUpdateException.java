package org.talleto.federation.exceptions;

public class FederatedRemoteMembersUpdateException extends RuntimeException {

    public FederatedRemoteMembersUpdateException(String message) {
        super(message);
    }
}
