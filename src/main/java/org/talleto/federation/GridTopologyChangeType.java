package org.talleto.federation;

public enum GridTopologyChangeType {
    CREATED, UPDATED, DELETED
}
